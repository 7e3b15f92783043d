package com.ixrora.video360editor.common;

/**
 * This has no completion or error callback.
 */
public interface ProgressListener {
	void onStart();
	void onProgress(double progress);
}
