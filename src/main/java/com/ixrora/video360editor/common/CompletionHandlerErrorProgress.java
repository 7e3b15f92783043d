package com.ixrora.video360editor.common;

/**
 * Handler for async tasks to inform user waiting for completion
 * and deliver an optional error message and a progress time.
 */

public interface CompletionHandlerErrorProgress {

    void onFinish();

    void onError(String text);

    /**
     * Reports progress together with a text label for the current position.
     */
    void onProgressTime(String text, double progress);
}
