/*
 * Declares a single callback that implementers use to handle a no-space-left notification.
 */
package com.ixrora.video360editor.media.ffmpeg;

public interface FFmpegDelegate
{
    public void onNoSpaceLeft();
}
