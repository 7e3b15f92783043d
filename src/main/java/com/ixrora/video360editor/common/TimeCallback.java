package com.ixrora.video360editor.common;

/**
 * Listener used for progress using duration
 */
public interface TimeCallback {
	void onProgress(double duration);
	/**
	 * Carries no final duration; keep the last onProgress value.
	 */
	void onFinished();
}
