package com.ixrora.video360editor.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * General utility class for logging errors that can throw stacktraces
 */
public class UtilsLog {

    private static final String TAG = "UtilsLog";

    public static void logError(String file, String details) {
        // Both methods build the message the same way. For example, details "Decode failed" and
        // file "a.mp4" give "Decode failed - with file : a.mp4".
        String fileInMessage = details + " - with file : " + file;
        Crashlytics.log(fileInMessage);
        // To be sure in the logcat also add it here
        Log.e(TAG, fileInMessage);
    }

    /**
     * The exception is recorded with Crashlytics and returned, not thrown. The caller decides
     * whether to throw it.
     */
    public static RuntimeException createLoggedException(String file, String details, Exception e) {
        String fileInMessage = details + " - with file : " + file;
        RuntimeException runtimeException = new RuntimeException(fileInMessage, e);
        Crashlytics.logException(runtimeException);
        // To be sure in the logcat also add it here
        Log.e(TAG, fileInMessage);
        return runtimeException;
    }
}
