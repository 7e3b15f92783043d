// Stand-in for the FFmpeg Android library (not served): callbacks of FFmpeg.execute. Override the
// ones needed.
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    /**
     * One line of ffmpeg's output (stdout and stderr merged).
     */
    public void onProgress(String message) {
    }

    /**
     * The whole output, when ffmpeg exits with 0.
     */
    public void onSuccess(String message) {
    }

    /**
     * The whole output, when ffmpeg exits with another code or cannot be started.
     */
    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
