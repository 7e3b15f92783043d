/*
 * Brings video clips to AAC audio at 48 kHz so they can later be stream-copied together.
 * hasMixedAudio tells whether neighbouring clips differ in audio format. convertAll walks the list
 * and either keeps a clip already in AAC at 48 kHz or runs convertVideo into a numbered output,
 * and deleteConverted removes those outputs afterwards. convertVideo re-encodes the existing
 * audio, or adds a silent stereo track when the clip has none. All state is static: one busy flag
 * shared by every caller, plus the index, count and progress that place each clip's progress
 * within the batch.
 */
package com.ixrora.video360editor.media.ffmpeg2;

import android.content.Context;
import android.util.Log;

import com.ixrora.video360editor.data.MediaFiles;
import com.ixrora.video360editor.common.DownloadListener;
import com.ixrora.video360editor.common.ProgressListener;
import com.ixrora.video360editor.media.VideoClip;
import com.ixrora.video360editor.media.audio.AudioFormat;
import com.ixrora.video360editor.media.ffmpeg.FFmpegManager;
import com.ixrora.video360editor.media.metadata.VideoMetadata;
import com.ixrora.video360editor.util.AppUtils;
import com.ixrora.video360editor.util.FileUtils;
import com.ixrora.video360editor.util.MediaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoAudioConverter
{
    /**
     * Set by convertVideo and cleared in the helpers' onFinish and error paths.
     */
    private static AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Position of the clip being handled, kept as a double so index / count divides fractionally;
     * callbacks read it when they run.
     */
    private static double index;
    /**
     * List size as a double, used as the divisor for every clip's slice of progress.
     */
    private static double count;
    private static double progress;
    
    public VideoAudioConverter() {}
    
    /**
     * Reads and caches each missing format, then compares every clip with the one before it. It
     * returns true at the first pair that does not match, and false for an empty list, a single
     * clip, or neighbours that all match.
     */
    public static boolean hasMixedAudio(List<VideoClip> videos)
    {
        AudioFormat base = null;
        for (VideoClip clip : videos)
        {
            AudioFormat cur = clip.getAudio();
            if (cur == null)
            {
                cur = VideoMetadata.readAudioTrackInfo(clip.getFilePath());
                clip.setAudio(cur);
            }
            if ((base != null) && (!cur.matches(base))) {
                return true;
            }
            base = cur;
        }
        return false;
    }
    
    public static List<VideoClip> convertAll(final Context context, List<VideoClip> videos, final ProgressListener listener)
    {
        final List<VideoClip> converted = new ArrayList<>();
        progress = 0.0D;
        // Each clip owns 1 / count of the overall progress; an empty list skips the loop and
        // returns an empty result.
        count = videos.size();
        for (int i = 0; i < count; i++)
        {
            index = i;
            VideoClip video = videos.get(i);
            String suffix = String.valueOf(i);
            AudioFormat audio = video.getAudio();
            if (audio == null)
            {
                audio = VideoMetadata.readAudioTrackInfo(video.getFilePath());
                video.setAudio(audio);
            }
            if (audio.isAac48k())
            {
                // A clip that needs no conversion jumps straight to the end of its slice: the
                // second of four gives 1/4 + 1/4 = 0.5.
                progress = index / count + 1.0D / count;
                Log.d(VideoAudioConverter.class.getSimpleName(), "Video does not need conversion !");
                listener.onProgress(progress);
                converted.add(new VideoClip(video.getFilePath()));
                // The caller's onFinish fires once per clip, not once for the whole batch.
                listener.onFinish();
            }
            else
            {
                // The index keeps each clip's output apart, and the v360_convert_ marker is what
                // deleteConverted later matches.
                final String outputPath = MediaFiles.getV360Dir() + "v360_convert_" + suffix + "_.mp4";
                // The output path enters converted only when onFinish fires. A refused conversion
                // fails here instead of leaving the clip out.
                boolean started = convertVideo(context, video, outputPath, new ProgressListener()
                {
                    public void onFinish()
                    {
                        Log.d(VideoAudioConverter.class.getSimpleName(), "Video audio converted !");
                        converted.add(new VideoClip(outputPath));
                        listener.onFinish();
                    }

                    public void onProgress(double percent)
                    {
                        // Partial progress inside the clip's slice: index 2 of 4 at 0.5 gives 0.5
                        // + 0.125 = 0.625.
                        progress = index / count + percent / count;
                        listener.onProgress(progress);
                    }
                });
                if (!started) {
                    AppUtils.logAndThrow("Another audio conversion is running");
                }
            }
        }
        // Converted outputs are added from onFinish, so the list holds only conversions that have
        // reported completion.
        return converted;
    }
    
    /**
     * Deletes each clip file whose path contains the marker used for convertAll outputs; all other
     * clips are left on disk.
     */
    public static void deleteConverted(List<VideoClip> videos)
    {
        for (VideoClip video : videos)
        {
            if (video.getFilePath().contains("v360_convert_"))
            {
                FileUtils.deleteFile(video.getFilePath());
            }
        }
    }
    
    /**
     * baseFilePath is the raw path used to read the duration; filePath is the space-encoded form
     * placed in the query.
     */
    private static void convertAudio(Context context, String baseFilePath, String filePath, String tempOutputPath, ProgressListener listener)
    {
        double totalDuration = MediaUtils.getDurationSeconds(context, baseFilePath);
        // The flag is cleared before the failure is reported, so a later call is not refused.
        if (totalDuration <= 0.0D) {
            running.set(false);
            AppUtils.logAndThrow("Video duration could not be retrieved");
        }
        int sample = 48000;
        
        // -c:v copy leaves the video untouched, and only the audio is re-encoded to AAC at 48000
        // Hz.
        String query = "-i " + filePath + " -c:v copy -c:a aac -strict experimental -ar " + String.valueOf(sample) + " " + tempOutputPath;
        
        FFmpegManager.execute(query, "Convert audio", new DownloadListener()
        {
            public void onError(String message)
            {
                running.set(false);
                AppUtils.logAndThrow(message);
            }

            public void onProgress(String message, double duration)
            {
                // Reported time over the clip length: 15 s of 60.0 gives 0.25.
                if (duration != 0.0D)
                  duration /= totalDuration;
                else {
                  duration = 0.0D;
                }

                listener.onProgress(duration);
            }

            public void onFinish()
            {
                Log.d(VideoAudioConverter.class.getSimpleName(), "Finished !");
                running.set(false);
                listener.onFinish();
            }
        });
    }
    
    private static void addEmptyAudioTrack(Context context, String baseFilePath, String filePath, String tempOutputPath, ProgressListener listener)
    {
        double totalDuration = MediaUtils.getDurationSeconds(context, baseFilePath);
        if (totalDuration <= 0.0D) {
            running.set(false);
            AppUtils.logAndThrow("Video duration could not be retrieved");
        }
        int sample = 48000;
        
        // anullsrc supplies endless silent stereo at 48000 Hz as the first input, and -shortest
        // ends the output when the video ends.
        String query = "-f lavfi -i anullsrc=channel_layout=stereo:sample_rate=" + String.valueOf(sample) + " -i " + filePath + " " + "-shortest -c:v copy -c:a aac -strict -2 " + tempOutputPath;
        
        FFmpegManager.execute(query, "Add empty track", new DownloadListener()
        {
            public void onError(String message)
            {
                running.set(false);
                AppUtils.logAndThrow(message);
            }
            
            public void onProgress(String message, double duration)
            {
                if (duration != 0.0D) {
                    duration /= totalDuration;
                } else {
                    duration = 0.0D;
                }
                // Scaled like convertAudio: 30 s of 120.0 gives 0.25.
                listener.onProgress(duration);
            }
            
            public void onFinish()
            {
                Log.d(VideoAudioConverter.class.getSimpleName(), "Finished !");
                running.set(false);
                listener.onFinish();
            }
        });
    }
    
    /**
     * Returns false with no side effects while running. Otherwise it deletes tempOutputPath first,
     * and the flag clears only in the helper's onFinish.
     */
    public static boolean convertVideo(Context context, final VideoClip video, String tempOutputPath, final ProgressListener listener)
    {
        if (running.get()) {
            return false;
        }
        running.set(true);
        FileUtils.deleteFile(tempOutputPath);
        // The raw path is still used for metadata and duration reads; only the query gets the
        // encoded path.
        String filePath = FileUtils.encodeSpacesInUrl(video.getFilePath());
        
        AudioFormat audio = video.getAudio();
        if (audio == null)
        {
            audio = VideoMetadata.readAudioTrackInfo(video.getFilePath());
            video.setAudio(audio);
        }
        // A codec of NO_AUDIO marks a clip with no audio track; such a clip gets a silent track
        // instead of a conversion.
        if (audio.getCodec().equals("NO_AUDIO")) {
            addEmptyAudioTrack(context, video.getFilePath(), filePath, tempOutputPath, listener);
        } else {
            convertAudio(context, video.getFilePath(), filePath, tempOutputPath, listener);
        }
        return true;
    }
}
