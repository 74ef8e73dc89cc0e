/*
 * Checked exception holding only a message, with no extra fields.
 */
package com.dorderia.errors;

/**
 * Thrown when a value handed to the SDK is rejected.
 */
public class MktoException extends Exception {

    public MktoException(String message) {
        super(message);
    }
}
