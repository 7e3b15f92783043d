/*
 * Applies a volume factor to an audio file with a single ffmpeg run through executeCommandSync.
 * The output is overwritten and no progress is reported. The inherited busy flag refuses a second
 * call on the same instance until the first one's callback clears it.
 */
package com.ixrora.video360editor.media.operations;

import android.util.Log;

import com.ixrora.video360editor.common.CompletionHandlerErrorProgress;
import com.ixrora.video360editor.media.ffmpeg.FFmpegManager;
import com.ixrora.video360editor.utils.UtilsAndroid;

public class AudioVolumeChanger extends FFMpegOperation {

    private static final String TAG = "AudioVolumeChanger";

    public AudioVolumeChanger () {
        super();
    }

    public void changeVolumeSync(final String audioInputPath,
                                 final float volume,
                                 final String audioOutputPath) {

        boolean res = initNewOperation(TAG);
        // A busy instance returns without running anything.
        if (!res) {
            return;
        }

        String formatedAudioInputPath = formatPath(audioInputPath);
        String volumeStr = String.valueOf(volume);

        String finalCommand = "";
        finalCommand += "-i " + formatedAudioInputPath;
        finalCommand += " -af volume=" + volumeStr + "";
        finalCommand += " -y " + audioOutputPath;

        FFmpegManager.executeCommandSync(finalCommand, "Change audio volume", new CompletionHandlerErrorProgress() {

            @Override
            public void onFinish() {
                // The busy flag is cleared on success and on error.
                onOperationFinished();
            }

            @Override
            public void onProgressTime(String msg, double time) {

            }

            @Override
            public void onError(String msg) {
                onOperationFinished();
                UtilsAndroid.throwException(msg);
            }

        });

        // Logged once executeCommandSync has returned, on both the success and the error path.
        Log.d(TAG, "Audio volume changed");
    }

}
