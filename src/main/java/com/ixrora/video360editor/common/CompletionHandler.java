package com.ixrora.video360editor.common;

/**
 * Handler for async tasks to inform user waiting for completion.
 */
public interface CompletionHandler {

    /**
     * Called once the task has finished, on whichever thread ran it.
     */
    void onFinish();

}
