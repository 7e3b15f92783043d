package com.ixrora.video360editor.common;

import android.util.Log;

/**
 * Logging helpers writing to logcat under the given tag.
 */
public class AppLog {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    /**
     * Logs a caught exception that the caller recovers from.
     */
    public static void log(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
