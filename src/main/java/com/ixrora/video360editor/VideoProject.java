/*
 * Holds an ordered list of video clips and an optional background audio item, and renders them
 * into one exported video through a chain of media steps. runPipeline works out from the project's
 * state which steps apply, and nextStep starts them in turn. Each step's onFinish callback calls
 * nextStep again until finish moves the result to its final path, adds it to the gallery and
 * notifies the TimeCallback on the main thread. Steps hand files to each other through shared path
 * fields, which getResultPath, getWorkingPath and pickInputPath read in a fixed priority order.
 * The project can also be saved to a JSON file and restored from it.
 */
package com.ixrora.video360editor;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ixrora.video360editor.common.ProgressListener;
import com.ixrora.video360editor.common.TimeCallback;
import com.ixrora.video360editor.data.AudioTypes;
import com.ixrora.video360editor.data.MediaFiles;
import com.ixrora.video360editor.media.VideoClip;
import com.ixrora.video360editor.media.audio.AudioFormat;
import com.ixrora.video360editor.media.audio.AudioItem;
import com.ixrora.video360editor.media.ffmpeg2.AudioConverter;
import com.ixrora.video360editor.media.ffmpeg2.AudioLooper;
import com.ixrora.video360editor.media.ffmpeg2.VideoAudioMixer;
import com.ixrora.video360editor.media.ffmpeg2.VideoAudioReplacer;
import com.ixrora.video360editor.media.ffmpeg2.VideoConcatDemuxer;
import com.ixrora.video360editor.media.ffmpeg2.VideoTrimmer;
import com.ixrora.video360editor.media.metadata.VideoMetadata;
import com.ixrora.video360editor.util.AppUtils;
import com.ixrora.video360editor.util.FileUtils;
import com.ixrora.video360editor.util.MediaMetadataUtils;
import com.ixrora.video360editor.util.MediaUtils;
import com.ixrora.video360editor.util.ShareUtils;
import com.ixrora.video360editor.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pipeline state lives in instance fields rather than in the callbacks: the step list, the step
 * index and the intermediate file paths. One run must therefore complete before start is called
 * again on the same instance.
 */
public class VideoProject {
    private Context context;
    private List<VideoClip> videos;
    /**
     * Output file of the concat step. It stays empty when only one clip is used, and
     * getWorkingPath then falls back to the first clip's file.
     */
    private String workPath;
    /**
     * Output file of the audio replacement step. getResultPath uses it when the jingle step has
     * not yet set resultPath.
     */
    private String stagePath;
    /**
     * Output file of the jingle concat step. It is the first choice in getResultPath, so after
     * that step it is what finish moves to outputPath.
     */
    private String resultPath;
    /**
     * Set after trimming when exactly one clip remains, so the trimmed file can serve as the
     * result without a concat step.
     */
    private String singlePath;
    /**
     * Final unique location of the exported video. finish fills it, and shareFile reads it.
     */
    private String outputPath;
    private VideoClip finalVideo;
    private TimeCallback listener;
    /**
     * Clip that removeSelected acts on; removeSelected sets it back to null.
     */
    private VideoClip selectedVideo;
    private AudioItem audioItem;
    /**
     * Position in steps of the step now running. It is -1 before the first nextStep call.
     */
    private int stepIndex;
    private List<EditStep> steps;
    /**
     * Output of the mix step. pickInputPath prefers it over every other audio source, so the
     * replace step uses the mixed file.
     */
    private String overridePath;
    /**
     * Holds the loop step's output path, set in loopAudio. pickInputPath uses it when no mix
     * output exists.
     */
    private String trimPath;
    /**
     * When true, concatJingle adds no jingle clip after the result.
     */
    private boolean skipDefaultAudio;
    /**
     * Volume level: 2 is the default and means no mix is needed; 0 maps to a 0.3 factor in
     * volumeFactor.
     */
    private int audioVolume = 2;
    private boolean autoTrim = false;

    public VideoProject(Context context) {
        skipDefaultAudio = false;
        this.context = context;
        videos = new ArrayList<>();
    }

    /**
     * Returns an empty message when at least one clip is present.
     */
    public String getValidationError() {
        if (videos.isEmpty()) {
            return "You must select one video at least";
        }
        return "";
    }

    /**
     * Turning auto trim on applies it to every clip. Turning it off resets only clips marked as
     * auto-trimmed, so manual trims survive. Clips added later get auto trim through insertAt.
     */
    public void setAutoTrim(boolean value) {
        autoTrim = value;
        if (videos != null && videos.size() > 0) {
            for (VideoClip clip : videos) {
                if (autoTrim) {
                    clip.applyAutoTrim();
                } else if (clip.isAutoTrimmed()) {
                    clip.resetTrim();
                }
            }
        }
    }

