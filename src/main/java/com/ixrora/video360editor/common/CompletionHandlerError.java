package com.ixrora.video360editor.common;

/**
 * Handler for async tasks to inform user waiting for completion
 * and deliver an optional error message.
 *
 * @see TaskManager
 * <p>
 */
public interface CompletionHandlerError {

    /**
     * Signals normal completion; failures go through onError instead.
     */
    void onFinish();

    void onError(String text);

}
