/*
 * Holds a per-instance busy flag for ffmpeg jobs. initNewOperation claims it and logs a refusal
 * when it is already held. Subclasses must call onOperationFinished on every completion path, or
 * that instance refuses all later work. formatPath hands paths to the shared ffmpeg path
 * formatter.
 */
package com.ixrora.video360editor.media.operations;

import android.util.Log;

import com.ixrora.video360editor.utils.UtilsFile;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class FFMpegOperation {

    private static final String TAG = "FFMpegOperation";
    private AtomicBoolean isOperating = new AtomicBoolean(false);

    protected FFMpegOperation() {
    }

    protected boolean initNewOperation(String name) {
        boolean ret = true;
        if (isOperating.get()) {
            Log.e(TAG, "Impossible to init a process already running : " + name);
            ret = false;
        } else {
            isOperating.set(true);
        }
        return ret;
    }

    protected void onOperationFinished() {
        isOperating.set(false);
    }

    protected String formatPath(String inputPath) {
        return UtilsFile.formatPathForFFmpeg(inputPath);
    }
}
