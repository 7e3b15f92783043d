package com.ixrora.video360editor.common;

/**
 * Handler for async tasks to inform user waiting for completion
 * and show progress in percent.
 *
 * @see TaskManager
 * <p/>
 */
public interface CompletionHandlerProgress {

    /**
     * Called after the task's work is done.
     */
    void onFinish();

    /**
     * @param percent 0.5 = 50%
     */
    void onProgress(double percent);
}
