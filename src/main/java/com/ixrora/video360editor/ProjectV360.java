/*
 * Holds an editing project of 360 video clips plus an optional user audio track, and renders it
 * into one saved video through a chain of asynchronous media operations. saveInternal builds an
 * ordered list of the operations this project needs, always ending with a jingle concat. Each
 * operation's completion handler calls doNextSavingOperation, which advances a shared index until
 * onSaved moves the result to its final path, injects 360 metadata and adds it to the gallery.
 * Intermediate outputs live in path fields that later steps read back, so they are reset before
 * every save. Progress is split evenly across the operations and reported to the save handler. The
 * project can also be written to and restored from a JSON file, and its clips can be sorted by
 * date taken.
 */
package com.ixrora.video360editor;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ixrora.video360editor.common.CompletionHandlerProgress;
import com.ixrora.video360editor.common.ProjectSaveHandler;
import com.ixrora.video360editor.config.ConfigAudio;
import com.ixrora.video360editor.config.ConfigFile;
import com.ixrora.video360editor.media.Media;
import com.ixrora.video360editor.media.audio.Audio;
import com.ixrora.video360editor.media.audio.AudioTrackInfos;
import com.ixrora.video360editor.media.metadata.MetadataRetriever;
import com.ixrora.video360editor.media.operations.AudioConverter;
import com.ixrora.video360editor.media.operations.AudioLooper;
import com.ixrora.video360editor.media.operations.VideoAudioMixer;
import com.ixrora.video360editor.media.operations.VideoAudioReplacer;
import com.ixrora.video360editor.media.operations.VideoConcatDemuxer;
import com.ixrora.video360editor.media.operations.VideoTrimmer;
import com.ixrora.video360editor.utils.UtilsAndroid;
import com.ixrora.video360editor.utils.UtilsAudio;
import com.ixrora.video360editor.utils.UtilsFile;
import com.ixrora.video360editor.utils.UtilsMedia;
import com.ixrora.video360editor.utils.UtilsShare;
import com.ixrora.video360editor.utils.UtilsString;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clips are kept in playback order. The add, insert and delete methods return a pair {index,
 * count} that describes which positions of that list changed.
 */
public class ProjectV360 {

    private final static String TAG = "ProjectV360";
    /**
     * Returned by canBeSaved when the project has no clip.
     */
    private static final String AT_LEAST_ONE_VIDEO = "You must select one video at least";
    /**
     * Keys of the project JSON written by saveToFile and read by restoreFromFile and the static
     * recovery helpers; renaming one makes that field unreadable in project files already on disk.
     */
    private static final String JSON_KEY_VIDEOS = "videos";
    private static final String JSON_KEY_AUDIO = "audio";
    private static final String JSON_KEY_ACTIVE_AUTOTRIM = "autoTrimActive";
    private static final String JSON_KEY_VOLUME_STATE = "audioVolume";

    /**
     * Execution order comes from the order in which initSavingOperations adds entries, not from
     * the order declared here; there MIX_SOUND_AUDIO is queued before REPLACE_VIDEO_AUDIO.
     */
    private enum SavingOperation {
        TRIM_VIDEOS,
        CONCAT_VIDEOS,
        CONVERT_AUDIO,
        LOOP_AUDIO,
        MIX_SOUND_AUDIO,
        REPLACE_VIDEO_AUDIO,
        CONCAT_JINGLE
    }

    /**
     * Replaced wholesale by trimVideosInternal with a list holding the trimmed copies, so after a
     * save it may point at trimmed files rather than the user's originals.
     */
    private List<Media> videos;
    private Audio audio;
    private Context context;
    /**
     * Set by concatVideosInternal; an empty value means no concat ran during this save, which
     * getVideoPathToReplaceAudio and resolveFileToShare use to fall back to a single clip.
     */
    private String concatedVideoPath;
    /**
     * Set only when trimming leaves exactly one clip, so that clip can serve as the result when
     * nothing else is assembled.
     */
    private String trimmedVideoPath;
    /**
     * Output of the mix step; when non-empty it has top priority in getAudioFilePathToProcess, so
     * the replace step uses the mixed track.
     */
    private String audioMixedPath;
    /**
     * Output of the replace step; second choice in resolveFileToShare, after the jingle output.
     */
    private String videoAudioReplacedPath;
    /**
     * Final destination of the rendered video, filled in onSaved and read by shareInternal.
     */
    private String fileToSharePath;
    /**
     * Built by exposeSavedVideoFile from the moved file; it is null until a save completes and
     * again after release.
     */
    private Media savedVideo;
    /**
     * Target of deleteSelectedVideo; it may be null.
     */
    private Media selectedVideo;
    /**
     * Output of the loop step; its extension is copied from the audio it loops.
     */
    private String audioLoopPath;
    // 0 = Vol_Low | 1 = Vol_Hight | 2 = Vol_OFF
    private int volumeState = 2;
    /**
     * Rebuilt on each save; getStartProgress and getProgressRange read it to place each step's
     * progress.
     */
    private List<SavingOperation> savingOperationsNeeded;
    /**
     * Starts at -1 so that the first doNextSavingOperation call moves it to 0.
     */
    private int savingOperationIndex;
    /**
     * May be null; progress and finish notifications are then skipped.
     */
    private ProjectSaveHandler saveHandler;
    /**
     * Output of the last pipeline step and the first choice in resolveFileToShare.
     */
    private String concatedJingleVideoPath;
    /**
     * When true, every clip added or already present gets remove2SecOfTrim applied.
     */
    private boolean autoTrimActive = false;

    public ProjectV360(Context context) {
        this.context = context;
        this.videos = new ArrayList<>();
    }

    /**
     * Returns an empty string when the project can be saved, otherwise the message to show.
     */
    public String canBeSaved() {
        String error = "";
        if (videos.isEmpty()) error = AT_LEAST_ONE_VIDEO;

        // Need to have at least one video.
        return error;
    }

