package com.ixrora.video360editor.common;

/**
 * Runs a task, then notifies the callback if there is one
 */
public class CallbackRunnable implements Runnable {
	private Runnable task;
	private CompletionCallback callback;

	public CallbackRunnable(Runnable task, CompletionCallback callback) {
		this.task = task;
		this.callback = callback;
	}

	@Override
	public void run() {
		// If the task throws, the callback is never reached.
		task.run();
		if (callback != null)
			callback.onComplete();
	}
}
