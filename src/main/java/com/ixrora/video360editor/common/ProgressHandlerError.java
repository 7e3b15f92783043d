package com.ixrora.video360editor.common;

/**
 * Handler for async tasks to report progress
 * and deliver an optional error message.
 */
public interface ProgressHandlerError {

    /**
     * This has no onFinish, so ProgressHandlerErrorFinish is needed when completion must be
     * reported.
     */
    void onProgress(double percent);

    void onError(String text);

}