    /**
     * Applies the new state to every current clip. Turning it on trims each clip. Turning it off
     * resets only the clips flagged as auto-trimmed, so clips without the flag keep their trim.
     * Clips added later get the same treatment in addVideo.
     */
    public void setAutoTrim(boolean autoTrim) {
        this.autoTrimActive = autoTrim;
        if (videos != null && videos.size() > 0) {
            for (Media media : videos) {
                if (autoTrimActive) {
                    media.remove2SecOfTrim();
                } else {
                    if (media.isAutoTrimmed()) {
                        media.resetMaxTrim();
                    }
                }
            }
        }
    }

    public boolean isAutoTrimActive() {
        return autoTrimActive;
    }

    public void setVolumeState(int state) {
        volumeState = state;
    }

    public int getVolumeState() {
        return volumeState;
    }

    public Media getSavedVideo() {
        return savedVideo;
    }

    /**
     * Runs asynchronously. Progress and completion arrive through the handler set with
     * setSaveHandler, so set the handler before calling this.
     */
    public void save() {
        saveInternal();
    }

    public void setSaveHandler(ProjectSaveHandler saveHandler) {
        this.saveHandler = saveHandler;
    }

    /**
     * Reads fileToSharePath, which is filled only by a completed save; before that, the file check
     * fails and the error branch runs.
     */
    public void share(Activity activity) {
        shareInternal(activity);
    }

    /**
     * Empties the project: temporary paths, the app cache, the saved video, every clip and the
     * audio.
     */
    public void release() {
        reinit();
    }

    private void reinit() {
        clearCache();
        removeSavedVideo();
        this.videos.clear();
        this.audio = null;
    }

    /**
     * Empty strings, not null, mark a step as not run; every fallback in the path resolvers tests
     * for both null and empty.
     */
    private void resetTmpFiles() {
        concatedJingleVideoPath = "";
        trimmedVideoPath = "";
        concatedVideoPath = "";
        videoAudioReplacedPath = "";
        audioLoopPath = "";
        audioMixedPath = "";
    }

    /**
     * Only forgets the saved result; the file on disk is left in place.
     */
    private void removeSavedVideo() {
        fileToSharePath = "";
        savedVideo = null;
    }

    public List<Media> getVideos() {
        return videos;
    }

    private boolean isVideoValid(Media video) {
        return (video.getFilePath() != null && !video.getFilePath().isEmpty());
    }

    /**
     * Returns true when the clip ends up with a positive duration in milliseconds. A stored
     * positive duration skips the metadata read; otherwise the seconds read from the file are
     * converted, for example 12.5 s becomes 12500 ms. A zero or negative read shows a toast and
     * rejects the clip.
     */
    private boolean updateVideoDuration(Media video) {
        boolean durationValid = false;
        if (isVideoValid(video)) {
            if (video.getDuration() > 0) {
                durationValid = true;
            } else {
                float videoDuration = UtilsMedia.getVideoDurationInSecs(this.context, video.getFilePath());
                if (videoDuration > 0) {
                    video.setDuration((int) (videoDuration * 1000));
                    durationValid = true;
                } else {
                    UtilsAndroid.showToast("A video file has no duration", true);
                }
            }
        } else {
            Log.e(TAG, "video is not valid");
        }
        return durationValid;
    }

    /**
     * Goes through addVideos so each clip is validated, given a duration and auto-trimmed; clips
     * that fail are dropped without error.
     */
    public void setVideos(List<Media> videos) {
        this.videos.clear();
        this.addVideos(videos);
    }

    /**
     * Returns {index, 1}, where index is the clip's position before removal. If the selection is
     * null or not in the list, index is -1 and nothing is removed. The selection is cleared either
     * way.
     */
    public int[] deleteSelectedVideo() {
        int outIndex = this.videos.indexOf(this.selectedVideo);
        this.videos.remove(this.selectedVideo);
        this.selectedVideo = null;
        return new int[]{outIndex, 1};
    }

    /**
     * When after is not in the list, indexOf gives -1 and the clip is inserted at position 0, the
     * front of the list.
     */
    public int[] insertMediaAfter(Media mediaToInsert, Media after) {
        int insertionIndex = this.videos.indexOf(after);
        return addVideo(mediaToInsert, insertionIndex + 1);
    }

    /**
     * A position of -1 appends. Returns {index, 1} for the slot used, for example appending to
     * three clips gives {3, 1}, or null when the path is empty or no duration can be read. The
     * auto-trim is applied before the clip enters the list.
     */
    private int[] addVideo(Media video, int position) {
        int[] addResult;
        if (this.isVideoValid(video) && this.updateVideoDuration(video)) {
            if (autoTrimActive) {
                video.remove2SecOfTrim();
            }
            if (position != -1) {//Insert media
                this.videos.add(position, video);
            } else { //ADD media
                this.videos.add(video);
            }
            addResult = new int[]{position == -1 ? this.videos.size() - 1 : position, 1};
        } else {
            addResult = null;
        }
        return addResult;
    }

    private int[] addVideo(Media video) {
        return addVideo(video, -1);
    }

    /**
     * Returns {startIndex, added}, where startIndex is the size before adding. Failed clips are
     * skipped, so the added ones sit contiguously from startIndex: adding three clips to two, with
     * one invalid, gives {2, 2}. Returns null when none was added.
     */
    public int[] addVideos(List<Media> videos) {
        int startIndex = this.videos.size();
        int succeedVideos = 0;
        for (Media video : videos) {
            int[] addResult = addVideo(video);
            if (addResult != null) {
                succeedVideos++;
            }
        }
        return succeedVideos > 0 ? new int[]{startIndex, succeedVideos} : null;
    }

    public boolean isEmpty() {
        return this.videos == null || this.videos.size() == 0;
    }

    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public void removeAudio() {
        this.audio = null;
    }

