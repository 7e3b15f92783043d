package com.ixrora.video360editor.common;

/**
 * Progress is reported per file, keyed by its URL.
 */
public interface DownloadListener {
	void onFinish();
	void onError(String message);
	void onProgress(String fileUrl, double progress);
}
