/*
 * Cuts each source clip to its temporary trim range by stream copy into numbered files, on a
 * background thread. destClips is filled with new clips that carry the trimmed lengths. One static
 * flag serialises callers. The static source list and current index place each trim's progress in
 * the batch, where every clip owns an equal slice.
 */
package com.ixrora.video360editor.media.ffmpeg2;

import android.content.Context;
import android.util.Log;

import com.ixrora.video360editor.data.MediaFiles;
import com.ixrora.video360editor.common.DownloadListener;
import com.ixrora.video360editor.common.ProgressListener;
import com.ixrora.video360editor.media.VideoClip;
import com.ixrora.video360editor.media.ffmpeg.FFmpegManager;
import com.ixrora.video360editor.util.AppUtils;
import com.ixrora.video360editor.util.FileUtils;
import com.ixrora.video360editor.util.TimeFormatter;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoTrimmer
{
  /**
   * Kept so trimClip can size each clip's progress slice from the list length.
   */
  private static List<VideoClip> sourceClips;
  private static double progress;
  /**
   * Index of the clip being trimmed, as a double for the progress arithmetic.
   */
  private static double currentIndex;
  private static AtomicBoolean running = new AtomicBoolean(false);
  
  public VideoTrimmer() {}
  
  public static boolean trimAll(final Context context, final List<VideoClip> sourceClips, final List<VideoClip> destClips, final ProgressListener listener)
  {
    if (running.get()) {
      return false;
    }
    running.set(true);
    VideoTrimmer.sourceClips = sourceClips;
    // Cleared so the result lines up with sourceClips index for index.
    destClips.clear();
    AppUtils.runInBackground(new Runnable() {

		public void run() {
			// After the loop, running is cleared and onFinish fires once for the whole batch.
			for (int i = 0; i < sourceClips.size(); i++) {
				currentIndex = i;

				VideoClip sourceClip = sourceClips.get(i);
				// Outputs are named by index, so a later batch reuses these names; trimClip
				// deletes each file first.
				String videoOutputPath = MediaFiles.getV360Dir() + "trim"
						+ String.valueOf(i) + ".mp4";

				destClips.add(trimClip(context, sourceClip, videoOutputPath,
						listener));
			}
			running.set(false);
			listener.onFinish();
		}

	});
    return true;
  }
  
  private static VideoClip trimClip(final Context context, VideoClip sourceClip, final String videoOutputPath, final ProgressListener listener)
  {
    final VideoClip clip = new VideoClip(videoOutputPath);
    // Trim bounds are in milliseconds: 2000 to 7000 gives 5000, which is the clip's duration and a
    // 5.0 s progress divisor.
    int trimmedDuration = sourceClip.getTrimMaxTmp() - sourceClip.getTrimMinTmp();
    clip.setDuration(trimmedDuration);
    final double totalDuration = trimmedDuration / 1000.0D;
    String filePath = FileUtils.encodeSpacesInUrl(sourceClip.getFilePath());
    FileUtils.deleteFile(videoOutputPath);

    // Starts at the trim minimum and keeps the trimmed length, copying the streams without
    // re-encoding.
    String qry = "-i " + filePath + " -ss " + TimeFormatter.formatHourMinSec(sourceClip.getTrimMinTmp()) + " -c copy " + "-t " + TimeFormatter.formatHourMinSec(trimmedDuration) + " " + videoOutputPath;

    // Each clip's share of the batch: four clips give 0.25.
    final double currentTrimCoef = 1.0D / sourceClips.size();
    FFmpegManager.execute(qry, "Trim", new DownloadListener()
    {
      public void onError(String message)
      {
        running.set(false);
        AppUtils.logAndThrow(message);
      }
      
      public void onProgress(String message, double duration)
      {
        duration /= totalDuration;
        double allClipSize = currentIndex * currentTrimCoef;
        // The slice offset plus partial progress: clip 2 of 4 at halfway gives 0.5 + 0.125 =
        // 0.625.
        progress = (duration * currentTrimCoef + allClipSize);
        listener.onProgress(progress);
      }
      
      public void onFinish()
      {
        // The per-clip completion only logs; the caller's onFinish comes once from trimAll.
        AppUtils.runOnMainThread(context, new Runnable()
        {
          public void run()
          {
            Log.d(VideoTrimmer.class.getSimpleName(), "Finished trimming one video !");
          }
        });
      }
    });
    return clip;
  }
}
