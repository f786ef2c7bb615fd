// Stand-in for the Crashlytics crash reporter: it only writes to the Android log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void log(String message) {
        Log.i("Crashlytics", message);
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    /**
     * Real Crashlytics records a non-fatal report; here, logcat only.
     */
    public static void logException(Throwable e) {
        Log.e("Crashlytics", "logged exception", e);
    }
}
