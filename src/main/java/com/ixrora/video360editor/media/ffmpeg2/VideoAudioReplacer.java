/*
 * Replaces a video's audio with another file's audio. It stream-copies the first input's video and
 * the second input's audio into a new file, cut to the shorter of the two. One static flag
 * serialises all callers, and progress is the reported time over the input video's length in
 * seconds.
 */
package com.ixrora.video360editor.media.ffmpeg2;

import android.content.Context;
import android.util.Log;

import com.ixrora.video360editor.common.DownloadListener;
import com.ixrora.video360editor.common.ProgressListener;
import com.ixrora.video360editor.media.ffmpeg.FFmpegManager;
import com.ixrora.video360editor.util.AppUtils;
import com.ixrora.video360editor.util.FileUtils;
import com.ixrora.video360editor.util.MediaUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class VideoAudioReplacer
{
  private static AtomicBoolean running = new AtomicBoolean(false);
  
  public VideoAudioReplacer() {}
  
  /**
   * Returns false while a replace runs. Otherwise it deletes videoOutputPath and starts the job;
   * the flag clears on the main thread in onFinish.
   */
  public static boolean replaceAudio(final Context context, String videoInputPath, String audioInputPath, String videoOutputPath, final ProgressListener listener)
  {
    if (running.get()) {
      return false;
    }
    running.set(true);
    // The duration is read from the raw path, before the paths are encoded for the query.
    final double totalDuration = MediaUtils.getDurationSeconds(context, videoInputPath);
    if (totalDuration <= 0.0D) {
      // The flag is cleared before the failure is reported, so later calls are not refused.
      running.set(false);
      AppUtils.logAndThrow("Video duration could not be retrieved");
    }
    // The query passes no -y, so any old output is removed first.
    FileUtils.deleteFile(videoOutputPath);
    // All three paths go into one command string, so their spaces are encoded.
    videoInputPath = FileUtils.encodeSpacesInUrl(videoInputPath);
    audioInputPath = FileUtils.encodeSpacesInUrl(audioInputPath);
    videoOutputPath = FileUtils.encodeSpacesInUrl(videoOutputPath);
    
    // -map 0:v and -map 1:a take the video from the first input and the audio from the second;
    // -codec copy avoids re-encoding, and -shortest stops at the shorter stream.
    FFmpegManager.executeAsync("-i " + videoInputPath + " -i " + audioInputPath + " " + "-map 0:v " + "-map 1:a " + "-codec copy " + "-shortest " + videoOutputPath, "ReplaceVideoAudio", new DownloadListener()
    {
      public void onError(String message)
      {
        VideoAudioReplacer.running.set(false);
        AppUtils.logAndThrow(message);
      }
      
      public void onProgress(String message, double duration)
      {
        // Reported time over the video length: 20 s of 80.0 gives 0.25.
        if (duration != 0.0D) {
          duration /= totalDuration;
        } else {
          duration = 0.0D;
        }
        listener.onProgress(duration);
      }
      
      public void onFinish()
      {
        AppUtils.runOnMainThread(context, new Runnable()
        {
          public void run()
          {
            Log.d(VideoAudioReplacer.class.getSimpleName(), "Finished !");
            VideoAudioReplacer.running.set(false);
            listener.onFinish();
          }
        });
      }
    });
    return true;
  }
}