    /**
     * The concat-only flag passed to the demuxer is true exactly when no user audio is set.
     */
    private void concatVideosInternal(CompletionHandlerProgress completionHandler) {
        concatedVideoPath = ConfigFile.getConcatVideoPath(context);
        boolean concatOnly = !hasAudio();
        VideoConcatDemuxer.concatVideos(context, videos, concatedVideoPath, concatOnly, completionHandler);
    }

    /**
     * Starts the pipeline and returns before it finishes. The steps run in order: temp paths are
     * cleared so the resolvers cannot pick up a previous run's output; the public output directory
     * is prepared; clip audio infos are loaded; then the operation list is built and its first
     * step started.
     */
    private void saveInternal() {
        if (!UtilsFile.isExternalStorageWritable()) {
            UtilsAndroid.throwException("External storage is not writable");
        } else {
            // reset all previous temp files that may exists from a previous save
            // has some path are reused (due too fixed project videos infos
            // it's important.
            resetTmpFiles();
            // Reports zero first so the handler starts from a known value even when steps report
            // late.
            refreshSavingProgress(0);
            setupUpPublicStorageDirBeforeSave();
            // Must run before initSavingOperations, because needToMixVideoSoundWithAudio decides
            // from these audio infos.
            updateVideoAudioTrackInfos();
            initSavingOperations();
            doNextSavingOperation();
        }
    }

    /**
     * Only clips whose infos are still null are probed.
     */
    private void updateVideoAudioTrackInfos() {
        for (Media video : videos) {
            // this "cache system" speed up saving video by avoiding unecessary audio infos retrieving at each save.
            if (video.getAudioTrackInfos() == null) {
                AudioTrackInfos audioInfos = MetadataRetriever.getVideoAudioTrackInfos(video.getFilePath());
                video.setAudioTrackInfos(audioInfos);
            }
        }
    }

    /**
     * Builds the pipeline for this save. For example, two clips, one needing a trim, a user audio
     * shorter than the project and clips with their own sound at low volume gives TRIM, CONCAT,
     * CONVERT, LOOP, MIX, REPLACE, JINGLE: seven steps of 1/7 progress each. needToConvertAudio is
     * true whenever mixing is, so conversion always precedes the mix.
     */
    private void initSavingOperations() {
        savingOperationIndex = -1;
        savingOperationsNeeded = new ArrayList<SavingOperation>();
        if (needToTrimVideos())
            savingOperationsNeeded.add(SavingOperation.TRIM_VIDEOS);
        if (needToConcatvideos())
            savingOperationsNeeded.add(SavingOperation.CONCAT_VIDEOS);
        if (needToConvertAudio())
            savingOperationsNeeded.add(SavingOperation.CONVERT_AUDIO);
        if (needToLoopAudio())
            savingOperationsNeeded.add(SavingOperation.LOOP_AUDIO);
        if (needToMixVideoSoundWithAudio())
            savingOperationsNeeded.add(SavingOperation.MIX_SOUND_AUDIO);
        if (needToReplaceVideoAudio())
            savingOperationsNeeded.add(SavingOperation.REPLACE_VIDEO_AUDIO);
        // Always appended, so the list is never empty and getProgressRange never divides by zero.
        savingOperationsNeeded.add(SavingOperation.CONCAT_JINGLE);
    }

    /**
     * Called once from saveInternal and then from each step's onFinish. Reaching the end of the
     * list triggers onSaved. A step that never calls onFinish leaves the save waiting at that
     * step.
     */
    private void doNextSavingOperation() {
        savingOperationIndex++;
        if (savingOperationIndex == savingOperationsNeeded.size()) {
            onSaved();
        } else {
            switch (savingOperationsNeeded.get(savingOperationIndex)) {
                case TRIM_VIDEOS:
                    trimVideos();
                    break;
                case CONCAT_VIDEOS:
                    concatVideos();
                    break;
                case CONVERT_AUDIO:
                    convertAudio();
                    break;
                case LOOP_AUDIO:
                    loopAudio();
                    break;
                case REPLACE_VIDEO_AUDIO:
                    replaceVideoAudio();
                    break;
                case MIX_SOUND_AUDIO:
                    mixVideoSoundWithAudio();
                    break;
                case CONCAT_JINGLE:
                    concatJingle();
                    break;
            }
        }
    }

    /**
     * Audio infos are loaded lazily when the mime type is empty. Mixing always forces conversion;
     * otherwise conversion happens only when ConfigAudio rejects the audio format.
     */
    private boolean needToConvertAudio() {
        boolean needConvert = false;
        if (hasAudio()) {
            if (hasAudio()) {
                if (UtilsString.empty(audio.getMimeType())) {
                    UtilsAudio.loadAudioInfos(audio);
                }
                if (needToMixVideoSoundWithAudio()) {
                    needConvert = true;
                } else {
                    needConvert = !ConfigAudio.audioIsSupported(audio);
                }
            }
        }
        return needConvert;
    }

    /**
     * Loops when the summed trimmed clip duration exceeds the audio duration, for example a 30000
     * project against 20000 audio.
     */
    private boolean needToLoopAudio() {
        boolean loop = false;
        if (hasAudio()) {
            int projectTotalDuration = getProjectDuration();
            int audioDuration = audio.getDuration();
            if (projectTotalDuration > audioDuration) {
                loop = true;
            }
        }
        return loop;
    }

    /**
     * Mixing needs at least one clip with its own sound and user audio that is not muted, where
     * volume state 2 means off. It reads cached track infos, so it is meaningful only after
     * updateVideoAudioTrackInfos.
     */
    private boolean needToMixVideoSoundWithAudio() {
        boolean videoHasAudio = false;
        for (Media video : videos) {
            AudioTrackInfos audioInfos = video.getAudioTrackInfos();
            if (audioInfos != null && audioInfos.hasAudio()) {
                videoHasAudio = true;
                break;
            }
        }
        boolean userHasAudio = hasAudio() && (volumeState != 2);
        return videoHasAudio && userHasAudio;
    }

