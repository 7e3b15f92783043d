/*
 * Brings the audio of a list of videos to 48000 Hz AAC. Videos with no audio track get a silent
 * stereo track added, and the video stream is copied unchanged. Audio track infos are read once
 * per Media and cached on it. videosNeedAudioTrackConversion tells whether the list mixes formats,
 * convertVideosAudiosSync converts each video in turn, and cleanConvertedTmpVideos deletes the
 * temporary outputs afterwards. Static fields hold the process-wide busy flag and the running
 * index and size used to scale progress over the whole list.
 */
package com.ixrora.video360editor.media.operations;

import android.content.Context;
import android.util.Log;

import com.ixrora.video360editor.common.CompletionHandlerErrorProgress;
import com.ixrora.video360editor.common.CompletionHandlerProgress;
import com.ixrora.video360editor.config.ConfigFile;
import com.ixrora.video360editor.media.Media;
import com.ixrora.video360editor.media.audio.AudioTrackInfos;
import com.ixrora.video360editor.media.ffmpeg.FFmpegManager;
import com.ixrora.video360editor.media.metadata.MetadataRetriever;
import com.ixrora.video360editor.utils.UtilsAndroid;
import com.ixrora.video360editor.utils.UtilsFile;
import com.ixrora.video360editor.utils.UtilsMedia;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 * Converts video audio to default format : 48000Hz AAC.
 *
 * Input video audios can be :
 *  - NO_AUDIO : no audio track at all
 *  - Any audio format
 *
 */
public class VideoAudioConverter {

    private static final String TAG = "VideoAudioConverter";
    /**
     * Converted outputs are named with this prefix, and cleanConvertedTmpVideos deletes a file
     * only when its path contains it.
     */
    private static final String CONVERT_TMP_VIDEO_TITLE = "v360_convert_";
    private static AtomicBoolean isConvertingVideoAudio = new AtomicBoolean(false);
    private static double convertVideosAudiosProgress = 0;
    private static double convertVideosAudiosSize;
    private static double convertVideosAudiosIndex;

    /**
     * Each video's infos are compared with those of the one before it. The result is true at the
     * first mismatch. An empty or single-video list gives false.
     */
    public static boolean videosNeedAudioTrackConversion(final List<Media> videos) {
        AudioTrackInfos lastInfo = null;
        for (Media video : videos) {
            AudioTrackInfos currentInfo = video.getAudioTrackInfos();
            if (currentInfo == null) {
                currentInfo = MetadataRetriever.getVideoAudioTrackInfos(video.getFilePath());
                video.setAudioTrackInfos(currentInfo);
            }
            if (lastInfo != null && !currentInfo.isEqualTo(lastInfo)) {
                return true;
            }
            lastInfo = currentInfo;
        }
        return false;
    }

    // Converts the videos one after another
    public static List<Media> convertVideosAudiosSync(final Context context,
                                                      final List<Media> videos,
                                                      final CompletionHandlerProgress handler) {

        final List<Media> convertedVideos = new ArrayList<>();
        convertVideosAudiosProgress = 0;
        // The size is stored as a double, so the progress divisions below are not integer
        // divisions.
        convertVideosAudiosSize = videos.size();

        for (int index = 0; index < convertVideosAudiosSize; index++) {

            convertVideosAudiosIndex = index;

            final Media video = videos.get(index);

            final String stringNumber = String.valueOf(index);

            AudioTrackInfos infos = video.getAudioTrackInfos();
            if (infos == null) {
                infos = MetadataRetriever.getVideoAudioTrackInfos(video.getFilePath());
                video.setAudioTrackInfos(infos);
            }

            // A video already in the default format keeps its path and moves progress forward by
            // one full share. For example, index 1 of 4 gives 0.25 + 0.25 = 0.5. The handler's
            // onFinish is called once per video, not once for the list.
            if (infos.isDefaultFormat()) {
                double oldProgress = convertVideosAudiosIndex / convertVideosAudiosSize;
                convertVideosAudiosProgress = oldProgress + 1 / convertVideosAudiosSize;
                Log.d(TAG, "Video does not need conversion !");
                handler.onProgress(convertVideosAudiosProgress);
                convertedVideos.add(new Media(video.getFilePath()));
                handler.onFinish();
            } else {

                // The index in the name keeps outputs from different videos in one batch from
                // overwriting each other.
                final String convertedVideoFilePath = ConfigFile.getV360PublicStoragePath() + CONVERT_TMP_VIDEO_TITLE + stringNumber + "_" + ".mp4";

                // A refused conversion fails here instead of leaving the video out.
                boolean started = convertVideoAudioSync(context, video, convertedVideoFilePath, new CompletionHandlerProgress() {

                    @Override
                    public void onFinish() {
                        Log.d(TAG, "Video audio converted !");
                        // Converted entries are added from this callback, so the list holds an
                        // entry only once its conversion has reported completion.
                        convertedVideos.add(new Media(convertedVideoFilePath));
                        handler.onFinish();
                    }

                    @Override
                    public void onProgress(double currentProgress) {
                        // The current video's progress is scaled into its share of the batch. For
                        // example, 0.5 through index 2 of 4 gives 0.5 / 4 + 2 / 4 = 0.625.
                        double oldProgress = convertVideosAudiosIndex / convertVideosAudiosSize;
                        convertVideosAudiosProgress = (currentProgress / convertVideosAudiosSize) + oldProgress;
                        handler.onProgress(convertVideosAudiosProgress);
                    }
                });
                if (!started) {
                    UtilsAndroid.throwException("Another audio conversion is running");
                }
            }
        }
        return convertedVideos;
    }

