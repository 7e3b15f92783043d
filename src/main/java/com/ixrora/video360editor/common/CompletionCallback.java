/*
 * Single callback that CallbackRunnable invokes once its wrapped task has returned.
 */
package com.ixrora.video360editor.common;

public interface CompletionCallback {
	void onComplete();
}