    /**
     * For a positive audio duration this equals the ceiling of project duration divided by audio
     * duration, minus one. Audio 10 and project 25 gives loops=1, then i=20 adds one, then i=30
     * stops, so 2. A project of 20 or 15 gives 1. When the audio already covers the project the
     * result is 0.
     */
    private int nbAudioLoopsNeeded() {
        int loops = 0;
        if (hasAudio()) {
            int projectTotalDuration = getProjectDuration();
            int audioDuration = audio.getDuration();
            if (projectTotalDuration > audioDuration) {
                loops = 1;
                for (int i = audioDuration * 2; i < projectTotalDuration; i += audioDuration) {
                    loops += 1;
                }
            }
        }
        return loops;
    }

    /**
     * Sums trimmed durations, so trimming and auto-trim change the loop decisions and the length
     * passed to conversion.
     */
    private int getProjectDuration() {
        int totalDuration = 0;
        for (Media video : videos) {
            totalDuration += video.getTrimmedDuration();
        }
        return totalDuration;
    }

    /**
     * Any user audio triggers the replace step, mixed or not; after a mix, the replace step picks
     * the mixed track.
     */
    private boolean needToReplaceVideoAudio() {
        return hasAudio();
    }

    /**
     * A single clip skips concat; later steps then fall back to that clip's path.
     */
    private boolean needToConcatvideos() {
        return videos.size() > 1;
    }

    /**
     * The assignment inside the condition stops at the first clip that needs trimming.
     */
    private boolean needToTrimVideos() {
        boolean needTrim = false;
        for (Media video : videos) {
            if (needTrim = video.needsTrim())
                break;
        }
        return needTrim;
    }

    private void trimVideos() {
        trimVideosInternal();
    }

    /**
     * Clips needing a trim are swapped for placeholders so the original order survives. onFinish
     * fills the placeholders in turn from trimmedVideos, so the trimmer's outputs must come in the
     * same order as videosToTrim. For example, [A*, B, C*] becomes [ph, B, ph] and then [A', B,
     * C'].
     */
    private void trimVideosInternal() {
        final SavingOperation currentOp = SavingOperation.TRIM_VIDEOS;
        final float startProgress = getStartProgress(currentOp);
        final float progressRange = getProgressRange();
        final List<Media> finalVideos = new ArrayList<>();
        final List<Media> videosToTrim = new ArrayList<>();
        //we first separate trimmed medias and not to trim medias
        for (Media video : videos) {
            if (video.needsTrim()) {
                videosToTrim.add(video);
                // Recognised in onFinish only by this exact file path.
                finalVideos.add(new Media("to_replace")); // create empty node to replace in the completion handler
            } else {
                finalVideos.add(video);
            }
        }
        final List<Media> trimmedVideos = new ArrayList<>();
        VideoTrimmer.trimVideos(context, videosToTrim, trimmedVideos, new CompletionHandlerProgress() {
            @Override
            public void onFinish() {
                int filledPostion = 0;
                for (int i = 0; i < finalVideos.size(); i++) {
                    Media video = finalVideos.get(i);
                    if (video.getFilePath().equals("to_replace")) {
                        finalVideos.set(i, trimmedVideos.get(filledPostion));
                        filledPostion++;
                    }
                }
                // Later steps, such as concat and the single-clip fallbacks, read the trimmed
                // copies through this list.
                videos = finalVideos;
                if (videos.size() == 1) { //Get its path to use as final file if no assembly done
                    trimmedVideoPath = videos.get(0).getFilePath();
                }
                doNextSavingOperation();
            }

            // Maps this step's 0 to 1 progress into its slice of the total; with seven steps and
            // trim first, 0.5 becomes 0 + 0.5/7, about 0.071.
            @Override
            public void onProgress(double progress) {
                double currentCategoryPercent = progressRange * progress;
                refreshSavingProgress(startProgress + currentCategoryPercent);
            }
        });
    }

    /**
     * Same pattern as every step wrapper: find this step's slice of the progress bar, delegate to
     * the worker, and advance the pipeline on finish.
     */
    private void concatVideos() {
        final SavingOperation concatOp = SavingOperation.CONCAT_VIDEOS;
        final float startProgress = getStartProgress(concatOp);
        final float progressRange = getProgressRange();
        concatVideosInternal(new CompletionHandlerProgress() {
            @Override
            public void onFinish() {
                doNextSavingOperation();
            }

            @Override
            public void onProgress(double progress) {
                // With three steps and concat at index 0, 0.5 maps to about 0.167 of the whole
                // save.
                double currentCategoryPercent = progressRange * progress;
                refreshSavingProgress(startProgress + currentCategoryPercent);
            }
        });
    }

    /**
     * Produces the file at the fixed converted-audio path that getAudioFilePathToProcess checks
     * for existence.
     */
    private void convertAudio() {
        final SavingOperation convertAudioOp = SavingOperation.CONVERT_AUDIO;
        final float startProgress = getStartProgress(convertAudioOp);
        final float progressRange = getProgressRange();
        convertAudioInternal(new CompletionHandlerProgress() {
            @Override
            public void onFinish() {
                doNextSavingOperation();
            }

            @Override
            public void onProgress(double progress) {
                double currentCategoryPercent = progressRange * progress;
                refreshSavingProgress(startProgress + currentCategoryPercent);
            }
        });
    }

    /**
     * Runs after conversion when both are queued, so it loops the converted file when one exists.
     */
    private void loopAudio() {
        final SavingOperation loopAudioOp = SavingOperation.LOOP_AUDIO;
        final float startProgress = getStartProgress(loopAudioOp);
        final float progressRange = getProgressRange();
        loopAudioInternal(new CompletionHandlerProgress() {
            @Override
            public void onFinish() {
                doNextSavingOperation();
            }

            @Override
            public void onProgress(double progress) {
                double currentCategoryPercent = progressRange * progress;
                refreshSavingProgress(startProgress + currentCategoryPercent);
            }
        });
    }

