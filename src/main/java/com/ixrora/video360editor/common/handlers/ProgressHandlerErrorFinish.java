/*
 * Callback for progress values, an error message and a final finish signal.
 */
package com.ixrora.video360editor.common.handlers;

public interface ProgressHandlerErrorFinish {

    void onFinish();
    void onProgress(double progress);
    void onError(String msg);

}