    public boolean isAutoTrim() {
        return autoTrim;
    }

    public void setAudioVolume(int volume) {
        audioVolume = volume;
    }

    public int getAudioVolume() {
        return audioVolume;
    }

    public VideoClip getFinalVideo() {
        return finalVideo;
    }

    /**
     * Progress and completion arrive through the listener from setListener. That listener should
     * be set before start, because reportProgress(0) is sent right away.
     */
    public void start() {
        runPipeline();
    }

    public void setListener(TimeCallback listener) {
        this.listener = listener;
    }

    public void share(Activity activity) {
        shareFile(activity);
    }

    public void reset() {
        clearProject();
    }

    /**
     * Intermediate paths and the exported output are cleared before the clip list and the audio,
     * leaving an empty project.
     */
    private void clearProject() {
        cleanup();
        clearOutput();
        videos.clear();
        audioItem = null;
    }

    private void clearPaths() {
        // Empty strings mark a path as unset; getResultPath and pickInputPath test for emptiness,
        // not null.
        resultPath = singlePath = workPath = stagePath = trimPath = overridePath = "";
    }

    private void clearOutput() {
        outputPath = "";
        finalVideo = null;
    }

    public List<VideoClip> getVideos() {
        return videos;
    }

    private boolean hasPath(VideoClip video) {
        return video.getFilePath() != null && !video.getFilePath().isEmpty();
    }

    /*Makes sure the video has a known duration, reading it from the file if needed*/
    private boolean ensureDuration(VideoClip video) {
        // Durations are kept in milliseconds: a file reported as 12.5 s is stored as 12500. A clip
        // that already has a positive duration skips the file read.
        if (hasPath(video)) {
            if (video.getDuration() > 0) {
                return true;
            }
            float seconds = MediaUtils.getDurationSeconds(context, video.getFilePath());
            if (seconds > 0.0F) {
                video.setDuration((int) (1000.0F * seconds));
                return true;
            }
            // A toast appears only when a path exists but no duration can be read; a clip with no
            // path is only logged.
            AppUtils.showToast("A video file has no duration", true);
        } else {
            Log.e("ProjectV360", "video is not valid");
        }
        return false;
    }

    /**
     * Clips go through appendAll, so clips without a path or a readable duration are dropped and
     * auto trim is applied to the kept ones.
     */
    public void setVideos(List<VideoClip> videos) {
        //clear old if any
        this.videos.clear();
        appendAll(videos);
    }

    /*returns int array containing position and length*/
    public int[] removeSelected() {
        // If selectedVideo is null or not in the list, indexOf gives -1 and remove changes
        // nothing, so the result is {-1, 1}.
        int index = videos.indexOf(selectedVideo);
        videos.remove(selectedVideo);
        selectedVideo = null;
        return new int[]{index, 1};
    }

    /*returns new item inserted position and affected count*/
    public int[] insertAfter(VideoClip newVideo, VideoClip afterThis) {
        // If afterThis is not in the list, indexOf gives -1, so index becomes 0 and the new clip
        // goes to the front.
        int index = videos.indexOf(afterThis);
        return insertAt(newVideo, index + 1);
    }

    /*returns new item inserted position and affected count*/
    private int[] insertAt(VideoClip video, int index) {
        // A clip without a path or a readable duration is rejected with null and the list is left
        // unchanged.
        if (hasPath(video) && ensureDuration(video)) {
            if (autoTrim) {
                video.applyAutoTrim();
            }
            if (index != -1) {
                videos.add(index, video);
            } else {
                videos.add(video);
            }
            // For an append (index -1) the reported position is the last index after adding:
            // appending to a list of 3 returns {3, 1}.
            return new int[]{index == -1 ? videos.size() - 1 : index, 1};
        }
        return null;
    }

    private int[] append(VideoClip video) {
        return insertAt(video, -1);
    }

    /*returns initial position and inserted count on success, null on failure*/
    public int[] appendAll(List<VideoClip> videoList) {
        int count = 0;
        // Start is taken before the loop, and accepted clips are appended one after another from
        // there. Adding 3 clips to a list of 2, with one rejected, returns {2, 2}. An empty input
        // list, or one where every clip is rejected, returns null.
        int start = videos.size();
        for (VideoClip clip : videoList) {
            if (append(clip) != null) {
                count++;
            }
        }
        return count > 0 ? new int[]{start, count} : null;
    }

    public boolean isEmpty() {
        return videos == null || videos.size() == 0;
    }

    public AudioItem getAudio() {
        return audioItem;
    }

    public void setAudio(AudioItem item) {
        audioItem = item;
    }