    /**
     * Runs before REPLACE_VIDEO_AUDIO in the queued order, so the replace step receives the mixed
     * audio.
     */
    private void mixVideoSoundWithAudio() {
        final SavingOperation mixAudioOp = SavingOperation.MIX_SOUND_AUDIO;
        final float startProgress = getStartProgress(mixAudioOp);
        final float progressRange = getProgressRange();
        mixVideoSoundWithAudioInternal(new CompletionHandlerProgress() {
            @Override
            public void onFinish() {
                doNextSavingOperation();
            }

            @Override
            public void onProgress(double progress) {
                double currentCategoryPercent = progressRange * progress;
                refreshSavingProgress(startProgress + currentCategoryPercent);
            }
        });
    }

    /**
     * Produces videoAudioReplacedPath, the usual input for the jingle step.
     */
    private void replaceVideoAudio() {
        final SavingOperation replaceAudioOp = SavingOperation.REPLACE_VIDEO_AUDIO;
        final float startProgress = getStartProgress(replaceAudioOp);
        final float progressRange = getProgressRange();
        replaceVideoAudioInternal(new CompletionHandlerProgress() {
            @Override
            public void onFinish() {
                doNextSavingOperation();
            }

            @Override
            public void onProgress(double progress) {
                double currentCategoryPercent = progressRange * progress;
                refreshSavingProgress(startProgress + currentCategoryPercent);
            }
        });
    }

    /**
     * Always the last queued step; its onFinish makes the index reach the list size and triggers
     * onSaved.
     */
    private void concatJingle() {
        final SavingOperation jingleOp = SavingOperation.CONCAT_JINGLE;
        final float startProgress = getStartProgress(jingleOp);
        final float progressRange = getProgressRange();
        concatJingleInternal(new CompletionHandlerProgress() {
            @Override
            public void onFinish() {
                doNextSavingOperation();
            }

            @Override
            public void onProgress(double progress) {
                double currentCategoryPercent = progressRange * progress;
                refreshSavingProgress(startProgress + currentCategoryPercent);
            }
        });
    }

    /**
     * Adds one equal slice for each queued operation before the given one. For [CONCAT, REPLACE,
     * JINGLE], REPLACE starts at 2 × 1/3, about 0.667. An operation that is not queued would get
     * 1.0.
     */
    private float getStartProgress(SavingOperation savingOperation) {
        float startProgress = 0;
        int i = 0;
        while (i < savingOperationsNeeded.size() && savingOperationsNeeded.get(i) != savingOperation) {
            startProgress += getProgressRange();
            i++;
        }
        return startProgress;
    }

    /**
     * Each queued operation gets an equal share of the whole, regardless of how long it runs.
     */
    private float getProgressRange() {
        return 1.0f / savingOperationsNeeded.size();
    }

    /**
     * Order matters here. The move must run before clearCache, because resolveFileToShare reads
     * the temp paths that clearCache empties. The saved video must exist before metadata injection
     * and gallery export. Deleting the project file makes hasMediasToRecover return false
     * afterwards. The finish callback is posted through executeOnMainThread.
     */
    private void onSaved() {
        refreshSavingProgress(1);
        moveFileToShareToFinalDest();
        exposeSavedVideoFile();
        clearCache();
        UtilsMedia.inject360Metadatas(savedVideo.getFilePath());
        exportVideoToGallery();
        ConfigFile.deleteProjectFile(context);
        if (this.saveHandler != null) {
            UtilsAndroid.executeOnMainThread(context, new Runnable() {
                @Override
                public void run() {
                    saveHandler.onFinishSavingProject();
                }
            });
        }
    }

    /**
     * Duration is converted to milliseconds as in updateVideoDuration. A missing file or a
     * non-positive duration goes to throwException.
     */
    private void exposeSavedVideoFile() {
        if (UtilsFile.fileExists(fileToSharePath)) {
            savedVideo = new Media(fileToSharePath);
            int videoDurationInMS = (int) (UtilsMedia.getVideoDurationInSecs(this.context, fileToSharePath) * 1000);
            if (videoDurationInMS <= 0) {
                UtilsAndroid.throwException("Invalid video duration");

            }
            savedVideo.setDuration(videoDurationInMS);
        } else {
            UtilsAndroid.throwException("File does not exist");
        }
    }

    /**
     * Checked again here even though saveInternal already tested writability before calling this.
     */
    private void setupUpPublicStorageDirBeforeSave() {
        if (!UtilsFile.isExternalStorageWritable()) {
            UtilsAndroid.throwException("External storage not writable");
        }
        ConfigFile.initV360PublicStoragePath();
    }

    /**
     * Clears the application-wide cache as well as this project's temp path fields.
     */
    public void clearCache() {
        ApplicationV360.clearCache();
        resetTmpFiles();
    }

    /**
     * Takes the most processed output available and moves it to the public final video path.
     */
    private void moveFileToShareToFinalDest() {
        this.fileToSharePath = ConfigFile.getFinalVideoPath();
        String tmpFileToShare = resolveFileToShare();
        UtilsFile.moveFile(tmpFileToShare, this.fileToSharePath);
    }

    /**
     * A non-writable storage only shows a toast here, so the save still reports completion.
     */
    private void exportVideoToGallery() {
        if (!UtilsFile.isExternalStorageWritable()) {
            UtilsAndroid.shortToast("External storage is not writable");
        } else {
            String galleryTitle = "v360video";
            String albumName = "v360";
            UtilsMedia.addVideoToGallery(savedVideo, this.context, galleryTitle, albumName);
        }
    }

    /**
     * Readability is checked first; a missing result file goes to throwException instead of a
     * toast.
     */
    private void shareInternal(Activity activity) {
        if (!UtilsFile.isExternalStorageReadable()) {
            UtilsAndroid.shortToast("External storage is not readable");
        } else {
            if (UtilsFile.fileExists(fileToSharePath)) {
                UtilsShare.shareVideo("V360", this.fileToSharePath, activity);
                UtilsAndroid.shortToast("Sharing video, please wait");
            } else {
                UtilsAndroid.throwException("File does not exist");
            }
        }

    }

