package com.ixrora.video360editor.common;

public interface ExportListener {
	void onFinish();
	void onProgress(double progress);
	/**
	 * Receives the path of the exported result.
	 */
	void onSuccess(String googlePath);
}
