// Stand-in for Crashlytics (com.crashlytics.android), which is not served here. Reports, keys and
// user details go to android.util.Log under the tag "Crashlytics" instead of a crash service.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private final CrashlyticsCore core;

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    /** True once Fabric.with has started a kit whose core is disabled. */
    private static boolean disabled() {
        Crashlytics kit = io.fabric.sdk.android.Fabric.getKit(Crashlytics.class);
        return kit != null && kit.core != null && kit.core.isDisabled();
    }

    /**
     * Unlike Crashlytics, whose log(String) only adds the message to the next crash report and
     * leaves logcat alone, this stub prints it to logcat at INFO under its own tag.
     */
    public static void log(String msg) {
        if (!disabled()) Log.i(TAG, msg);
    }

    public static void log(int priority, String tag, String msg) {
        if (!disabled()) Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        if (!disabled()) Log.e(TAG, "non-fatal", throwable);
    }

    public static void setString(String key, String value) {
        log(Log.INFO, TAG, "key " + key + " = " + value);
    }

    public static void setInt(String key, int value) {
        log(Log.INFO, TAG, "key " + key + " = " + value);
    }

    public static void setUserIdentifier(String identifier) {
        log(Log.INFO, TAG, "user id = " + identifier);
    }

    public static void setUserEmail(String email) {
        log(Log.INFO, TAG, "user email = " + email);
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
