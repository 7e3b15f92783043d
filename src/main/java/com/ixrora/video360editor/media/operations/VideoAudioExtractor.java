/*
 * Writes a video's audio to a separate file with ffmpeg, with a volume factor applied, the video
 * dropped and the sample rate set to 48000 Hz. The output format follows the output path's
 * extension, since no codec is given. The inherited busy flag limits each instance to one run at a
 * time. The video's length in seconds scales the progress reports.
 */
package com.ixrora.video360editor.media.operations;

import android.content.Context;
import android.util.Log;

import com.ixrora.video360editor.common.CompletionHandlerErrorProgress;
import com.ixrora.video360editor.common.CompletionHandlerProgress;
import com.ixrora.video360editor.media.ffmpeg.FFmpegManager;
import com.ixrora.video360editor.utils.UtilsAndroid;
import com.ixrora.video360editor.utils.UtilsMedia;

public class VideoAudioExtractor extends FFMpegOperation {

    private static final String TAG = "VideoAudioExtractor";

    public VideoAudioExtractor () {
        super();
    }

    public void extractVideoAudioToAACSync(final Context context, final String inputVideoPath, final float volume, final String ouputAudioPath, final CompletionHandlerProgress handler) {

        boolean res = initNewOperation(TAG);
        if (!res) {
            return;
        }

        // A non-positive duration is reported as a failure, because it is the divisor for
        // progress.
        double duration = UtilsMedia.getVideoDurationInSecs(context, inputVideoPath);
        if (duration <= 0) {
            UtilsAndroid.throwException("Video duration could not be retrieved");
        }

        String formatedVideoInputPath = formatPath(inputVideoPath);
        String volumeStr = String.valueOf(volume);

        String finalCommand = "";
        finalCommand += "-i " + formatedVideoInputPath;
        finalCommand += " -af volume=" + volumeStr;
        finalCommand += " -vn -ar 48000 -y " + ouputAudioPath;

        FFmpegManager.executeCommandSync(finalCommand, "Extract video audio", new CompletionHandlerErrorProgress() {

            @Override
            public void onFinish() {
                onOperationFinished();
                handler.onFinish();
            }

            @Override
            public void onProgressTime(String msg, double time) {
                // For example, 12 s processed of a 48 s video gives 0.25.
                double progress = time/duration;
                handler.onProgress(progress);
            }

            @Override
            public void onError(String msg) {
                UtilsAndroid.throwException(msg);
            }

        });

        // Logged once executeCommandSync has returned.
        Log.d(TAG, "Video audio extracted");
    }

}
