/*
 * Callback with one no-argument method that RunnableWithCompl invokes once its wrapped runnable
 * finishes.
 */
package com.ixrora.video360editor.common.handlers;

public interface CompletionHandler {

    void onComplete();

}