    public void clearAudio() {
        audioItem = null;
    }

    private void exportVideos(ProgressListener listener) {
        workPath = MediaFiles.getConcatVideoPath(context);
        // The removal flag passed to the concat is true when no background audio item is set and
        // false when one is.
        boolean removeAudio = !hasAudio();
        VideoConcatDemuxer.concat(context, videos, workPath, removeAudio, listener);
    }

    /*Specifies the steps taken to process a project.
     * Each step corresponds to a media manipulation operation*/
    private enum EditStep {
        TRIM_VIDEOS,
        CONCAT_VIDEOS,
        CONVERT_AUDIO,
        LOOP_AUDIO,
        MIX_SOUND_AUDIO,
        REPLACE_VIDEO_AUDIO,
        CONCAT_JINGLE,
    }

    private void runPipeline() {
        if (!FileUtils.isExternalStorageMounted()) {
            AppUtils.logAndThrow("External storage is not writable");
        } else {
            // We skip the default audio if the project is only made of
            // sample videos, in any order
            skipDefaultAudio = false;
            // Default audio is skipped only when there are no more clips than sample URLs and
            // every clip path is a sample path. With an empty clip list the loop never runs, so
            // the flag stays true.
            if (this.videos.size() <= MediaFiles.sampleUrls.length) {
                skipDefaultAudio = true;
                for (VideoClip v : this.videos) {
                    if (!MediaFiles.isSamplePath(v.getFilePath())) {
                        skipDefaultAudio = false;
                        break;
                    }
                }
            }

            // Paths from an earlier run are cleared first; otherwise getResultPath or
            // pickInputPath could pick up stale files.
            clearPaths();
            reportProgress(0);
            checkStorage();
            // Must run before buildProcessingPipeline, because needsMix reads each clip's audio
            // track info.
            checkVideoAudio();
            buildProcessingPipeline();
            nextStep();
        }
    }

    private void checkVideoAudio() {
        for (VideoClip video : videos) {
            if (video.getAudio() == null) {
                video.setAudio(VideoMetadata.readAudioTrackInfo(video.getFilePath()));
            }
        }
    }

    /*Creates the list of operations needed to process this project.
     * Each step has the same weight*/
    private void buildProcessingPipeline() {
        // Starts at -1 so the first nextStep call lands on index 0.
        stepIndex = -1;
        steps = new ArrayList<>();
        // Steps are added in fixed order. For example, two untrimmed clips with a supported
        // background track shorter than the videos, at volume 2, give CONCAT, LOOP, REPLACE and
        // JINGLE, each weighted 0.25.
        if (needsTrim()) {
            steps.add(EditStep.TRIM_VIDEOS);
        }
        if (needsConcat()) {
            steps.add(EditStep.CONCAT_VIDEOS);
        }
        if (needsConvertAudio()) {
            steps.add(EditStep.CONVERT_AUDIO);
        }
        if (needsLoop()) {
            steps.add(EditStep.LOOP_AUDIO);
        }
        if (needsMix()) {
            steps.add(EditStep.MIX_SOUND_AUDIO);
        }
        if (needsReplace()) {
            steps.add(EditStep.REPLACE_VIDEO_AUDIO);
        }

        // The jingle step is always added, so steps is never empty, stepWeight never divides by
        // zero and every run sets resultPath.
        steps.add(EditStep.CONCAT_JINGLE);
    }

    private void nextStep() {
        stepIndex++;
        // Each step's onFinish calls this method, so reaching steps.size() triggers finish. A step
        // whose listener never finishes stalls the run.
        if (stepIndex == steps.size()) {
            finish();
        } else {
            EditStep step = steps.get(stepIndex);
            switch (step) {
                case TRIM_VIDEOS:
                    startTrim();
                    break;
                case CONCAT_VIDEOS:
                    startConcat();
                    break;
                case CONVERT_AUDIO:
                    startConvert();
                    break;
                case LOOP_AUDIO:
                    startLoop();
                    break;
                case MIX_SOUND_AUDIO:
                    startMix();
                    break;
                case REPLACE_VIDEO_AUDIO:
                    startReplace();
                    break;
                case CONCAT_JINGLE:
                    startJingle();
                    break;
            }
        }
    }

