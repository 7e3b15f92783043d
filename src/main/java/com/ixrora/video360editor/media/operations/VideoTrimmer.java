/*
 * Cuts each video to its trim window with FFmpeg stream copy, one video after another on a
 * background thread. trimVideos stores the input list in a static field and loops over it, calling
 * trimVideoSync. trimVideoSync blocks until its FFmpeg run ends and returns a Media for the new
 * file. Progress is split evenly among the videos using the static input list and the current
 * index, so only one trim may run at a time.
 */
package com.ixrora.video360editor.media.operations;

import android.content.Context;
import android.util.Log;

import com.ixrora.video360editor.common.CompletionHandlerErrorProgress;
import com.ixrora.video360editor.common.CompletionHandlerProgress;
import com.ixrora.video360editor.config.ConfigFile;
import com.ixrora.video360editor.media.Media;
import com.ixrora.video360editor.media.ffmpeg.FFmpegManager;
import com.ixrora.video360editor.utils.UtilsAndroid;
import com.ixrora.video360editor.utils.UtilsFile;
import com.ixrora.video360editor.utils.UtilsTime;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoTrimmer {

    private static final String TAG = "VideoTrimmer";

    /**
     * Set for the whole loop and cleared just before the caller's onFinish, or when FFmpeg reports
     * an error.
     */
    private static AtomicBoolean isTrimmingVideos = new AtomicBoolean(false);
    private static List<Media> inputVideos;
    private static double trimmingProgressTotal;
    /**
     * Index of the video being trimmed, read by the progress callback to place that video's share.
     */
    private static double trimmingProgressIndex;

    /**
     * Trim videos one after another on a background thread, filling trimmedVideos.
     *
     * @return false if a trim is already running
     */
    public static boolean trimVideos(final Context context, final List<Media> inputVideos, final List<Media> trimmedVideos, final CompletionHandlerProgress handler) {
        if (isTrimmingVideos.get()) {
            return false; // There is already a thread running
        }
        isTrimmingVideos.set(true);

        VideoTrimmer.inputVideos = inputVideos;
        // The output list is emptied, then filled in input order with one entry per video.
        trimmedVideos.clear();

        UtilsAndroid.executeOnBackgroundThread(new Runnable() {
            @Override
            public void run() {

                for (int i = 0; i < inputVideos.size(); i++) {
                    trimmingProgressIndex = i;
                    Media video = inputVideos.get(i);
                    // Outputs are named by index, e.g. trim0.mp4 and trim1.mp4, so each run
                    // replaces the files of the last one.
                    String outputFilePath = ConfigFile.getV360PublicStoragePath() + "trim" + String.valueOf(i) + ".mp4";
                    Media trimmedVideo = trimVideoSync(context, video, outputFilePath, handler);
                    trimmedVideos.add(trimmedVideo);
                }

                isTrimmingVideos.set(false);

                // onFinish is called on the background thread, not the main thread.
                handler.onFinish();
            }
        });

        return true;
    }

    private static Media trimVideoSync(final Context context, final Media video, String outputFilePath, final CompletionHandlerProgress handler) {

        Media trimmedVideo = new Media(outputFilePath);
        // Trim bounds are in milliseconds, as the division by 1000 below shows; e.g. 2000 to 7000
        // gives 5000 ms, or 5 s.
        int duration = video.getTrimMax() - video.getTrimMin();
        trimmedVideo.setDuration(duration);

        final double durationInSecs = duration / 1000.0;

        String formatedInputPath = UtilsFile.formatPathForFFmpeg(video.getFilePath());
        UtilsFile.deleteFileIfExists(outputFilePath);
        String startTime = UtilsTime.getTimeIn_HH_MM_SS_SSS_Format(video.getTrimMin());
        String duracion = UtilsTime.getTimeIn_HH_MM_SS_SSS_Format(duration);

        String command = "";
        command += "-i " + formatedInputPath + " ";
        // -ss placed after -i seeks in the output, and -t limits the copy to the trim length.
        command += "-ss " + startTime + " -c copy -t " + duracion + " ";
        command += outputFilePath;

        // Each video owns an equal share of the total, e.g. 0.25 with four videos.
        final double progresRange = 1.0 / inputVideos.size();

        FFmpegManager.executeCommandSync(command, "Trim", new CompletionHandlerErrorProgress() {
            @Override
            public void onFinish() {

                UtilsAndroid.executeOnMainThread(context, new Runnable() {
                    @Override
                    public void run() {
                        Log.d("VideoTrimmer", "Finished trimming one video !");
                    }
                });
            }

            @Override
            public void onProgressTime(String message, double time) {
                double progreso = time / durationInSecs;

                // E.g. with four videos, the third (index 2) at half its length reports 0.5 +
                // 0.125 = 0.625.
                trimmingProgressTotal = (trimmingProgressIndex * progresRange) + (progresRange * progreso);
                handler.onProgress(trimmingProgressTotal);
            }

            @Override
            public void onError(String message) {
                isTrimmingVideos.set(false);
                UtilsAndroid.throwException(message);
            }
        });

        return trimmedVideo;
    }
}
