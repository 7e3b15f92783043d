package com.ixrora.video360editor.common;

public interface ExportListener {
	void onFinish();
	void onProgress(double progress);
	/**
	 * Receives the error message of a failed download.
	 */
	void onError(String message);
}
