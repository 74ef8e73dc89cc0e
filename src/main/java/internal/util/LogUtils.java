/*
 * Debug logging under one tag, and a check that text has the form of an email address.
 */
package internal.util;

import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

/**
 * Logging and input checks used by the lead and action builders.
 */
public final class LogUtils {

    private static final String TAG = "Dorderia";

    private LogUtils() {
    }

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    /**
     * True when the text is a well-formed email address.
     */
    public static boolean isValid(CharSequence email) {
        // Null or empty text returns false before the pattern runs; matches() needs the whole text
        // to fit the pattern.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
