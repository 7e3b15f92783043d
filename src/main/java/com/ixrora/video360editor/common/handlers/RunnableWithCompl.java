package com.ixrora.video360editor.common.handlers;

/**
 * Runnable which takes a completion handler in constructor and which calls it when function ends
 */
public class RunnableWithCompl implements Runnable {

    private Runnable runnable;
    private CompletionHandler completionHandler;

    public RunnableWithCompl(Runnable runnable, CompletionHandler completionHandler) {
        this.runnable = runnable; this.completionHandler = completionHandler;
    }

    @Override
    public void run() {
        // Runs on the caller's thread. If this throws, the handler is skipped.
        runnable.run();
        // A null handler is allowed and just runs the task.
        if(completionHandler != null)completionHandler.onComplete();
    }

}
