/*
 * Mixes a video's own sound with a separate audio file into one AAC file, on a background thread.
 * The video's sound is first extracted at the requested volume into a path from ConfigFile.
 * mixInternal then merges that file with the second audio through a blocking FFmpeg call. Progress
 * from both stages is scaled into the caller's single 0 to 1 range, and onOperationFinished runs
 * before the caller's onFinish.
 */
package com.ixrora.video360editor.media.operations;

import android.content.Context;
import android.util.Log;

import com.ixrora.video360editor.common.CompletionHandlerErrorProgress;
import com.ixrora.video360editor.common.CompletionHandlerProgress;
import com.ixrora.video360editor.config.ConfigFile;
import com.ixrora.video360editor.media.ffmpeg.FFmpegManager;
import com.ixrora.video360editor.utils.UtilsAndroid;
import com.ixrora.video360editor.utils.UtilsMedia;

public class VideoAudioMixer extends FFMpegOperation {

    private static final String TAG = "VideoAudioMixer";

    public void mixVideoSoundWithAudio(final Context context, final String videoInputFilePath, final String audioInputFilePath, final float videoSoundVolume, final String audioOutputPath, final CompletionHandlerProgress handler) {

        // Nothing starts, and the handler is never called, when initNewOperation returns false.
        if (!initNewOperation("VideoAudioMixer")) {
            return;
        }

        UtilsAndroid.executeOnBackgroundThread(new Runnable() {
            @Override
            public void run() {

                handler.onProgress(0);

                // Extract video audio
                String videoExtractedAudioPath = ConfigFile.getVideoAudioExtractedPath(context);

                VideoAudioExtractor extractor = new VideoAudioExtractor();
                // The extraction is synchronous, so the mix below starts only after the extracted
                // file is written.
                extractor.extractVideoAudioToAACSync(context, videoInputFilePath, videoSoundVolume, videoExtractedAudioPath, new CompletionHandlerProgress() {
                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onProgress(double nbSecs) {
                        // Extraction progress fills the first third of the range, e.g. 0.6 reports
                        // 0.2.
                        handler.onProgress((1.0 / 3.0) * nbSecs);
                    }
                });

                // Mix audios
                mixInternal(context, videoExtractedAudioPath, audioInputFilePath, audioOutputPath, new CompletionHandlerProgress() {
                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onProgress(double nbSecs) {
                        // Mixing progress is offset by two thirds, e.g. 0.5 reports 2/3 + 1/6 =
                        // 0.833.
                        double previousProgressFinished = (1.0 / 3.0) + (1.0 / 3.0);
                        handler.onProgress(previousProgressFinished + (1.0 / 3.0) * nbSecs);
                    }
                });

                // Reports completion once both blocking steps have returned.
                handler.onProgress(1);

                onOperationFinished();
                Log.d("VideoAudioMixer", "endtime");

                handler.onFinish();
            }
        });
    }

    private void mixInternal(Context context, String audio1Path, String audio2Path, String audioOutputFilePath, final CompletionHandlerProgress handler) {

        // Both durations feed the progress divisor below.
        double duration1 = UtilsMedia.getMediaDurationInSecs(context, audio1Path, true);
        double duration2 = UtilsMedia.getMediaDurationInSecs(context, audio2Path, true);

        // Progress divides by the shorter input, since -shortest stops there, e.g. 10 s and 20 s
        // give 10 s, so 5 s reads as 0.5.
        final double duration = Math.min(duration1, duration2);

        String finalCommand = "";
        finalCommand += "-i " + audio1Path + " ";
        finalCommand += "-i " + formatPath(audio2Path) + " ";
        // amerge joins the two inputs into one multichannel stream, which -ac 2 folds to stereo.
        // -vn drops any video, the result is AAC at quality 4, and -y overwrites an existing
        // output.
        finalCommand += "-filter_complex amerge ";
        finalCommand += "-ac 2 -vn -c:a aac -shortest -q:a 4 ";
        finalCommand += "-y " + audioOutputFilePath;

        FFmpegManager.executeCommandSync(finalCommand, "Mix audios", new CompletionHandlerErrorProgress() {

            @Override
            public void onFinish() {
            }

            @Override
            public void onProgressTime(String message, double nbSecs) {
                double progress = nbSecs / duration;
                handler.onProgress(progress);
            }

            @Override
            public void onError(String message) {
                // A failed mix goes to UtilsAndroid.throwException, since this handler type has no
                // error callback.
                UtilsAndroid.throwException(message);
            }
        });

        Log.d("VideoAudioMixer", "Audios mixed");
    }
}
