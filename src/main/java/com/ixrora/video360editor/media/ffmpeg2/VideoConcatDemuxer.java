/*
 * Joins a list of clips into one video with FFmpeg's concat demuxer, on a background thread. When
 * the caller asks for it and hasMixedAudio finds differing audio formats,
 * VideoAudioConverter.convertAll first converts the clips, and the converted list is concatenated
 * instead. Progress then runs from 0 to 0.5 for the conversion and from 0.5 to 1 for the concat.
 * State is static: one busy flag shared by every caller, plus the total length, progress and
 * conversion choice read by the callbacks. On completion the converted files are deleted and the
 * listener is told on the main thread.
 */
package com.ixrora.video360editor.media.ffmpeg2;

import android.content.Context;
import android.util.Log;

import com.ixrora.video360editor.common.DownloadListener;
import com.ixrora.video360editor.common.ProgressListener;
import com.ixrora.video360editor.media.VideoClip;
import com.ixrora.video360editor.media.ffmpeg.FFmpegManager;
import com.ixrora.video360editor.util.AppUtils;
import com.ixrora.video360editor.util.FileUtils;
import com.ixrora.video360editor.util.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoConcatDemuxer
{
  /**
   * Sum of every clip's length in seconds, set by runConcat and used as the progress divisor.
   */
  private static double totalDuration;
  private static double progress;
  /**
   * Whether conversion runs; set in concat and read again by the concat progress callback to pick
   * its scaling.
   */
  private static boolean mixedAudio;
  private static AtomicBoolean running = new AtomicBoolean(false);
  
  public VideoConcatDemuxer() {}
  
  public static boolean concat(final Context context, final List<VideoClip> clips, final String outputVideoPath, boolean mixAudio, final ProgressListener listener)
  {
    if (running.get()) {
      return false;
    }
    running.set(true);
    mixedAudio = mixAudio;
    if (mixedAudio) {
      // Conversion stays on only when requested and the clips' formats really differ; matching
      // clips go straight to the concat.
      mixedAudio = VideoAudioConverter.hasMixedAudio(clips);
    }
    AppUtils.runInBackground(new Runnable()
    {
      public void run()
      {
    	  // Defaults to the caller's clips and is replaced by the converted list only when
    	  // conversion runs.
    	  List<VideoClip> videoClips = clips;
        if (mixedAudio) {
          videoClips = convertTracks(context, clips, listener);
        }
        runConcat(context, videoClips, outputVideoPath, listener);
      }
    });
    return true;
  }
  
  private static List<VideoClip> convertTracks(Context context, List<VideoClip> videos, final ProgressListener listener)
  {
    return VideoAudioConverter.convertAll(context, videos, new ProgressListener()
    {
      public void onProgress(double percent)
      {
        // Conversion fills the first half: 0.5 gives 0.25.
        progress = (percent / 2.0D);
        listener.onProgress(progress);
      }
      
      // convertAll calls onFinish once per clip, so completion is ignored here and only the
      // concat's onFinish reaches the caller.
      public void onFinish() {}
    });
  }
  
  private static void runConcat(final Context context, final List<VideoClip> videos, String outputVideoPath, final ProgressListener listener)
  {
    // The concat query passes no -y, so any old output is removed first.
    FileUtils.deleteFile(outputVideoPath);
    double totalTime = 0.0D;
    
    for (VideoClip video : videos)
    {
    	// Each clip's seconds are summed: 10, 20 and 30 give a divisor of 60.
    	double duration = MediaUtils.getDurationSeconds(context, video.getFilePath());
      if (duration <= 0.0D) {
        running.set(false);
        AppUtils.logAndThrow("Video duration could not be retrieved");
      }
      totalTime += duration;
    }

    totalDuration = totalTime;
    String cacheFile = "";
    
    try
    {
      cacheFile = writeConcatFile(videos, context);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      running.set(false);
      AppUtils.logAndThrow("Could not create concat file");
      return;
    }
    
    // -safe 0 allows absolute paths in the list, and -c copy joins the streams as they are, which
    // is why differing audio is converted first.
    FFmpegManager.executeAsync("-f concat -safe 0 -i " + cacheFile + " -c copy " + outputVideoPath, "Concat", new DownloadListener()
    {
      public void onError(String message)
      {
        running.set(false);
        AppUtils.logAndThrow(message);
      }
      
      public void onProgress(String message, double duration)
      {
        if (duration != 0.0D) {
          duration /= totalDuration;
        } else {
          duration = 0.0D;
        }
        if (mixedAudio) {
          // Half of the concat gives 0.75 after a conversion and 0.5 without one.
          progress = (duration / 2.0D + 0.5D);
        } else {
          progress = duration;
        }
        listener.onProgress(progress);
      }
      
      public void onFinish()
      {
        AppUtils.runOnMainThread(context, new Runnable()
        {
          public void run()
          {
            // Receives the list that was concatenated, which holds the converted outputs when
            // conversion ran; only paths with the conversion marker are deleted.
            VideoAudioConverter.deleteConverted(videos);
            Log.d(VideoConcatDemuxer.class.getSimpleName(), "Finished !");
            running.set(false);
            listener.onFinish();
          }
        });
      }
    });
  }
  
  private static String writeConcatFile(List<VideoClip> videos, Context context)
    throws IOException
  {
    String content = "";
    // The same cache file name as AudioLooper's list; it is deleted first so createNewFile can
    // succeed.
    String cacheFile = context.getCacheDir() + File.separator + "concat.txt";
    FileUtils.deleteFile(cacheFile);
    File file = new File(cacheFile);
    if (!file.createNewFile()) {
      AppUtils.logAndThrow("Could not create concat file");
    }

    for (VideoClip video : videos) {
      // Paths are written as they are, each quoted in single quotes on its own line.
      content = content + "file '" + video.getFilePath() + "' \n";
    }
    FileOutputStream fout = new FileOutputStream(cacheFile);
    OutputStreamWriter out = new OutputStreamWriter(fout);
    try {
      out.write(content);
      out.flush();
    } finally {
      out.close();
    }
    // The written file must exist and be readable and writable before its path goes to FFmpeg.
    if (!file.exists()) {
      AppUtils.logAndThrow("Concat file could not be created");
    }
    if (!file.canRead()) {
      AppUtils.logAndThrow("Concat file cannot be read");
    }
    if (!file.canWrite()) {
      AppUtils.logAndThrow("Concat file cannot be written");
    }
    return cacheFile;
  }
}