    // Change local video audio to default format : 48000 Hz AAC
    public static boolean convertVideoAudioSync(Context context, Media input, String outputFilePath, CompletionHandlerProgress handler) {
        boolean ret = true;
        if (isConvertingVideoAudio.get()) {
            ret =  false;
        } else {
            isConvertingVideoAudio.set(true);
            UtilsFile.deleteFileIfExists(outputFilePath);
            String formatedInputPath = UtilsFile.formatPathForFFmpeg(input.getFilePath());
            AudioTrackInfos infos = input.getAudioTrackInfos();
            if (infos == null) {
                infos = MetadataRetriever.getVideoAudioTrackInfos(input.getFilePath());
                input.setAudioTrackInfos(infos);
            }
            if (infos.getMimeType().equals("NO_AUDIO")) {
                addEmptyAudioTrackToVideo(context, input.getFilePath(), formatedInputPath, outputFilePath, handler);
            } else {
                convertAudioTrackToAAC(context, input.getFilePath(), formatedInputPath, outputFilePath, handler);
            }
        }
        return ret;
    }

    private static void convertAudioTrackToAAC(final Context context,
                                               final String inputPath,
                                               final String formatedInputPath,
                                               final String outputFilePath,
                                               final CompletionHandlerProgress handler) {

        // The duration in seconds divides the progress times. A non-positive value releases the
        // flag before the failure is reported.
        double duration = UtilsMedia.getVideoDurationInSecs(context, inputPath);
        if (duration <= 0) {
            isConvertingVideoAudio.set(false);
            UtilsAndroid.throwException("Video duration could not be retrieved");
        }

        String finalCommand = "";
        String samplingRateStr = String.valueOf(48000);
        finalCommand += "-i " + formatedInputPath;
        // Copies the video stream as is and re-encodes only the audio to AAC. The command has no
        // -y, so it relies on the output having been deleted earlier.
        finalCommand += " -c:v copy -c:a aac -strict experimental";
        finalCommand += " -ar " + samplingRateStr;
        finalCommand += " " + outputFilePath;

        FFmpegManager.executeCommandSync(finalCommand, "Convert audio", new CompletionHandlerErrorProgress() {

            @Override
            public void onFinish() {
                Log.d(TAG, "Finished !");
                isConvertingVideoAudio.set(false);
                handler.onFinish();
            }

            @Override
            public void onProgressTime(String msg, double time) {
                double progress = 0;
                if (time != 0) {
                    // For example, 30 s processed of a 120 s video gives 0.25.
                    progress = time/duration;
                }
                handler.onProgress(progress);
            }

            @Override
            public void onError(String msg) {
                isConvertingVideoAudio.set(false);
                UtilsAndroid.throwException(msg);
            }

        });

    }

    private static void addEmptyAudioTrackToVideo(final Context context,
                                                  final String videoInputPath,
                                                  final String formatedVideoInputPath,
                                                  final String videoOutputPath,
                                                  final CompletionHandlerProgress handler) {

        double duration = UtilsMedia.getVideoDurationInSecs(context, videoInputPath);
        if (duration <= 0) {
            isConvertingVideoAudio.set(false);
            UtilsAndroid.throwException("Video duration could not be retrieved");
        }
        String samplingRateStr = String.valueOf(48000);

        String finalCommand = "";
        // anullsrc is an endless silent stereo source at 48000 Hz. -shortest ends the output with
        // the video input, and -strict -2 allows the same experimental AAC encoder as above.
        finalCommand += "-f lavfi -i anullsrc=channel_layout=stereo:sample_rate=" + samplingRateStr;
        finalCommand += " -i " + formatedVideoInputPath;
        finalCommand += " -shortest -c:v copy -c:a aac -strict -2";
        finalCommand += " " + videoOutputPath;

        FFmpegManager.executeCommandSync(finalCommand, "Add empty track", new CompletionHandlerErrorProgress() {

            @Override
            public void onFinish() {
                Log.d(TAG, "Finished !");
                isConvertingVideoAudio.set(false);
                handler.onFinish();
            }

            @Override
            public void onProgressTime(String msg, double time) {
                double progress = 0;
                if (time != 0) {
                    progress = time/duration;
                }
                handler.onProgress(progress);
            }

            @Override
            public void onError(String msg) {
                isConvertingVideoAudio.set(false);
                UtilsAndroid.throwException(msg);
            }

        });

    }


    /**
     * Original files that passed through without conversion keep their own paths, so they are
     * never deleted here.
     */
    public static void cleanConvertedTmpVideos(final List<Media> convertedVideos) {
        for (Media video : convertedVideos) {
            if (video.getFilePath().contains(CONVERT_TMP_VIDEO_TITLE)) {
                UtilsFile.deleteFileIfExists(video.getFilePath());
            }
        }
    }

}
