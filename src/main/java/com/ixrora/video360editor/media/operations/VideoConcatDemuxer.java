/*
 * Joins a list of videos into one file with FFmpeg's concat demuxer, copying streams rather than
 * re-encoding them. concatVideos sets a static busy flag and optionally converts audio tracks
 * first through VideoAudioConverter. On a background thread it then sums the durations, writes a
 * list file to the cache dir and starts an asynchronous FFmpeg run. Static fields carry the
 * conversion choice, the total duration and the progress between these steps and the FFmpeg
 * callbacks, so only one concat may run at a time. On success the converted temporary videos are
 * cleaned up, and the flag is cleared on the main thread before the caller's onFinish.
 */
package com.ixrora.video360editor.media.operations;

import android.content.Context;
import android.util.Log;

import com.ixrora.video360editor.common.CompletionHandlerErrorProgress;
import com.ixrora.video360editor.common.CompletionHandlerProgress;
import com.ixrora.video360editor.media.Media;
import com.ixrora.video360editor.media.ffmpeg.FFmpegManager;
import com.ixrora.video360editor.utils.UtilsAndroid;
import com.ixrora.video360editor.utils.UtilsFile;
import com.ixrora.video360editor.utils.UtilsMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoConcatDemuxer {

    private static final String TAG = "VideoConcatDemuxer";

    /**
     * Guards every static field below. It is set when a concat starts and cleared on success or on
     * each reported failure.
     */
    private static AtomicBoolean isConcatingVideos = new AtomicBoolean(false);
    private static double concatTotalProgress;
    /**
     * True only when conversion was requested and VideoAudioConverter reports that some video
     * needs it; it decides how progress is split.
     */
    private static boolean convertVideosAudioTracks;
    private static double concatVideoDurations;

    /**
     * Concat a list of videos with the concat demuxer, copying the streams.
     * If convertAudio is set, the audio tracks are converted first when needed.
     *
     * @return false if a concat is already running
     */
    public static boolean concatVideos(final Context context, final List<Media> videos, final String outputFilePath, boolean convertAudio, final CompletionHandlerProgress handler) {
        if (isConcatingVideos.get()) {
            return false; // There is already a thread running
        }
        isConcatingVideos.set(true);

        // Convert videos if necesary
        convertVideosAudioTracks = convertAudio;
        if (convertVideosAudioTracks) {
            // When no video needs conversion, it is skipped and concat progress is not halved.
            convertVideosAudioTracks = VideoAudioConverter.videosNeedAudioTrackConversion(videos);
        }

        UtilsAndroid.executeOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                List<Media> videosToConcat = videos;
                if (convertVideosAudioTracks) {
                    // The converted list replaces the input list from here on, so the durations,
                    // the list file and the cleanup all use the converted files.
                    videosToConcat = convertVideosAudioTracksSync(context, videos, handler);
                }
                concatVideosInternal(context, videosToConcat, outputFilePath, handler);
            }
        });

        return true;
    }

    private static List<Media> convertVideosAudioTracksSync(Context context, List<Media> videos, final CompletionHandlerProgress handler) {
        List<Media> convertedVideos = VideoAudioConverter.convertVideosAudiosSync(context, videos, new CompletionHandlerProgress() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onProgress(double progress) {
                // Conversion fills the first half of the progress range, e.g. 0.4 reports 0.2.
                concatTotalProgress = progress / 2;
                handler.onProgress(concatTotalProgress);
            }
        });
        return convertedVideos;
    }

    private static void concatVideosInternal(final Context context, final List<Media> videos, String outputFilePath, final CompletionHandlerProgress handler) {

        UtilsFile.deleteFileIfExists(outputFilePath);

        String command = "";

        // Get videos duration
        concatVideoDurations = 0;
        for (Media video : videos) {
            double dur1InSecs = UtilsMedia.getVideoDurationInSecs(context, video.getFilePath());
            if (dur1InSecs <= 0) {
                isConcatingVideos.set(false);
                UtilsAndroid.throwException("Video duration could not be retrieved");
            }
            // The summed duration is the progress divisor, since the joined output is as long as
            // all inputs together.
            concatVideoDurations += dur1InSecs;
        }

        // Create concat file
        String concatFilePath = "";
        try {
            concatFilePath = createConcatFile(videos, context);
        } catch (IOException e) {
            e.printStackTrace();
            isConcatingVideos.set(false);
            UtilsAndroid.throwException("Could not create concat file");
            return;
        }

        // -safe 0 lets the list file name absolute paths, and -c copy joins the streams without
        // re-encoding. The command has no -y, so the output is deleted beforehand.
        command += "-f concat -safe 0 -i " + concatFilePath + " -c copy " + outputFilePath;

        FFmpegManager.executeCommandAsync(command, "Concat", new CompletionHandlerErrorProgress() {
            @Override
            public void onFinish() {

                UtilsAndroid.executeOnMainThread(context, new Runnable() {
                    @Override
                    public void run() {

                        // Clean converted tmp videos
                        VideoAudioConverter.cleanConvertedTmpVideos(videos);

                        Log.d("VideoConcatDemuxer", "Finished !");

                        isConcatingVideos.set(false);

                        handler.onFinish();
                    }
                });
            }

            @Override
            public void onProgressTime(String message, double time) {
                double progress = 0;
                if (time != 0) {
                    // E.g. 30 s into 120 s total gives 0.25. This is reported as 0.625 after a
                    // conversion half, or as 0.25 without one.
                    progress = time / concatVideoDurations;
                }

                if (convertVideosAudioTracks) {
                    concatTotalProgress = 0.5 + progress / 2;
                } else {
                    concatTotalProgress = progress;
                }

                handler.onProgress(concatTotalProgress);
            }

            @Override
            public void onError(String message) {
                isConcatingVideos.set(false);
                UtilsAndroid.throwException(message);
            }
        });
    }

    /**
     * Create the file list for the concat demuxer in the cache dir.
     *
     * @return the path of the created file
     */
    private static String createConcatFile(List<Media> videos, Context context) throws IOException {
        // The list file always has the same cache name. It is deleted first because createNewFile
        // returns false for an existing file.
        String concatFilePath = context.getCacheDir() + File.separator + "concat.txt";
        UtilsFile.deleteFileIfExists(concatFilePath);

        File file = new File(concatFilePath);
        boolean fileCreated = file.createNewFile();
        if (!fileCreated) {
            UtilsAndroid.throwException("Could not create concat file");
        }

        String fileContent = "";
        for (Media video : videos) {
            // Single quotes inside a quoted entry must be escaped as '\''
            fileContent += "file '" + video.getFilePath().replace("'", "'\\''") + "' \n";
        }

        // The writer is closed in finally, so the file handle is released even if writing fails.
        FileOutputStream fOut = new FileOutputStream(concatFilePath);
        OutputStreamWriter osw = new OutputStreamWriter(fOut);
        try {
            osw.write(fileContent);
            osw.flush();
        } finally {
            osw.close();
        }

        // Each failed check is handed to UtilsAndroid.throwException.
        if (!file.exists()) {
            UtilsAndroid.throwException("Concat file could not be created");
        }
        if (!file.canRead()) {
            UtilsAndroid.throwException("Concat file cannot be read");
        }
        if (!file.canWrite()) {
            UtilsAndroid.throwException("Concat file cannot be written");
        }

        return concatFilePath;
    }
}
