package com.ixrora.video360editor.common;

/**
 * onFinish is the completion callback; there is no error callback.
 */
public interface ProgressListener {
	void onFinish();
	void onProgress(double progress);
}