    /*Check if the audio clip needs to have a format conversion.
     *Returns false if there is no audio clip or if the input file is
     * already supported*/
    private boolean needsConvertAudio() {
        boolean result = false;
        if (hasAudio()) {
            if (hasAudio()) {
                // Metadata is read when no MIME type is known, so isSupportedAudio has a type to
                // check. Any run that mixes also forces a conversion, whatever the format.
                if (StringUtils.isEmpty(audioItem.getMimeType())) {
                    MediaMetadataUtils.readAudioMetadata(audioItem);
                }
                if (needsMix() || !AudioTypes.isSupportedAudio(audioItem)) {
                    result = true;
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    private boolean needsLoop() {
        // The trimmed total of the clips is compared with the audio length in milliseconds; equal
        // lengths need no loop.
        return hasAudio() && totalDuration() > audioItem.getDuration();
    }

    private boolean needsMix() {
        boolean hasAudio = false;
        for (VideoClip video : videos) {
            AudioFormat audio = video.getAudio();
            if (audio != null && audio.hasAudio()) {
                hasAudio = true;
                break;
            }
        }

        // True only when at least one clip has an audio track, a background item is set and the
        // volume differs from 2.
        boolean volumeChanged = hasAudio() && audioVolume != 2;

        if (!hasAudio || !volumeChanged) {
            return false;
        }
        return true;
    }

    private int loopCount() {
        int result = 0;
        // Audio of 30000 ms against videos of 70000: the first pass makes result 1 and start
        // 60000, then the loop adds once more to reach 90000, giving 2. Against 50000 it gives 1;
        // against 30000 or less it gives 0.
        if (hasAudio()) {
            int totalTime = totalDuration();
            int start = audioItem.getDuration();
            if (totalTime > start) {
                result++;
                start *= 2;
                while (start < totalTime) {
                    start += audioItem.getDuration();
                    result++;
                }
            }
        }
        return result;
    }

    private int totalDuration() {
        int result = 0;
        for (VideoClip video : videos) {
            // Uses each clip's trimmed length, so trims and auto trims shorten the total that
            // drives looping and conversion.
            result += video.getTrimmedDuration();
        }
        return result;
    }

    private boolean needsReplace() {
        // A background audio item always replaces the video's track.
        return hasAudio();
    }

    private boolean needsConcat() {
        return videos.size() > 1;
    }

    private boolean needsTrim() {
        for (VideoClip video : videos) {
            if (video.isTrimmed()) {
                return true;
            }
        }
        return false;
    }

    private void startTrim() {
        trimVideos();
    }

    private void trimVideos() {
        // The step's own progress is scaled into its slice of the overall bar; see progressBefore
        // and stepWeight.
        final float start = progressBefore(EditStep.TRIM_VIDEOS);
        final float delta = stepWeight();

        // originalList keeps the clip order, with placeholders where trimmed clips will go; copy
        // holds only the clips to trim.
        final List<VideoClip> originalList = new ArrayList<>();
        final List<VideoClip> copy = new ArrayList<>();

        for (VideoClip video : videos) {
            if (video.isTrimmed()) {
                copy.add(video);
                // The placeholder is recognised later only by this path string.
                originalList.add(new VideoClip("to_replace"));
            } else {
                originalList.add(video);
            }
        }

        final List<VideoClip> trimmed = new ArrayList<>();

        // The trimmer's onFinish callback serves as the completion signal here and in every other
        // step. Each step advances the pipeline only from that callback.
        VideoTrimmer.trimAll(context, copy, trimmed, new ProgressListener() {
            @Override
            public void onFinish() {
                //replace the placeholders with the trimmed videos
                int index = 0;
                for (int i = 0; i < originalList.size(); i++) {
                    VideoClip video = originalList.get(i);
                    // Placeholders are filled in order from trimmed, which relies on the trimmer
                    // returning results in the order of copy. With A trimmed, B untouched and C
                    // trimmed: originalList [ph, B, ph], trimmed [A', C'], result [A', B, C'].
                    if (video.getFilePath().equals("to_replace")) {
                        originalList.set(i, trimmed.get(index));
                        index++;
                    }
                }
                // The field is replaced by a new list, so a list obtained earlier from getVideos
                // no longer reflects the pipeline's clips.
                videos = originalList;
                if (videos.size() == 1) {
                    // With one clip and no concat, this lets getResultPath find the trimmed file.
                    singlePath = videos.get(0).getFilePath();
                }
                nextStep();
            }

            @Override
            public void onProgress(double percent) {
                // With 4 steps and this step third, start is 0.5 and delta 0.25, so a step report
                // of 0.4 becomes 0.6 overall.
                reportProgress(start + delta * percent);
            }
        });
    }

    private void startConcat() {
        final float start = progressBefore(EditStep.CONCAT_VIDEOS);
        final float delta = stepWeight();
        // The concat output goes to workPath, which the mix and replace steps read through
        // getWorkingPath.
        exportVideos(new ProgressListener() {
            @Override
            public void onFinish() {
                nextStep();
            }

            @Override
            public void onProgress(double percent) {
                reportProgress(start + delta * percent);
            }
        });
    }

    private void startConvert() {
        final float start = progressBefore(EditStep.CONVERT_AUDIO);
        final float delta = stepWeight();
        // The converted file is written to getAudioConvertedPath, which pickInputPath uses only
        // when that file exists.
        convertAudio(new ProgressListener() {
            @Override
            public void onFinish() {
                nextStep();
            }

            @Override
            public void onProgress(double percent) {
                reportProgress(start + delta * percent);
            }
        });
    }

    private void startLoop() {
        final float start = progressBefore(EditStep.LOOP_AUDIO);
        final float delta = stepWeight();
        loopAudio(new ProgressListener() {
            @Override
            public void onFinish() {
                nextStep();
            }

            @Override
            public void onProgress(double percent) {
                reportProgress(start + delta * percent);
            }
        });
    }

    private void startMix() {
        final float start = progressBefore(EditStep.MIX_SOUND_AUDIO);
        final float delta = stepWeight();
        mixSound(new ProgressListener() {
            @Override
            public void onFinish() {
                nextStep();
            }

            @Override
            public void onProgress(double percent) {
                reportProgress(start + delta * percent);
            }
        });
    }

    private void startReplace() {
        final float start = progressBefore(EditStep.REPLACE_VIDEO_AUDIO);
        final float delta = stepWeight();
        replaceAudio(new ProgressListener() {
            @Override
            public void onFinish() {
                nextStep();
            }

            @Override
            public void onProgress(double percent) {
                reportProgress(start + delta * percent);
            }
        });
    }

    private void startJingle() {
        final float start = progressBefore(EditStep.CONCAT_JINGLE);
        final float delta = stepWeight();
        concatJingle(new ProgressListener() {
            @Override
            public void onFinish() {
                nextStep();
            }

            @Override
            public void onProgress(double percent) {
                reportProgress(start + delta * percent);
            }
        });
    }

    /**
     * Sums one weight for each step before op. With 4 steps, op in third place gives 0.5. If op is
     * absent the sum covers every step and gives 1.
     */
    private float progressBefore(EditStep op) {
        float progress = 0;
        for (int i = 0; i < steps.size(); i++) {
            EditStep editStep = steps.get(i);
            if (editStep == op) {
                break;
            } else {
                progress += stepWeight();
            }
        }
        return progress;
    }

    private float stepWeight() {
        return 1f / steps.size();
    }

    private void finish() {
        // prepareOutputName must run before cleanup, because it reads getResultPath while the
        // intermediate paths are still set. createFinalVideo needs the outputPath it fills.
        reportProgress(1);
        prepareOutputName();
        createFinalVideo();
        cleanup();
        MediaUtils.saveMetadata(finalVideo.getFilePath());
        saveToGallery();
        MediaFiles.deleteProjectFile(context);
        if (listener != null) {
            // The callback is posted to the main thread, so listeners may touch UI directly.
            AppUtils.runOnMainThread(context, new Runnable() {
                @Override
                public void run() {
                    listener.onFinished();
                }
            });
        }
    }

    /*Create the final video object pointing into the exported file*/
    private void createFinalVideo() {
        // A missing output file or a non-positive duration is passed to AppUtils.logAndThrow
        // instead of producing a final clip.
        if (FileUtils.fileExists(outputPath)) {
            finalVideo = new VideoClip(outputPath);
            int duration = (int) (MediaUtils.getDurationSeconds(context, outputPath) * 1000);
            if (duration <= 0) {
                AppUtils.logAndThrow("Invalid video duration");
            }
            finalVideo.setDuration(duration);
        } else {
            AppUtils.logAndThrow("File does not exist");
        }
    }

    private void checkStorage() {
        if (!FileUtils.isExternalStorageMounted()) {
            AppUtils.logAndThrow("External storage not writable");
        }
        // The app's output directory is created once storage is confirmed mounted.
        MediaFiles.createV360Dir();
    }

    public void cleanup() {
        ApplicationV360.initVideoCache();
        clearPaths();
    }

    private void prepareOutputName() {
        outputPath = MediaFiles.getUniqueVideoPath();
        // The result file is moved, not copied, so the intermediate path no longer holds it.
        FileUtils.moveFile(getResultPath(), outputPath);
    }

    private void saveToGallery() {
        if (!FileUtils.isExternalStorageMounted()) {
            AppUtils.showShortToast("External storage is not writable");
        } else {
            MediaUtils.insertVideoClip(finalVideo, context, "v360video", "v360");
        }
    }

    private void shareFile(Activity activity) {
        if (!FileUtils.isExternalStorageReadable()) {
            AppUtils.showShortToast("External storage is not readable");
        } else {
            // Works only after a finished run has set outputPath; the empty path left by reset
            // fails the existence check.
            if (FileUtils.fileExists(outputPath)) {
                ShareUtils.shareVideo("V360", outputPath, activity);
                AppUtils.showShortToast("Sharing video, please wait");
            } else {
                AppUtils.logAndThrow("File does not exist");
            }
        }
    }

	/*Convert the audio clip to the format expected by the MP4 container,
	 * using the total duration of the videos. */

    private void convertAudio(final ProgressListener listener) {
        String input = audioItem.getFilePath();
        String output = MediaFiles.getAudioConvertedPath(context);
        // The converter gets the total trimmed length in milliseconds and the volume factor, so a
        // volume change is applied here, before any mix.
        int duration = totalDuration();
        float volume = volumeFactor();
        new AudioConverter().convert(context, input, output, volume, duration, listener);
    }

    private String pickInputPath() {
        // Priority: mixed output, then loop output, then the converted file if it exists on disk,
        // else the original audio file.
        String tempInput = MediaFiles.getAudioConvertedPath(context);

        if (overridePath != null && !overridePath.isEmpty()) {
            tempInput = overridePath;
        } else if (StringUtils.isNotEmpty(trimPath)) {
            tempInput = trimPath;
        } else {
            File f = new File(tempInput);
            if (!f.exists()) {
                tempInput = audioItem.getFilePath();
            }
        }
        return tempInput;
    }

    /*Loop the audio input to fit the total length of the videos.
     * This functionality is provided by AudioLooper.*/
    private void loopAudio(final ProgressListener listener) {
        //we loop the derivate
        int times = loopCount();
        //if we already converted the original
        String tempInput = pickInputPath();
        // The loop output keeps the input's extension. Writing it to trimPath makes it the input
        // of the mix and replace steps through pickInputPath.
        String ext = FileUtils.getFileExtension(tempInput);
        trimPath = MediaFiles.getAudioLoopPathPrefix(context) + ext;

        AudioLooper.startLoop(context, tempInput, audioItem.getDuration(), trimPath, times, listener);
    }

    /*Returns the volume factor for the selected audio volume level*/
    private float volumeFactor() {
        // Only level 0 lowers the volume: level 0 gives 0.3, and every other level gives 1.0
        // unchanged.
        return audioVolume == 0 ? .3f : 1f;
    }

    /*mixes the videos original audio track and the audio that as been
     * selected as background*/
    private void mixSound(final ProgressListener listener) {
        // The video comes from the concat output or the first clip. The mix result lands in
        // overridePath, which the replace step then takes as its audio. The factor is 1 here
        // because any volume change was already applied during conversion.
        String tempInput = getWorkingPath();
        String audioInput = pickInputPath();
        overridePath = MediaFiles.getAudioMixedPath(context);
        new VideoAudioMixer().mix(context, tempInput, audioInput, 1f, overridePath, listener);
    }

	/*Replace the video´s audio track with the selected audio track,
	 * using VideoAudioReplacer. */

    private void replaceAudio(final ProgressListener listener) {
        String tempVideo = getWorkingPath();
        String tempAudio = pickInputPath();
        // Writing stagePath makes the replaced video the result when no jingle output exists yet.
        stagePath = MediaFiles.getMergeVideoPath(context);
        VideoAudioReplacer.replaceAudio(context, tempVideo, tempAudio, stagePath, listener);
    }

    private String getWorkingPath() {
        String tempVideo = workPath;
        // Falls back to the first clip when no concat ran. After trimming that clip is the trimmed
        // copy, because trimVideos replaced the list.
        if (tempVideo == null || (tempVideo.isEmpty() && !videos.isEmpty())) {
            tempVideo = videos.get(0).getFilePath();
        }
        return tempVideo;
    }

    private String getResultPath() {
        // Priority: jingle output, replaced video, concat output, single trimmed clip, first clip.
        // A run that only concatenated and replaced audio, before the jingle, yields stagePath.
        String result = resultPath;
        if (result == null || result.isEmpty()) {
            result = stagePath;
        }
        //else
        if (result == null || result.isEmpty()) {
            result = workPath;
        }
        //else
        if (result == null || result.isEmpty()) {
            result = singlePath;
        }
        //else
        if ((result == null || result.isEmpty()) && videos != null && !videos.isEmpty()) {
            result = videos.get(0).getFilePath();
        }
        //we should have something
        if (result == null || result.isEmpty()) {
            result = "";
        }
        return result;
    }

    private boolean hasAudio() {
        return audioItem != null && !audioItem.getFilePath().isEmpty();
    }

    private void reportProgress(double progress) {
        // Progress is dropped when no listener is set.
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    public VideoClip getSelectedVideo() {
        return selectedVideo;
    }

    public void setSelectedVideo(VideoClip selectedVideo) {
        if (selectedVideo == null) {
			Log.d("testnull", "setSelectedVideo video null");
        } else {
			Log.d("testnull", "setSelectedVideo video NOT null");
        }
        this.selectedVideo = selectedVideo;
    }

    //Adds a jingle at the end of the final video
    private void concatJingle(final ProgressListener listener) {

        // This local list shadows the field and holds only the current result and an optional
        // jingle.
        List<VideoClip> videos = new ArrayList<>();
        String path = getResultPath();
        VideoClip video = new VideoClip(path);
        // The result's audio format is read so a jingle with a matching format can be chosen.
        AudioFormat audio = VideoMetadata.readAudioTrackInfo(video.getFilePath());
        video.setAudio(audio);
        videos.add(video);

        if (!skipDefaultAudio) {
            //find jingle
            String jingle = MediaFiles.findMatchingJingle(audio);
            // No matching jingle falls back to the default one.
            if (jingle.isEmpty()) {
                jingle = MediaFiles.getDefaultJinglePath();
            }
            videos.add(new VideoClip(jingle));
        }

        // Setting resultPath makes this concat the top choice in getResultPath, and finish moves
        // it to the final path.
        resultPath = MediaFiles.getJinglePath(context);
        VideoConcatDemuxer.concat(context, videos, resultPath, true, listener);
    }
	
    /*SAVE AND RECOVER*/

    //Store each videos, audio and the ProjectV360 parameters as JSON
    public void save() {
        JSONObject json = new JSONObject();

        //videos to json
        JSONArray vids = new JSONArray();
        JSONObject audio = new JSONObject();
        for (VideoClip item : videos) {
            if (item != null) {
                vids.put(item.toJson());
            }
        }
        // Nothing is written when no clip is present, and an existing project file is then left in
        // place.
        if (vids.length() >= 1) {
            if (audioItem != null) {
                // With no background audio an empty JSON object is stored under "audio".
                audio = audioItem.toJson();
            }
            try {
                json.put("videos", vids);
                json.put("audio", audio);
                json.put("autoTrimActive", autoTrim);
                json.put("audioVolume", audioVolume);

            } catch (JSONException e) {
                AppUtils.logAndThrow("Impossible to save project to JSON file : " + e.getMessage());
            }
            // The old file is removed before the new JSON is written to the same path.
            deleteProjectFile();
            String path = MediaFiles.getProjectJsonPath(context);
            FileUtils.writeTextFile(json.toString(), path);
        }
    }

    public void deleteProjectFile() {
        FileUtils.deleteFile(MediaFiles.getProjectJsonPath(context));
    }

    public static VideoProject load(Context context) {
        return loadFrom(context, MediaFiles.getProjectJsonPath(context));
    }

    public static VideoProject loadFrom(Context context, String path) {
        // A fresh project is filled from the file, so auto trim and volume start at their defaults
        // until the JSON overrides them.
        VideoProject project = new VideoProject(context);
        project.recoverFrom(path);
        return project;
    }

    public void restoreProject() {
        recoverFrom(MediaFiles.getProjectJsonPath(context));
    }

    //We retrieve the object from the JSON generated at previous session
    public void recoverFrom(String path) {
        Log.d("ProjectV360", "Starting project recovery");
        List<VideoClip> clips = new ArrayList<>();
        JSONObject json;
        String jsonString = "";
        try {
            jsonString = FileUtils.readFileText(path);
        } catch (Exception e) {
            AppUtils.logAndThrow("Could not retrieve project infos");
        }
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            json = null;
            AppUtils.logAndThrow("Could not create project from file");
        }

        JSONArray vids;
        try {
            vids = json.getJSONArray("videos");
            for (int i = 0; i < vids.length(); i++) {
                JSONObject obj = (JSONObject) vids.get(i);
                VideoClip added = new VideoClip(obj);
                File videoFile = new File(added.getFilePath());
                // Clips whose files no longer exist are dropped without notice.
                if (videoFile.exists()) {
                    clips.add(added);
                }
            }
            // setVideos replaces the current list and drops clips lacking a path or a readable
            // duration.
            setVideos(clips);
        } catch (JSONException e) {
            Log.w("ProjectV360", "No videos could be recovered");
            this.videos.clear();
        }
        try {
            JSONObject obj = json.getJSONObject("audio");
            AudioItem item = new AudioItem(obj);
            // Audio is restored only if its path is non-empty, its duration is positive and the
            // file exists and is readable; otherwise the current audio stays. A missing key clears
            // it.
            if (StringUtils.isNotEmpty(item.getFilePath()) && item.getDuration() > 0) {
                File audioFile = new File(item.getFilePath());
                if (audioFile.exists() && audioFile.canRead()) {
                    setAudio(item);
                }
            }
        } catch (JSONException e) {
            Log.w("ProjectV360", "No audio could be recovered");
            setAudio(null);
        }
        try {
            // Restored after the clips so setAutoTrim applies to them; a missing key keeps the
            // current setting.
            setAutoTrim(json.getBoolean("autoTrimActive"));
        } catch (JSONException e) {
            Log.w("ProjectV360", "Auto trim state was unrecoverable");
        }
        try {
            setAudioVolume(json.getInt("audioVolume"));
        } catch (JSONException e) {
            Log.w("ProjectV360", "Volume state was unrecoverable");
        }
        Log.d("ProjectV360", "project recovery done");
    }

    public void sortNewestFirst() {
        // Missing creation dates are filled first, because the comparator calls compareTo on each
        // clip's date.
        fillDates();
        Collections.sort(videos, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareNewestFirst((VideoClip) o1, (VideoClip) o2);
            }

            public int compareNewestFirst(VideoClip item, VideoClip item2) {
                Date d1 = item.getCreationDate();
                Date d2 = item2.getCreationDate();
                // Comparing the second date against the first reverses the natural order, so later
                // dates come first.
                return d2.compareTo(d1);
            }
        });
    }

    public void sortOldestFirst() {
        fillDates();
        Collections.sort(videos, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareOldestFirst((VideoClip) o1, (VideoClip) o2);
            }

            public int compareOldestFirst(VideoClip item, VideoClip item2) {
                Date d1 = item.getCreationDate();
                Date d2 = item2.getCreationDate();
                // Natural Date order puts the earliest clip first.
                return d1.compareTo(d2);
            }
        });
    }

