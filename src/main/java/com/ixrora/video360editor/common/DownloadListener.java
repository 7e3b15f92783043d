package com.ixrora.video360editor.common;

/**
 * progress is the output time in seconds read from message, an ffmpeg output line; it never goes
 * down.
 */
public interface DownloadListener {
	void onFinish();
	void onError(String message);
	void onProgress(String message, double progress);
}