    /**
     * Volume and project duration are both handed to the converter, so the converted file already
     * carries the chosen level.
     */
    private void convertAudioInternal(CompletionHandlerProgress completionHandler) {
        String audioFilePath = audio.getFilePath();
        String convertedAudioFilePath = ConfigFile.getAudioConvertedPath(context);
        int projectDuration = getProjectDuration();
        float volume = getAudioVolume();
        AudioConverter audioConverter = new AudioConverter();
        audioConverter.convertAudioToAAC(context, audioFilePath, convertedAudioFilePath, volume, projectDuration, completionHandler);
    }

    /**
     * Chooses the most processed audio: the mixed track, then the looped track, then the converted
     * file if it exists on disk, then the user's original file.
     */
    private String getAudioFilePathToProcess() {
        String audioPath = ConfigFile.getAudioConvertedPath(context);
        if (audioMixedPath != null && !audioMixedPath.isEmpty()) {
            audioPath = audioMixedPath;
        } else if (UtilsString.notEmpty(audioLoopPath)) {
            audioPath = audioLoopPath;
        } else {
            if (!new File(audioPath).exists()) {
                audioPath = audio.getFilePath();
            }
        }
        return audioPath;
    }

    /**
     * The loop output keeps the extension of its input, appended to the base loop path, so the
     * format is unchanged. The audio's duration and the loop count from nbAudioLoopsNeeded tell
     * the looper how to repeat.
     */
    private void loopAudioInternal(CompletionHandlerProgress completionHandler) {
        int nbLoops = nbAudioLoopsNeeded();
        String inputAudioFilesPath = getAudioFilePathToProcess();
        String audioExt = UtilsFile.getFileExtension(inputAudioFilesPath);
        audioLoopPath = ConfigFile.getAudioLoopPathWithoutExt(context);
        audioLoopPath += audioExt;
        AudioLooper.loopAudio(context, inputAudioFilesPath, audio.getDuration(), audioLoopPath, nbLoops, completionHandler);
    }

    /**
     * Volume state 0 gives 0.3; any other state gives 1.0 here. The off state is handled by
     * needToMixVideoSoundWithAudio instead.
     */
    private float getAudioVolume() {
        float volumeLevel = 1.0f;
        if (volumeState == 0) {
            volumeLevel = 0.3f;
        }
        return volumeLevel;
    }

    /**
     * Volume is fixed at 1 because CONVERT_AUDIO, always queued before a mix, has already applied
     * the chosen level.
     */
    private void mixVideoSoundWithAudioInternal(CompletionHandlerProgress completionHandler) {
        String videoInputPath = this.getVideoPathToReplaceAudio();
        String inputAudioFilePath = getAudioFilePathToProcess();
        float audioVolume = 1f;
        audioMixedPath = ConfigFile.getAudioMixedPath(context);
        VideoAudioMixer videoAudioMixer = new VideoAudioMixer();
        videoAudioMixer.mixVideoSoundWithAudio(context, videoInputPath, inputAudioFilePath, audioVolume, audioMixedPath, completionHandler);
    }

    /**
     * The video input is the concat result or the first clip; the audio input is the best track
     * from getAudioFilePathToProcess.
     */
    private void replaceVideoAudioInternal(CompletionHandlerProgress completionHandler) {
        String videoInputPath = this.getVideoPathToReplaceAudio();
        String audioFilePath = getAudioFilePathToProcess();
        videoAudioReplacedPath = ConfigFile.getVideoAudioReplacedPath(context);
        VideoAudioReplacer.replaceVideoAudio(context, videoInputPath, audioFilePath, videoAudioReplacedPath, completionHandler);
    }

    /**
     * Uses the concat output when one was made, otherwise the first clip, which may be its trimmed
     * copy since trimming replaces the list.
     */
    private String getVideoPathToReplaceAudio() {
        String inputVideoPath = this.concatedVideoPath;
        if (inputVideoPath == null || (inputVideoPath.isEmpty() && !videos.isEmpty())) {
            inputVideoPath = videos.get(0).getFilePath();
        }
        return inputVideoPath;
    }

    /**
     * Order of preference: jingle output, replaced-audio video, concat output, single trimmed
     * clip, first clip, and finally an empty string.
     */
    private String resolveFileToShare() {
        String fileToShare = concatedJingleVideoPath;
        if (fileToShare == null || fileToShare.isEmpty()) {
            fileToShare = videoAudioReplacedPath;
        }
        if (fileToShare == null || fileToShare.isEmpty()) {
            fileToShare = concatedVideoPath;
        }
        if (fileToShare == null || fileToShare.isEmpty()) {
            fileToShare = trimmedVideoPath;
        }
        if ((fileToShare == null || fileToShare.isEmpty()) && videos != null && !videos.isEmpty()) {
            fileToShare = videos.get(0).getFilePath();
        }
        if (fileToShare == null || fileToShare.isEmpty()) {
            fileToShare = "";
        }
        return fileToShare;
    }

    private boolean hasAudio() {
        // User audio counts only when it has a non-empty file path.
        return audio != null && !audio.getFilePath().isEmpty();
    }

    /**
     * Progress runs from 0 to 1 across the whole save.
     */
    private void refreshSavingProgress(double progress) {
        if (this.saveHandler != null) this.saveHandler.onProgressSavingProject(progress);
    }

    public Media getSelectedVideo() {
        return selectedVideo;
    }

    /**
     * Passing null clears the selection.
     */
    public void setSelectedVideo(Media selectedVideo) {

        if (selectedVideo == null) {
            Log.d("testnull", "setSelectedVideo video null");

        } else {
            Log.d("testnull", "setSelectedVideo video NOT null");
        }
        this.selectedVideo = selectedVideo;
    }