    private void fillDates() {
        for (VideoClip video : videos) {
            if (video.getCreationDate() == null) {
                video.setCreationDate(MediaUtils.getCreationDate(context, video.getFilePath()));
            }
        }
    }

	/*Checks if a saved ProjectV360 exists as well as at least one video or audio item.*/

    public static boolean hasSavedProject(Context context) {
        boolean hasAudioOrVideo = false;
        String path = MediaFiles.getProjectJsonPath(context);
        // True only when the file exists, parses, and holds at least one clip with an existing
        // file or an audio item that passes parseAudio.
        if (FileUtils.fileExists(path)) {
            JSONObject json = readProjectJson(context);
            if (json != null) {
                List<VideoClip> vids = parseVideos(json);
                boolean hasVideos = vids != null && !vids.isEmpty();
                boolean hasAudio = parseAudio(json) != null;
                hasAudioOrVideo = hasVideos || hasAudio;
            }
        }
        return hasAudioOrVideo;
    }

    private static JSONObject readProjectJson(Context context) {
        JSONObject json;
        String path = MediaFiles.getProjectJsonPath(context);
        String jsonString = "";
        try {
            jsonString = FileUtils.readFileText(path);
        } catch (Exception e) {
            AppUtils.logAndThrow("Could not retrieve project infos");
        }
        // A parse failure here yields null with a warning, so hasSavedProject answers false
        // instead of failing.
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            json = null;
            Log.w("ProjectV360", "Could not create project from file : " + e.getMessage());
        }
        return json;
    }

    private static List<VideoClip> parseVideos(JSONObject json) {
        List<VideoClip> videos = new ArrayList<>();

        JSONArray vids;
        try {
            // A missing "videos" key yields an empty list; clips whose files are gone are skipped.
            vids = json.getJSONArray("videos");
            for (int i = 0; i < vids.length(); i++) {
                JSONObject obj = (JSONObject) vids.get(i);
                VideoClip added = new VideoClip(obj);
                if (new File(added.getFilePath()).exists()) {
                    videos.add(added);
                }
            }
        } catch (JSONException e) {
            Log.w("ProjectV360", "No videos can be recovered");
        }
        return videos;
    }

    private static AudioItem parseAudio(JSONObject json) {
        boolean isValid = true;
        AudioItem audioItem = null;
        JSONObject obj;
        try {
            obj = json.getJSONObject("audio");
            audioItem = new AudioItem(obj);
            // Returns null for a missing "audio" key, an empty path, a file that no longer exists
            // or a duration below 1.
            if (audioItem.getFilePath() != null && !audioItem.getFilePath().isEmpty()) {
                if (!new File(audioItem.getFilePath()).exists()) {
                    isValid = false;
                }
            } else {
                isValid = false;
            }
            if (audioItem.getDuration() < 1) {
                isValid = false;
            }
        } catch (JSONException e) {
            Log.w("ProjectV360", "No audio could be recovered");
        }
        if (!isValid) {
            return null;
        }
        return audioItem;
    }
}
