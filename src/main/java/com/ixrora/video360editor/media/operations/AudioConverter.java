/*
 * Re-encodes an audio file with ffmpeg to AAC at 48000 Hz, with a volume factor applied and the
 * output cut to a given length. It reports fractional progress through the caller's handler. The
 * busy flag inherited from FFMpegOperation is set before the command starts. It is cleared in both
 * completion callbacks, so one instance runs a single conversion at a time.
 */
package com.ixrora.video360editor.media.operations;

import android.content.Context;

import com.ixrora.video360editor.common.CompletionHandlerErrorProgress;
import com.ixrora.video360editor.common.CompletionHandlerProgress;
import com.ixrora.video360editor.media.ffmpeg.FFmpegManager;
import com.ixrora.video360editor.utils.UtilsAndroid;
import com.ixrora.video360editor.utils.UtilsTime;

/**
 *
 * Convert audio in MP4 aac format
 *
 */
public class AudioConverter extends FFMpegOperation {

    private static final String TAG = "AudioConverter";

    public AudioConverter() {
        super();
    }

    public void convertAudioToAAC(final Context context,
                                  final String audioInputPath,
                                  final String audioOutputPath,
                                  final float volume,
                                  final int durationInMS,
                                  final CompletionHandlerProgress handler) {

        boolean res = initNewOperation(TAG);
        // When this instance is still busy, the call returns without running ffmpeg and without
        // calling the handler.
        if (!res) {
            return;
        }

        final double duration = (double) durationInMS / 1000;

        String formatedAudioInputPath = formatPath(audioInputPath);
        String audioDurationTime = UtilsTime.getTimeIn_HH_MM_SS_SSS_Format(durationInMS);
        String samplingRateStr = String.valueOf(48000);
        String volumeStr = String.valueOf(volume);

        String finalCommand = "";
        finalCommand += "-i " + formatedAudioInputPath;
        // The output is taken from the start of the input and lasts durationInMS. For example,
        // 75500 ms becomes the -t value produced by the HH:MM:SS.SSS formatter.
        finalCommand += " -ss " + 0 + " -t " + audioDurationTime;
        finalCommand += " -af volume=" + volumeStr;
        // -vn drops any video stream, and -y overwrites an existing output file.
        finalCommand += " -vn -c:a aac -strict experimental";
        finalCommand += " -ar " + samplingRateStr;
        finalCommand += " -y " + audioOutputPath;

        FFmpegManager.executeCommandAsync(finalCommand, "Convert audio to AAC", new CompletionHandlerErrorProgress() {

            @Override
            public void onFinish() {
                onOperationFinished();
                handler.onFinish();
            }

            @Override
            public void onProgressTime(String msg, double nbSecs) {
                // Progress is the seconds processed over the target length. For example, 15 s into
                // a 60000 ms target gives 0.25.
                double currentProgress = nbSecs / duration;
                handler.onProgress(currentProgress);
            }

            @Override
            public void onError(String msg) {
                onOperationFinished();
                UtilsAndroid.throwException(msg);
            }

        });

    }

}
