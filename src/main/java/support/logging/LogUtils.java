/*
 * Debug and error logging under one fixed tag; String.valueOf logs a null message as the text
 * null.
 */
package support.logging;

import android.util.Log;

/**
 * Logging for the in-app messaging and event code.
 */
public final class LogUtils {

    private static final String TAG = "Dorderia";

    private LogUtils() {
    }

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