    /**
     * Reads the resolved path before setting concatedJingleVideoPath; reversing those steps would
     * make resolveFileToShare return this step's own output path. The jingle is picked to match
     * the latest output's audio track infos, with the default jingle when no match is available.
     */
    private void concatJingleInternal(CompletionHandlerProgress completionHandler) {
        List<Media> videosToConcat = new ArrayList<>();
        String lastOperationVideoPath = resolveFileToShare();
        Media lastOperationVideo = new Media(lastOperationVideoPath);
        // the jingle is chosen according to the audio track infos of the video.
        AudioTrackInfos videoAudioInfos = MetadataRetriever.getVideoAudioTrackInfos(lastOperationVideo.getFilePath());
        lastOperationVideo.setAudioTrackInfos(videoAudioInfos);
        videosToConcat.add(lastOperationVideo);
        String availableJinglePath = ConfigFile.getJingleFilePath(videoAudioInfos);
        if (availableJinglePath.isEmpty()) {
            availableJinglePath = ConfigFile.getDefaultJinglePath();
        }
        Media jingle = new Media(availableJinglePath);
        videosToConcat.add(jingle);
        this.concatedJingleVideoPath = ConfigFile.getConcatedJinglePath(context);
        VideoConcatDemuxer.concatVideos(context, videosToConcat, concatedJingleVideoPath, true, completionHandler);
    }

    /**
     * Writes nothing when there is no non-null clip. Without user audio, the audio key holds an
     * empty object, which restoreFromFile then rejects. Any previous project file is deleted
     * before the new one is written.
     */
    public void saveToFile() {
        JSONObject jsonObj = new JSONObject();
        JSONArray videosJson = new JSONArray();
        JSONObject audioJson = new JSONObject();
        for (Media m : videos) {
            if (m != null) {
                videosJson.put(m.toJSONObject());
            }
        }
        if (videosJson.length() >= 1) {
            if (audio != null) {
                audioJson = audio.toJSONObject();
            }
            try {
                jsonObj.put(JSON_KEY_VIDEOS, videosJson);
                jsonObj.put(JSON_KEY_AUDIO, audioJson);
                jsonObj.put(JSON_KEY_ACTIVE_AUTOTRIM, this.autoTrimActive);
                jsonObj.put(JSON_KEY_VOLUME_STATE, this.volumeState);
            } catch (JSONException e) {
                UtilsAndroid.throwException("Impossible to save project to JSON file : " + e.getMessage());
            }

            deleteProjectFileIfExists();
            // The same fixed path is used by every load, restore and recovery check.
            String finalFilePath = ConfigFile.getProjectFilePath(context);
            String jsonStr = jsonObj.toString();

            UtilsFile.writeToFile(jsonStr, finalFilePath);

        }
    }

    public void deleteProjectFileIfExists() {
        String projectFilePath = ConfigFile.getProjectFilePath(context);
        UtilsFile.deleteFileIfExists(projectFilePath);
    }

    /**
     * Restores from the project's fixed file path.
     */
    public static ProjectV360 fromFile(Context context) {
        String filePath = ConfigFile.getProjectFilePath(context);
        ProjectV360 project = fromFile(context, filePath);
        return project;
    }

    public static ProjectV360 fromFile(Context context, String filePath) {
        ProjectV360 project = new ProjectV360(context);
        project.restoreFromFile(filePath);
        return project;
    }

    public void restoreFromFile() {
        String filePath = ConfigFile.getProjectFilePath(context);
        restoreFromFile(filePath);
    }

