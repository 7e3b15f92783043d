package com.ixrora.video360editor.common;

/**
 * A runnable with a completion handler which will be called on the end of a
 * thread.
 *
 * @see TaskManager
 */
public class RunnableWithCompl implements Runnable {

    /**
     * A wrapper that runs a task and then notifies a handler.
     */
    private Runnable runnable;
    private CompletionHandler completionHandler;

    /**
     * A runnable with a completion handler which will be called on the end of a
     * thread.
     *
     *
     * @see TaskManager
     */
    public RunnableWithCompl(Runnable runnable, CompletionHandler completionHandler) {
        this.runnable = runnable;
        this.completionHandler = completionHandler;
    }

    @Override
    public void run() {
        runnable.run();

        // The handler may be null. If the runnable throws, this point is never reached and no
        // handler is notified.
        if (completionHandler != null) {
            completionHandler.onFinish();
        }
    }
}
