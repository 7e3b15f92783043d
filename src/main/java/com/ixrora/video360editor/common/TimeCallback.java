package com.ixrora.video360editor.common;

/**
 * Listener used for progress using duration
 */
public interface TimeCallback {
	void onProgress(double progress);
	/**
	 * Carries no final progress; keep the last onProgress value.
	 */
	void onFinished();
}
