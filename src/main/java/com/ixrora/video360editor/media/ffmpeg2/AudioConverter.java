/*
 * Converts an audio file to AAC at 48 kHz with a volume filter, keeping only a given length from
 * its start, through one asynchronous FFmpeg run. Each instance allows one run at a time through
 * the inherited start and finish. The callbacks clear that flag and then pass progress, as a
 * fraction of the kept length, and completion on to the caller's listener.
 */
package com.ixrora.video360editor.media.ffmpeg2;

import android.content.Context;

import com.ixrora.video360editor.common.DownloadListener;
import com.ixrora.video360editor.common.ProgressListener;
import com.ixrora.video360editor.media.ffmpeg.FFmpegManager;
import com.ixrora.video360editor.util.AppUtils;
import com.ixrora.video360editor.util.TimeFormatter;

public class AudioConverter extends FFMpegOperation
{
    public AudioConverter() {
    }
    public void convert(final Context context, String filePath, String destination, float audioVolume, final int duration, final ProgressListener listener)
    {
        // Returns silently when this instance already has a conversion running; finish() in
        // onFinish or onError clears it.
        if (!start("AudioConverter")) {
            return;
        }
        // The duration arrives in milliseconds, and progress is divided by seconds, so 90000 ms
        // gives 90.0.
        final double finalDuration = duration / 1000.0D;
        filePath = resolvePath(filePath);
        String time = TimeFormatter.formatHourMinSec(duration);
        
        String sample = String.valueOf(48000);
        
        // -ss 0 with -t keeps the span from the start, -vn drops any video stream, and -y lets
        // FFmpeg overwrite an existing destination.
        String query = "-i " + filePath + " -ss 0 -t " + time + " -af volume=" + String.valueOf(audioVolume) + " -vn -c:a aac -strict experimental -ar " + sample + " -y " + destination;
        
        FFmpegManager.executeAsync(query, "Convert audio to AAC", new DownloadListener()
        {
            public void onError(String message)
            {
                finish();
                AppUtils.logAndThrow(message);
            }
            
            public void onProgress(String message, double duration)
            {
                // Reported time over the kept length: 45 seconds of 90.0 gives 0.5.
                duration /= finalDuration;
                
                listener.onProgress(duration);
            }
            
            public void onFinish()
            {
                // Frees this instance before notifying, so the listener may start another
                // conversion from onFinish.
                finish();
                
                listener.onFinish();
            }
        });
    }
}
