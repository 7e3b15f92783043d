/*
 * Mixes a video's own audio with a second audio file into one stereo AAC file, on a background
 * thread, in two FFmpeg steps. A fresh VideoAudioExtractor first pulls the video's audio, at the
 * given volume, into a temp path. mixAudios then merges that file with the other audio. Overall
 * progress is split into thirds: extraction fills the first third and the merge the last, so
 * reports jump from one third to two thirds between the steps. The inherited flag is held from mix
 * until just before the final onFinish.
 */
package com.ixrora.video360editor.media.ffmpeg2;

import android.content.Context;
import android.util.Log;

import com.ixrora.video360editor.data.MediaFiles;
import com.ixrora.video360editor.common.DownloadListener;
import com.ixrora.video360editor.common.ProgressListener;
import com.ixrora.video360editor.media.ffmpeg.FFmpegManager;
import com.ixrora.video360editor.util.AppUtils;
import com.ixrora.video360editor.util.MediaUtils;

public class VideoAudioMixer extends FFMpegOperation
{
    public VideoAudioMixer()
    {
    }

    public void mix(final Context context, final String videoPath, final String audioPath, final float volume, final String videoOutputPath, final ProgressListener listener)
    {
        if(!start("VideoAudioMixer"))
        {
            return;
        }

        AppUtils.runInBackground(new Runnable() {
            public void run()
            {
                // Three equal slices of progress; the first report is 0.
                double total = 3D;

                listener.onProgress(0.0D / total);//(0/3)

                // Extraction writes this temp path, and the merge takes it as its first input.
                String tempVideoPath = MediaFiles.getVideoExtractPath(context);
                // A new extractor per run, so its own busy flag starts clear.
                VideoAudioExtractor extractor = new VideoAudioExtractor();

                extractor.extract(context, videoPath, volume, tempVideoPath, new ProgressListener() {

                    public void onProgress(double percent)
                    {
                        // Extraction fills the first third: 0.6 gives 0.2.
                        percent = 1.0D / 3D * percent;
                        listener.onProgress(percent);
                    }

                    // Completion of the extraction is not forwarded; only the mixer's final
                    // onFinish reaches the caller.
                    public void onFinish()
                    {
                    }


                });

                mixAudios(context, tempVideoPath, audioPath, videoOutputPath, new ProgressListener() {

                    public void onProgress(double percent)
                    {
                        // The merge fills the last third: 0.5 gives 2/3 + 1/6 ≈ 0.833.
                        percent = 2.0D / 3D + 1.0D / 3D * percent;
                        listener.onProgress(percent);
                    }

                    public void onFinish()
                    {
                    }
                });

                // Reports 1.0 before the flag is released and the listener completes.
                listener.onProgress(3D / 3D);
                // Frees the mixer before the final onFinish, so the listener may start another mix.
                finish();
                Log.d("VideoAudioMixer","endtime");
                listener.onFinish();
            }

        });
    }


    private void mixAudios(Context context, String videoPath, String audioPath, String destination, final ProgressListener listener)
    {
        // Shorter of both inputs in seconds as the divisor, matching -shortest; for example, 60 and 90 give 60.
        double totalDuration = Math.min((double)MediaUtils.readDurationSeconds(context, videoPath, true), (double)MediaUtils.readDurationSeconds(context, audioPath, true));
        // amerge joins the channels of both inputs, -ac 2 makes the result stereo, -vn drops any
        // video, and -q:a 4 sets the AAC quality.
        String query = "-i " + videoPath + " -i " + audioPath + " -filter_complex amerge -ac 2 -vn -c:a aac -shortest -q:a 4 -y " + destination;
        FFmpegManager.execute(query, "Mix audios", new DownloadListener() {

            public void onError(String message)
            {
                AppUtils.logAndThrow(message);
            }

            public void onProgress(String message, double duration)
            {
                // Reported time over the shorter input: 30 s of 60.0 gives 0.5.
                duration /= totalDuration;

                listener.onProgress(duration);
            }

            public void onFinish()
            {
            }




        });
        Log.d(VideoAudioMixer.class.getSimpleName(), "Audios mixed");
    }

}