    /**
     * Clips whose files no longer exist are skipped, and setVideos validates the rest again. Audio
     * is kept only with a non-empty path, a positive duration and a readable file. A missing key
     * keeps the default: no clips, no audio, auto-trim off, volume state 2.
     */
    public void restoreFromFile(String filePath) {
        Log.d(TAG, "Starting project recovery");
        List<Media> recoveredVideos = new ArrayList<>();
        String jsonStr = "";
        try {
            jsonStr = UtilsFile.getStringFromFile(filePath);
        } catch (Exception ex) {
            UtilsAndroid.throwException("Could not retrieve project infos");
        }
        JSONObject obj = null;

        try {
            obj = new JSONObject(jsonStr);
        } catch (JSONException e) {
            UtilsAndroid.throwException("Could not create project from file");
        }

        try {
            JSONArray array = obj.getJSONArray(JSON_KEY_VIDEOS);
            for (int i = 0; i < array.length(); i++) {

                // Gets the content of each tag in JSON
                JSONObject subObj = (JSONObject) array.get(i);
                Media recov = new Media(subObj);
                File file = new File(recov.getFilePath());
                if (file.exists()) {
                    recoveredVideos.add(recov);
                }
            }
            // At this point autoTrimActive is still false on a new project, so addVideo does not
            // trim yet.
            setVideos(recoveredVideos);
        } catch (JSONException e) {
            Log.w(TAG, "No videos could be recovered");
            videos.clear();
        }

        // Audio
        try {
            JSONObject audioPart = obj.getJSONObject(JSON_KEY_AUDIO);
            Audio recov = new Audio(audioPart);
            if (UtilsString.notEmpty(recov.getFilePath()) && recov.getDuration() > 0) {
                File audioFile = new File(recov.getFilePath());
                if(audioFile.exists() && audioFile.canRead()){
                    setAudio(recov);
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "No audio could be recovered");
            setAudio(null);
        }

        // auto trim
        try {
            boolean trimActive = obj.getBoolean(JSON_KEY_ACTIVE_AUTOTRIM);
            // Restored after the clips so that setAutoTrim reaches the recovered clips.
            setAutoTrim(trimActive);
        } catch (JSONException e) {
            Log.w(TAG, "Auto trim state was unrecoverable");

        }

        // volume state
        try {
            int vol = obj.getInt(JSON_KEY_VOLUME_STATE);
            setVolumeState(vol);
        } catch (JSONException e) {
            Log.w(TAG, "Volume state was unrecoverable");

        }

        Log.d(TAG, "project recovery done");

    }

    /**
     * Newest first. Dates are filled before sorting so every compared clip has one.
     */
    public void sortMediasBackward() {
        this.refreshMediaDates();
        //Order Backward
        Collections.sort(this.videos, new Comparator<Media>() {
            @Override
            public int compare(Media lhs, Media rhs) {
                Date first = lhs.getDateTaken();
                Date second = rhs.getDateTaken();
                int compare = second.compareTo(first);
                return compare;
            }
        });
    }

    /**
     * Oldest first, with the same date filling as the backward sort.
     */
    public void sortMediasForward() {
        // check if media has it's date set / initialized
        this.refreshMediaDates();
        //Order Forward
        Collections.sort(this.videos, new Comparator<Media>() {
            @Override
            public int compare(Media lhs, Media rhs) {
                Date first = lhs.getDateTaken();
                Date second = rhs.getDateTaken();
                int compare = first.compareTo(second);
                return compare;
            }
        });
    }

    /**
     * Fills only clips with no date. The sources are tried in order: MP4 creation time, then the
     * string from getMediaDateTaken, then the file's last-modified time, which is 0 for a missing
     * file.
     */
    private void refreshMediaDates() {
        for (Media v : this.videos) {
            if (v.getDateTaken() == null) {
                Date creationDate = null;
                try {
                    creationDate = MetadataRetriever.getMp4CreationTime(v.getFilePath());
                } catch (Exception ex) {
                   Log.e(TAG, "could not retrieve creation date : " + ex.getMessage());
                }

                if(creationDate != null){
                    v.setDateTaken(creationDate);
                }else{
                    String dateTakenStr = MetadataRetriever.getMediaDateTaken(context, v.getFilePath());
                    if(dateTakenStr != null){
                        // The string must be year, month and day separated by spaces; when parsing
                        // fails, videoDate keeps the current time set just above.
                        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy MM dd");
                        Date videoDate = new Date();
                        try{
                            videoDate = simpleDate.parse(dateTakenStr);
                        }catch(Exception ex){
                            UtilsAndroid.throwException("Could not retrieve date from video : " + ex.getMessage());
                        }
                        v.setDateTaken(videoDate);
                        Log.d(TAG, videoDate.toString());
                    }else{
                        // If no date can be retrieved take the last modification date.
                        File thisFile = new File(v.getFilePath());
                        Date videoDate = new Date(thisFile.lastModified());
                        v.setDateTaken(videoDate);
                        Log.d(TAG, videoDate.toString());
                    }
                }
            }
        }
    }

    /**
     * Checks the project file without building a project. The result is true when at least one
     * listed clip file exists or the audio passes getAudioToRecover.
     */
    public static boolean hasMediasToRecover(Context context) {
        boolean hasMedias = false;
        String filePath = ConfigFile.getProjectFilePath(context);
        if(UtilsFile.fileExists(filePath)){
            boolean hasVideos = false;
            boolean hasAudio = false;
            JSONObject projectInfos = getProjectJSONObject(context);
            if(projectInfos != null){
                List<Media> recoveredVideos = getVideosToRecover(projectInfos);
                if(recoveredVideos != null && !recoveredVideos.isEmpty()){

                    hasVideos = true;
                }else{

                    hasVideos = false;
                }
                Audio recoveredAudio = getAudioToRecover(projectInfos);
                if(recoveredAudio != null){
                    hasAudio = true;
                }else{
                    hasAudio = false;
                }
            }
            if(hasVideos || hasAudio) {
                hasMedias = true;
            }
        }
        return hasMedias;
    }

    /**
     * An unparsable file is logged and gives null rather than an exception, so hasMediasToRecover
     * can report false.
     */
    private static JSONObject getProjectJSONObject(Context context) {
        String filePath = ConfigFile.getProjectFilePath(context);
        String jsonStr = "";
        try {
            jsonStr = UtilsFile.getStringFromFile(filePath);
        } catch (Exception ex) {
            UtilsAndroid.throwException("Could not retrieve project infos");
        }
        JSONObject JSONObj = null;
        try {
            JSONObj = new JSONObject(jsonStr);
        } catch (JSONException e) {
            Log.w(TAG, "Could not create project from file : " + e.getMessage());
        }
        return JSONObj;
    }

    /**
     * Keeps only entries whose file exists. A missing key gives an empty list, and a bad entry
     * stops the loop but keeps the clips read before it.
     */
    private static List<Media> getVideosToRecover(JSONObject projectInfos) {
        List<Media> recoveredVideos = new ArrayList<>();
        try {
            JSONArray array = projectInfos.getJSONArray(JSON_KEY_VIDEOS);
            for (int i = 0; i < array.length(); i++) {
                // Gets the content of each tag in JSON
                JSONObject subObj = (JSONObject) array.get(i);
                Media recov = new Media(subObj);
                File file = new File(recov.getFilePath());
                if (file.exists()) {
                    recoveredVideos.add(recov);
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "No videos can be recovered");
        }
        return recoveredVideos;
    }

    /**
     * Returns null unless the audio has a non-empty path to an existing file and a duration of at
     * least 1; a missing or malformed audio key also gives null.
     */
    private static Audio getAudioToRecover(JSONObject projectInfos) {
        Audio recoveredAudio = null;
        boolean canBeRecovered = true;
        try {
            JSONObject audioPart = projectInfos.getJSONObject(JSON_KEY_AUDIO);
            recoveredAudio = new Audio(audioPart);
            if (recoveredAudio.getFilePath() != null && !recoveredAudio.getFilePath().isEmpty()) {
                File audioFile = new File(recoveredAudio.getFilePath());
                if (!audioFile.exists()) {
                    canBeRecovered = false;
                }
            } else {
                canBeRecovered = false;
            }
            if (recoveredAudio.getDuration() < 1) {
                canBeRecovered = false;
            }
        } catch (JSONException e) {
            Log.w(TAG, "No audio could be recovered");
        }
        if(!canBeRecovered){
            recoveredAudio = null;
        }
        return recoveredAudio;
    }

    /**
     * Callback pair with one method per kind of recovered media, video and audio.
     */
    public interface ProjectRecoveryDelegate {
        void onVideoRecovered();

        void onAudioRecovered();
    }



}
