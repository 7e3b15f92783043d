/*
 * Notified by FFmpegManager, in place of the command's onError, when FFmpeg fails with no space
 * left on device.
 */
package com.ixrora.video360editor.media.ffmpeg;

public interface OutOfSpaceListener {
    void onOutOfSpace();
}
