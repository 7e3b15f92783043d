/*
 * Replaces the audio of a video with another audio file in one asynchronous FFmpeg run that copies
 * both streams without re-encoding. A static flag lets only one replacement run at a time. The
 * flag is cleared on the main thread before the caller's onFinish, or when FFmpeg reports an
 * error. Progress is the FFmpeg time position divided by the video's duration.
 */
package com.ixrora.video360editor.media.operations;

import android.content.Context;
import android.util.Log;

import com.ixrora.video360editor.common.CompletionHandlerErrorProgress;
import com.ixrora.video360editor.common.CompletionHandlerProgress;
import com.ixrora.video360editor.media.ffmpeg.FFmpegManager;
import com.ixrora.video360editor.utils.UtilsAndroid;
import com.ixrora.video360editor.utils.UtilsFile;
import com.ixrora.video360editor.utils.UtilsMedia;

import java.util.concurrent.atomic.AtomicBoolean;

public class VideoAudioReplacer {

    private static final String TAG = "VideoAudioReplacer";

    /**
     * Allows only one replacement at a time; it is cleared when a replacement finishes or fails.
     */
    private static AtomicBoolean isReplacingVideoAudio = new AtomicBoolean(false);

    public static boolean replaceVideoAudio(final Context context, final String videoInputPath, String audioPath, final String videoOutputPath, final CompletionHandlerProgress handler) {

        if (isReplacingVideoAudio.get()) {
            return false;
        }

        isReplacingVideoAudio.set(true);

        double duration = UtilsMedia.getVideoDurationInSecs(context, videoInputPath);
        // The flag is cleared before the duration failure is reported, so a later call can start
        // again.
        if (duration <= 0) {
            isReplacingVideoAudio.set(false);
            UtilsAndroid.throwException("Video duration could not be retrieved");
        }
        final double videoDuration = duration;

        String command = "";

        // The command has no -y flag, so an existing output is removed first.
        UtilsFile.deleteFileIfExists(videoOutputPath);

        String videoPath = UtilsFile.formatPathForFFmpeg(videoInputPath);
        audioPath = UtilsFile.formatPathForFFmpeg(audioPath);

        command += "-i " + videoPath + " ";
        command += "-i " + audioPath + " ";
        // Takes the video stream from the first input and the audio from the second. -shortest
        // ends the output with the shorter of the two.
        command += "-map 0:v ";
        command += "-map 1:a ";
        command += "-codec copy -shortest ";
        command += UtilsFile.formatPathForFFmpeg(videoOutputPath);

        FFmpegManager.executeCommandAsync(command, "ReplaceVideoAudio", new CompletionHandlerErrorProgress() {
            @Override
            public void onFinish() {

                UtilsAndroid.executeOnMainThread(context, new Runnable() {
                    @Override
                    public void run() {
                        Log.d("VideoAudioReplacer", "Finished !");

                        isReplacingVideoAudio.set(false);

                        handler.onFinish();
                    }
                });
            }

            @Override
            public void onProgressTime(String message, double time) {
                double progress = 0;
                if (time != 0) {
                    // E.g. 15 s into a 60 s video reports 0.25, and a time of 0 reports 0.
                    progress = time / videoDuration;
                }
                handler.onProgress(progress);
            }

            @Override
            public void onError(String message) {
                isReplacingVideoAudio.set(false);
                UtilsAndroid.throwException(message);
            }
        });

        // True only means the command was started; completion arrives through the handler.
        return true;
    }
}
