/*
 * Extracts a video's audio into a separate file at 48 kHz with a volume filter, in one FFmpeg run.
 * Progress is scaled by the video's length in seconds. The inherited per-instance flag is cleared
 * only from onFinish.
 */
package com.ixrora.video360editor.media.ffmpeg2;

import android.content.Context;
import android.util.Log;

import com.ixrora.video360editor.common.DownloadListener;
import com.ixrora.video360editor.common.ProgressListener;
import com.ixrora.video360editor.media.ffmpeg.FFmpegManager;
import com.ixrora.video360editor.util.AppUtils;
import com.ixrora.video360editor.util.MediaUtils;

public class VideoAudioExtractor
  extends FFMpegOperation
{
  public VideoAudioExtractor() {}
  
  public void extract(Context context, String videoPath, float audioVolume, String destination, final ProgressListener listener)
  {
    if (!start(VideoAudioExtractor.class.getSimpleName())) {
      return;
    }
    // The duration is read from the unencoded path, while the query uses the resolved one.
    final double totalDuration = MediaUtils.getDurationSeconds(context, videoPath);
    if (totalDuration <= 0.0D) {
      AppUtils.logAndThrow("Video duration could not be retrieved");
    }

    // -vn drops the video, and no audio codec is named, so FFmpeg picks the encoder from the
    // destination's extension; -y overwrites the destination.
    String query = "-i " + resolvePath(videoPath) + " -af volume=" + String.valueOf(audioVolume) + " -vn -ar " + 48000 + " -y " + destination;

    FFmpegManager.execute(query, "Extract video audio", new DownloadListener()
    {
      public void onError(String message)
      {
        AppUtils.logAndThrow(message);
      }

      public void onProgress(String message, double duration)
      {
        // Reported time over the video length: 30 s of 120.0 gives 0.25.
        duration /= totalDuration;

        listener.onProgress(duration);
      }

      public void onFinish()
      {
        finish();

        listener.onFinish();
      }
    });
    Log.d(VideoAudioExtractor.class.getSimpleName(), "Video audio extracted");
  }
}
