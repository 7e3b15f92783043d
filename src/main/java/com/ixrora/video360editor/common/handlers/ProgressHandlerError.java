/*
 * Callback that receives a progress value and an error message.
 */
package com.ixrora.video360editor.common.handlers;

public interface ProgressHandlerError {

    void onProgress(double progress);
    void onError(String msg);

}
