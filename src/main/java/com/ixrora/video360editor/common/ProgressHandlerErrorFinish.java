/*
 * Callback for an async task that reports progress, completion and errors.
 */
package com.ixrora.video360editor.common;

public interface ProgressHandlerErrorFinish {

    void onProgress(double percent);

    void onFinish();

    void onError(String text);

}
