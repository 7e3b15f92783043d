/*
 * Keeps an ordered list of graphics (videos and images), with an optional sound track, an optional
 * voice recording and project-wide volume and auto-trim settings. Every insertion, removal, sort
 * or clear of that list goes through refreshTransitions, so the TransitionManager stays in step
 * with the list order. saveProject writes the state to the project JSON file at ConfigFile's path,
 * and load or restoreProject rebuild it, re-linking each saved transition to the graphic at its
 * start index and the one after it. buildProject sends the audio, the voice, then each graphic and
 * its transition through an EncoderBridge to produce the encoder's Project. setVideo takes the
 * rendered video, applies focus data to it and exports it, and shareProject later shares the file
 * at videoPath.
 */
package com.ixrora.video360editor.model;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ixrora.video360editor.ApplicationV360;
import com.ixrora.video360editor.config.ConfigFile;
import com.ixrora.video360editor.media.operations.EncoderBridge;
import com.ixrora.video360editor.model.transitions.TransitionManager;
import com.ixrora.video360editor.model.transitions.model.Transition;
import com.ixrora.video360editor.utils.UtilsAndroid;
import com.ixrora.video360editor.utils.UtilsFile;
import com.ixrora.video360editor.utils.UtilsMedia;
import com.ixrora.video360editor.utils.UtilsShare;
import com.ixrora.video360editor.utils.UtilsString;
import com.ixrora.videoencoder.Builder;
import com.ixrora.videoencoder.models.Project;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Project built from videos and images,
 * with a sound track and a voice recording.
 */
public class ProjectV360 {

    // LIST OF ALL GRAPHICS IN PROJECT (VIDEOS, IMAGES)
    private List<Graphic> graphics = new ArrayList<>();
    /**
     * Path of the video passed to setVideo. clearVideoState sets it to an empty string, and
     * shareVideo reads it.
     */
    private String videoPath;
    private Video video;
    private Audio audio;
    private Voice voice;
    /**
     * Target of removeSelectedGraphic, applyTransition and getTransitionClass.
     */
    private Graphic selectedGraphic;
    /**
     * Pushed onto graphics only while overrideVideoVolume is true.
     */
    private float globalVolume = 1f;
    /**
     * Set to true by setGlobalVolume, and nothing in this class sets it back to false. It also
     * decides whether saveProject writes "globalVideoVolume".
     */
    private boolean overrideVideoVolume = false;
    /**
     * When true, graphics are auto-trimmed as they are inserted.
     */
    private boolean autoTrimVideos = false;
    /**
     * Used for project and title file paths and for reading media durations and dates.
     */
    private Context context;
    private TransitionManager transitionManager;

    public TransitionManager getTransitionManager() {
        return transitionManager;
    }

    /**
     * A new project has no graphics, audio or voice, and an empty TransitionManager.
     */
    public ProjectV360(Context context)
    {
        this.context = context;
        this.transitionManager = new TransitionManager();
    }

    // GETTERS / SETTERS
    public List<Graphic> getGraphics() {
        return graphics;
    }


    /**
     * Each flag is an inclusion flag. filterImages keeps images, filterEmptyVideos keeps videos
     * with no parent video path, and filterVideos keeps videos cut from a parent file. Graphics of
     * any other type are dropped. For example, (false, true, false) returns only the images.
     */
    public List<Graphic> filterGraphics(boolean filterEmptyVideos, boolean filterImages, boolean filterVideos)
    {
        // No need to filter anything.
        // Just return without creating a new list
        if (filterEmptyVideos && filterImages && filterVideos)
        {
            // This returns the live list rather than a copy, so any change the caller makes alters
            // the project.
            return graphics;
        }

        List<Graphic> filtered = new ArrayList<>();

        for (Graphic graphic : graphics)
        {
            if (graphic instanceof Image)
            {
                if (filterImages)
                {
                    filtered.add(graphic);
                }
            }
            else if (graphic instanceof Video)
            {
                if (graphic.getParentVideoFilePath() == null || graphic.getParentVideoFilePath().isEmpty())
                {
                    if (filterEmptyVideos)
                    {
                        filtered.add(graphic);
                    }
                }
                else if (filterVideos)
                {
                    filtered.add(graphic);
                }
            }
        }

        return filtered;
    }

    /**
     * Each new graphic passes the same checks as in addGraphics, so entries without a path or a
     * readable duration are left out.
     */
    public void replaceGraphics(List<Graphic> photos) {
        graphics.clear();
        addGraphics(photos);
    }

    /**
     * Returns {index of the first added graphic, number added}, or null when none is accepted.
     * Accepted graphics are appended, so they sit together from the old size onward. For example,
     * with 3 existing graphics, adding two valid ones and one with an empty path returns {3, 2}.
     */
    public int[] addGraphics(List<Graphic> graphics) {

        int successCount = 0;
        // Captured before appending, because every accepted graphic goes to the end of the list.
        int indexOfFirstInsertion = this.graphics.size();

        for (Graphic graphic : graphics) {
            int[] asset = appendGraphic(graphic);
            if (asset != null && asset[1] != 0) {
                successCount++;
            }
        }

        return successCount > 0 ? new int[]{indexOfFirstInsertion, successCount } : null;
    }

    /**
     * A video is accepted only once ensureDuration has found a positive duration, while an image
     * needs only a file path. Global volume and auto-trim are applied before insertion, so new
     * graphics match the existing ones. Returns null when the graphic is rejected, and otherwise
     * the {index, 1} pair from insertGraphic.
     */
    private int[] prepareAndInsertGraphic(Graphic graphic, int index)
    {
        boolean assetAdded = false;

        if (hasValidPath(graphic)) {
            if (graphic instanceof Video) {
                assetAdded = ensureDuration((Video)graphic);
            } else if (graphic instanceof Image) {
                assetAdded = true;
            }
        }

        if (assetAdded) {
            if (overrideVideoVolume) {
                graphic.setVolume(globalVolume, false);
            }

            if (autoTrimVideos) {
                graphic.autoTrim();
            }

            return insertGraphic(graphic, index);
        }

        return null;
    }

    /**
     * An index of -1 means append. The returned pair is {the position actually used, 1}.
     */
    private int[] insertGraphic(Graphic graphic,int index)
    {
        if (index != -1)
        {
            graphics.add(index, graphic);
        }
        else
        {
            graphics.add(graphic);
        }

        // Transitions are tied to list order, so they must be re-synced after every change to the
        // list.
        refreshTransitions();

        // Resolves -1 to the last position, where the graphic was appended.
        index = (index > -1) ? index : graphics.size() - 1;

        return  new int[]{index,1};
    }

    private int[] appendGraphic(Graphic graphic)
    {
        return prepareAndInsertGraphic(graphic, -1);
    }

    /**
     * Returns {old index, 1} when the graphic is removed, or {-1, 0} when it is not in the list,
     * which includes a null selection.
     */
    public int[] removeGraphic(Graphic graphic)
    {
        int index = graphics.indexOf(graphic);

        if (index > - 1)
        {
            graphics.remove(graphic);
            refreshTransitions();
            return new int[] {index,1};
        }

        return new int[]{-1,0};
    }

    public int[] insertGraphicAfter(Graphic graphic, Graphic previous)
    {
        // If previous is not in the list, indexOf gives -1, so the graphic is inserted at the
        // front (index 0).
        int index = graphics.indexOf(previous);
        return prepareAndInsertGraphic(graphic, index + 1);
    }
    public int[] insertGraphicBefore(Graphic graphic, Graphic next)
    {
        int index = graphics.indexOf(next);
        // If next is missing, the index is clamped to 0 and the graphic is also inserted at the
        // front.
        index = index < 0 ? 0 : index;
        return prepareAndInsertGraphic(graphic,index);
    }

    public boolean hasNoGraphics()
    {
        return graphics == null || graphics.isEmpty();
    }

    /**
     * Sums the per-graphic values from TransitionManager.visibleStartOf across the whole list.
     */
    public int getTotalTransitionDuration()
    {
        int duration = 0;
        for (Graphic graphic : graphics)
        {
            duration += getTransitionDuration(graphic);
        }

        return duration;
    }

    /**
     * Returns the time that the transition of the given graphic takes on the timeline
     */
    public int getTransitionDuration(Graphic graphic)
    {
        return TransitionManager.visibleStartOf(transitionManager,graphic);
    }

    protected boolean hasAudio() {
        // True only when there is an audio object and its file path is non-empty.
        return audio != null && !audio.getFilePath().isEmpty();
    }

    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public Voice getVoice() { return voice; }

    public void setVoice(Voice voice) {
        this.voice = voice;
    }

    /**
     * Turns the override on and applies the volume to every current graphic. Graphics added later
     * receive it in prepareAndInsertGraphic.
     */
    public void setGlobalVolume(float globalVolume) {
        this.overrideVideoVolume = true;
        this.globalVolume = globalVolume;

        for (Graphic graphic : graphics) {
            graphic.setVolume(globalVolume, false);
        }
    }

    /**
     * Resets the media to its own volume first. Only graphics then get the global volume again
     * while the override is active, so audio and voice keep their reset volume.
     */
    public void refreshMedia(Media media) {
        media.resetVolume();

        if (overrideVideoVolume && media instanceof Graphic) {
            media.setVolume(globalVolume, false);
        }
    }

    public float getGlobalVolume() {
        return globalVolume;
    }

    /**
     * An empty string means the project is valid.
     */
    public String getValidationError() {
        if (getGraphics().isEmpty()) {
            return "You must select one video at least";
        }

        return "";
    }

    public void setAutoTrimActive(boolean autoTrimActive) {
        // Stored before the empty check, so graphics inserted later follow the setting even when
        // the list is empty now.
        autoTrimVideos = autoTrimActive;

        List<Graphic> graphics = getGraphics();

        if (graphics == null || graphics.size() <= 0) {
            return;
        }

        for (Graphic graphic : graphics) {
            if(autoTrimVideos)
            {
                graphic.autoTrim();
            }
            else
            {
                graphic.undoAutoTrim();
            }
        }
    }

    public void updateAllGraphics() {
        for (Graphic graphic : graphics) {
            // Applies each graphic's current trim settings.
            graphic.applyTrim();
        }
    }

    public boolean isAutoTrimActive() {
        return autoTrimVideos;
    }

    public Video getVideo() {
        return video;
    }

    public void shareProject(Activity activity) {
        shareVideo(activity);
    }

    /**
     * Deletes the saved project file, then clears the in-memory state and the cached files.
     */
    public void reset() {
        deleteProjectFile();
        clearProject();
    }

    private void clearProject() {
        clearAppCache();
        clearTitleFiles();
        // Must run before setVoice(null), because it deletes the file at the current voice's path.
        clearVoiceFile();
        clearVideoState();
        replaceGraphics(new ArrayList());
        setAudio(null);
        setVoice(null);
    }

    private void clearVideoState() {
        videoPath = "";
        video = null;
    }

    private boolean hasValidPath(Graphic graphic) {
        return (graphic.getFilePath() != null && !graphic.getFilePath().isEmpty());
    }

    /**
     * Makes sure the video has a duration, reading it from the file when missing
     */
    private boolean ensureDuration(Video video) {
        if (!hasValidPath(video)) {
            Log.e("ProjectV360", "video is not valid");
            return false;
        }

        if (video.getDuration() > 0) {
            return true;
        }

        float duration = UtilsMedia.getDurationInSeconds(context, video.getFilePath());
        if (duration > 0) {
            video.setDuration((int)(duration * 1000));
            return true;
        } else {
            // The video is rejected, so prepareAndInsertGraphic does not insert it.
            UtilsAndroid.reportError("A video file has no duration", true);
        }

        return false;
    }


    public int[] removeSelectedGraphic()
    {
        // The selection is not cleared, so it still refers to the removed graphic afterwards.
        return removeGraphic(selectedGraphic);
    }


    /**
     * A plain sum of each graphic's trimmed duration. Transition durations are not taken into
     * account.
     */
    public int getTotalGraphicDuration() {
        int duration = 0;
        for (Graphic graphic : getGraphics()) {
            duration += graphic.getTrimmedDuration();
        }
        return duration;
    }

    /**
     * Determine if the project has any graphics cut from a parent video file
     * @return true if it has any associated video files
     */
    public boolean hasAnyGraphicWithPath() {
        for (Graphic graphic : getGraphics()) {
            if (graphic.getParentVideoFilePath() != null && !graphic.getParentVideoFilePath().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts graphics whose focus was changed but stops at 2, so the result can only be 0 (none),
     * 1 (exactly one) or 2 (several).
     */
    public int countSelectedGraphics() {
        int count = 0;

        for (Graphic graphic : getGraphics()) {
            if (graphic.isFocusChanged()) {
                count++;
            }

            if (count > 1) {

                break;
            }
        }

        return count;
    }

    /**
     * Requires at least one graphic, because it reads element 0. It returns the center pixel of
     * the single focus-changed graphic, or the first graphic's when none or several changed. For
     * graphics A, B and C, with only B changed it returns B's pixel, and with B and C changed it
     * returns A's.
     */
    private int[] getSelectionRange() {
        // if only one position
        int[] focus = getGraphics().get(0).getCenterPixel();

        int count = 0;
        for (Graphic graphic : getGraphics()) {
            if (graphic.isFocusChanged()) {
                focus = graphic.getCenterPixel();
                count++;
            }

            if (count > 1) {
                focus = getGraphics().get(0).getCenterPixel();
                break;
            }
        }

        return focus;
    }

    /**
     * Builds one row per graphic plus a closing row, each holding {start, focusX, focusY}. A row's
     * start is the running sum of getTransitionDuration over the graphics before it. For example,
     * with transition durations 1000 and 500, the rows start at 0, 1000 and 1500. If exactly one
     * graphic changed focus, the video takes that focus. If several did, it takes the tiles plus
     * the first graphic's focus. If none did, the video is left as it was.
     */
    private void applyVideoTimings(Video video) {
        float[] orientation = video.getFocus();
        int[][] tiles = new int[getGraphics().size() + 1][3];

        int millisecondCount = 0;
        int count = 0;
        for (int i = 0; i < getGraphics().size(); i++) {
            Graphic visual = getGraphics().get(i);

            tiles[i][0] = millisecondCount;
            tiles[i][1] = (int) visual.getFocusX();
            tiles[i][2] = (int) visual.getFocusY();

            if (visual.isFocusChanged()) {
                orientation = visual.getFocus();
                count++;
            }

            millisecondCount += getTransitionDuration(visual);
        }

        //Add last tile
        tiles[getGraphics().size()][0] = millisecondCount;
        tiles[getGraphics().size()][1] = 90;
        tiles[getGraphics().size()][2] = 0;

        if (count == 1) {
            video.setFocus(orientation);
        }

        if (count > 1) {
            video.setTiles(tiles);
            video.setFocus(getGraphics().get(0).getFocus());
        }
    }

    public void applyTransition(Class transitionClass, int duration)
    {
        // Removed first, so the selected graphic keeps at most one transition from this method,
        // and a null class only removes it.
        transitionManager.removeTransitionFor(selectedGraphic);
        if (transitionClass != null)
        {
            int nextIndex = getGraphics().indexOf(selectedGraphic) + 1;
            try
            {
                // The second graphic is the next one in the list. It is null when the selection is
                // last, or when it is not in the list (nextIndex is then 0).
                Transition transition = createTransition(transitionClass,duration,selectedGraphic,(nextIndex > 0 && nextIndex < getGraphics().size()) ? getGraphics().get(nextIndex) : null);
                transitionManager.addTransition(transition);
            }
            catch (Exception ex)
            {
                // Reflection failures are only logged, and the graphic is left with no transition.
                Log.w("ProjectV360","Transition class (" + transitionClass.getName() +")does not exist or is malformed",ex);
            }
        }
    }

    public Class getTransitionClass()
    {
        Transition transition = transitionManager.findTransitionFor(selectedGraphic);

        // Returns null when the selected graphic has no transition.
        return  (transition != null) ? transition.getClass() : null;
    }

    /**
     * The order matters. Timings are applied to the video, its path is recorded, the focus pixel
     * is chosen and written to the file, and only then is it exported. getSelectionRange needs at
     * least one graphic.
     */
    public void setVideo(Video video) {
        this.video = video;

        applyVideoTimings(video);

        videoPath = video.getFilePath();
        int[] focus = getSelectionRange();

        UtilsMedia.applyCenterPixel(video.getFilePath(), focus[0], focus[1]);

        exportVideo();
    }


    public void clearAppCache() {
        ApplicationV360.clearCache();
    }

    private void clearTitleFiles() {
        // Deletes every file in the titles directory whose name starts with this prefix.
        UtilsFile.deleteFilesWithPrefix(ConfigFile.getTitlesDirectory(context), "V360_title_");
    }

    private void clearVoiceFile() {
        if (voice != null) {
            UtilsFile.deleteFile(voice.getFilePath());
        }
    }

    private void exportVideo() {
        if (!UtilsFile.isExternalStorageWritable()) {
            UtilsAndroid.showMessage("External storage is not writable");
        } else {
            UtilsMedia.exportVideo(video, context, "v360video", "v360");
        }
    }

    /**
     * Start the flow to share the video
     *
     */
    private void shareVideo(Activity activity) {
        if (!UtilsFile.isExternalStorageReadable()) {
            UtilsAndroid.showMessage("External storage is not readable");
        } else if (UtilsFile.fileExists(videoPath)) {
            UtilsShare.shareVideo("V360", videoPath, activity);
            UtilsAndroid.showMessage("Sharing video, please wait");
        } else {
            UtilsAndroid.logError("File does not exist : " + videoPath);
        }
    }

    public Graphic getSelectedGraphic() {
        return selectedGraphic;
    }

    public void setSelectedGraphic(Graphic selectedGraphic) {
        this.selectedGraphic = selectedGraphic;
    }


    public boolean hasTransitions() {
        if (!graphics.isEmpty())
        {
            for (Graphic graphic : graphics)
            {
                if (transitionManager.findTransitionFor(graphic) != null) return true;
            }
        }

        return false;
    }

    public void clearTransitions() {
        transitionManager.clearTransitions();
    }

    /**
     * Writes "videos" as the list of graphic JSON objects and "transitions" built with each
     * graphic's list position i. Restoring reads each transition's "startIndex". A null audio or
     * voice makes org.json drop the key. "globalVideoVolume" is written only while the override is
     * active.
     */
    public void saveProject() {
        JSONObject jsonObject = new JSONObject();

        JSONArray allVideos = new JSONArray();
        JSONArray allTransitions = new JSONArray();

        for (int i = 0; i < graphics.size(); i++)
        {
            Graphic graphic = graphics.get(i);

            if (graphic == null) continue;

            allVideos.put(graphic.toJson());

            Transition transition = transitionManager.findTransitionFor(graphic);

            if (transition != null)
            {
                allTransitions.put(transition.toJson(i));
            }
        }

        // With no graphics nothing is written, and any earlier project file stays on disk.
        if (allVideos.length() < 1)
        {
            return;
        }

        try {
            jsonObject.put("videos", allVideos);
            jsonObject.put("transitions",allTransitions);
            jsonObject.put("audio", getAudio() == null ? null : getAudio().toJson());
            jsonObject.put("voice", getVoice() == null ? null : getVoice().toJson());
            jsonObject.put("autoTrimActive", autoTrimVideos);
            if (overrideVideoVolume) {
                jsonObject.put("globalVideoVolume", globalVolume);
            }
        } catch (JSONException e) {
            // The error is only logged, and whatever was already put into the object is still
            // written below.
            UtilsAndroid.logException("Impossible to save project to JSON file",e);
        }

        // The old file is deleted before the new content is written.
        deleteProjectFile();

        final String filePathDestination = ConfigFile.getProjectFilePath(context);

        UtilsFile.writeToFile(jsonObject.toString(), filePathDestination);
    }

    public void deleteProjectFile() {
        UtilsFile.deleteFile(ConfigFile.getProjectFilePath(context));
    }

    /**
     * Always returns a project, which is empty when no saved file exists.
     */
    public static ProjectV360 load(Context context) {
        return createFromFile(context,ConfigFile.getProjectFilePath(context));
    }

    private static ProjectV360 createFromFile(Context context,String sourceFilePath)
    {
        ProjectV360 project = new ProjectV360(context);

        if (new File(sourceFilePath).exists()) {
            project.restoreFromFile(sourceFilePath);
        }

        return project;
    }

    public void restoreProject() {
        restoreFromFile(ConfigFile.getProjectFilePath(context));
    }


    /**
     * Reads the class name from "class" and the length from "duration". An unknown class, a
     * missing key or a missing matching constructor is logged and that transition is skipped.
     */
    private void restoreTransition(JSONObject transitionJson,Graphic graphic1, Graphic graphic2)
    {
        try
        {
            Transition transition = createTransition(Class.forName(transitionJson.getString("class")), transitionJson.getInt("duration"),graphic1,graphic2);
            transitionManager.addTransition(transition);
        }
        catch (Exception ex)
        {
            Log.w("ProjectV360","Transition recovery failed",ex);
        }
    }

    /**
     * Transitions are first placed into an array that runs parallel to "videos", keyed by
     * "startIndex". Graphics are then rebuilt in order, and the transition stored at position i is
     * created once graphic i+1 has been read, linking the two. Audio, voice, auto-trim and volume
     * are restored after the graphics.
     */
    private void restoreFromFile(final String sourceFilePath) {

        Log.d("ProjectV360","Starting project recovery");

        String content;

        try {
            content = UtilsFile.readFile(sourceFilePath);
        } catch (Exception e) {
            UtilsAndroid.logException("Could not retrieve project infos from file : " + sourceFilePath,e);
            return;
        }

        // Processing goes on after this log, and the JSON parse below then fails and returns.
        if (content.isEmpty()) {
            UtilsAndroid.logError("Json project content is empty");
        }

        JSONObject jsonObject;

        try {
            jsonObject = new JSONObject(content);
        } catch (JSONException e) {
            UtilsAndroid.logException("Could not create json project from content : " + content,e);
            return;
        }

        List<Graphic> graphics = new ArrayList<>();

        JSONArray jsonGraphics = jsonObject.optJSONArray("videos");

        if (jsonGraphics != null)
        {
            JSONArray jsonTransitions = jsonObject.optJSONArray("transitions");

            //We need this to build a correct corresponding collection of graphics from it
            JSONObject[] transitionJsons = new JSONObject[jsonGraphics.length()];

            if (jsonTransitions != null)
            {
                for (int t = 0; t < jsonTransitions.length(); t++) {

                    try {
                        JSONObject transitionJson = jsonTransitions.getJSONObject(t);

                        if (transitionJson.has("startIndex")) {

                            int startIndex = transitionJson.getInt("startIndex");
                            // An index outside the videos array is sent to the catch block, so
                            // that transition is dropped.
                            if (startIndex < 0 || startIndex >= transitionJsons.length) {
                                throw new Exception("Transition did not have viable start index");
                            }

                            transitionJsons[startIndex] = transitionJson;
                        }
                    } catch (Exception ex) {
                        Log.e("ProjectV360", "Transition recovery failed", ex);
                    }
                }
            }

            // The current list is replaced only when the saved data has a "videos" array.
            this.graphics.clear();

            Graphic graphic,previousGraphic = null;
            JSONObject previousTransitionJson = null;

            //Now restore graphics that can be recovered
            for (int index = 0; index < jsonGraphics.length(); index++) {

                try {

                    JSONObject graphicJson = (JSONObject) jsonGraphics.get(index);

                    graphic = MediaBuilder.fromJson(graphicJson);
                    File file = new File(graphic.getFilePath());

                    JSONObject transitionJson = transitionJsons[index];

                    // Graphics whose file is gone are not added. appendGraphic can also reject a
                    // video whose duration cannot be read.
                    if(file.exists())
                    {
                        appendGraphic(graphic);
                    }

                    // The previous graphic's transition is built only now, because its second
                    // graphic is this one. For example, with three graphics, a transition with
                    // startIndex 1 is restored while reading graphic 2, and it links graphics 1
                    // and 2.
                    if (previousTransitionJson != null)
                    {
                        restoreTransition(previousTransitionJson,previousGraphic,graphic);
                    }

                    // A graphic with no saved transition stores null here, so nothing is pending
                    // for the next one.
                    previousTransitionJson = transitionJson;
                    previousGraphic = graphic;
                } catch (Exception ex) {
                    Log.e("ProjectV360", "Graphic recovery failed", ex);
                }
            }

            // The last graphic's transition has no following graphic, so its second graphic is
            // null.
            if (previousTransitionJson != null)
            {
                restoreTransition(previousTransitionJson,previousGraphic,null);
            }
        }
        else
        {
            // With no "videos" key, the graphics are cleared and the transitions are re-synced.
            clearGraphics();
        }

        JSONObject audioJson = jsonObject.optJSONObject("audio");
        if (audioJson != null) {
            Audio audio = new Audio(audioJson);
            // Audio is used only when it has a path, a positive duration and a file that exists
            // and can be read.
            if (UtilsString.isNotEmpty(audio.getFilePath()) && audio.getDuration() > 0) {
                File file = new File(audio.getFilePath());

                if (file.exists() && file.canRead()) {
                    setAudio(audio);
                }
            }
        } else {
            setAudio(null);
        }

        JSONObject voiceJson = jsonObject.optJSONObject("voice");
        if (voiceJson != null) {
            Voice voice = new Voice(voiceJson);
            File file = new File(voice.getFilePath());

            if (file.exists() && file.canRead()) {
                setVoice(voice);
            }
        } else {
            setVoice(null);
        }

        // Runs after the graphics are restored, so they are trimmed or untrimmed to match the
        // setting.
        setAutoTrimActive(jsonObject.optBoolean("autoTrimActive", false));

        // An "audioVolume" level of 0 or more takes precedence over "globalVideoVolume". Graphics
        // get 1 minus the mapped level, and the audio gets the level itself. Level 1 gives audio
        // 0.5 and graphics 0.5, level 0 gives audio 0.33 and graphics 0.67, and any other level
        // gives audio 1 and graphics 0.
        int audioVolume = jsonObject.optInt("audioVolume", -1);
        double globalVideoVolume = jsonObject.optDouble("globalVideoVolume", -1);

        if (audioVolume > -1) {
            setGlobalVolume(getInverseVolume(audioVolume));

            if (getAudio() != null) {
                getAudio().setVolume(getVolume(audioVolume), false);
            }
        } else if (globalVideoVolume >= 0) {
            setGlobalVolume((float) globalVideoVolume);
        }

        Log.d("ProjectV360","project recovery done");
    }

    private float getInverseVolume(int audioVolume) {
        return 1f - getVolume(audioVolume);
    }

    /**
     * Maps level 1 to 0.5, level 0 to 0.33, and every other value to 1.
     */
    private float getVolume(int audioVolume) {
        if (audioVolume == 1) {
            return 0.5f;
        }

        if (audioVolume == 0) {
            return 0.33f;
        }

        return 1f;
    }

    private void clearGraphics() {
        getGraphics().clear();
        refreshTransitions();
    }

    /**
     * Needs a public constructor taking (int, Graphic, Graphic), since getConstructor only finds
     * public ones. Any reflection failure is passed up to the caller, which logs it.
     */
    private Transition createTransition(Class<?> transitionClass,int duration, Graphic graphic1, Graphic graphic2)
            throws NoSuchMethodException, IllegalAccessException, InstantiationException, InvocationTargetException
    {
        Constructor<?> ctor = transitionClass.getConstructor(Integer.TYPE,Graphic.class,Graphic.class);
        Transition transition = (Transition)ctor.newInstance(new Object[]{duration,graphic1,graphic2});

        return  transition;
    }

    public void sortOldestFirst()
    {
        sortGraphics(false);
    }

    public void sortNewestFirst()
    {
        sortGraphics(true);
    }


    /**
     * A null date counts as later than any real date. With newestFirst the arguments are swapped,
     * so graphics without a date come first in that ordering instead of last.
     */
    private int compareDates(Date date1, Date date2)
    {
        //Missing dates are ordered after known ones
        if (date1 == null && date2 == null)
        {
            return 0;
        }
        if (date1 == null) return 1;
        if (date2 == null) return -1;

        return date1.compareTo(date2);
    }

    private void sortGraphics(final boolean newestFirst)
    {
        //Fills in missing dates before sorting
        ensureGraphicDates();

        // Collections.sort is stable, so graphics with equal dates keep their current relative
        // order.
        Collections.sort(getGraphics(), new Comparator<Graphic>() {
            @Override
            public int compare(Graphic o1, Graphic o2) {

                if (newestFirst)
                {
                    return compareDates(o2.getDateTaken(), o1.getDateTaken());
                }
                else
                {
                    return compareDates(o1.getDateTaken(),o2.getDateTaken());
                }
            }
        });

        // Transitions follow list order, so they are re-synced after sorting.
        refreshTransitions();
    }

    private void ensureGraphicDates() {
        for (Graphic graphic : getGraphics())
        {
            if (graphic.getDateTaken() != null)
            {
                continue;
            }

            if (graphic instanceof Video)
            {
                Date date = UtilsMedia.getVideoDate(context,graphic.getFilePath());

                graphic.setDateTaken(date);
            }
            else if (graphic instanceof Image)
            {
                Date date = UtilsMedia.getImageDate(graphic.getFilePath());
                graphic.setDateTaken(date);
            }
        }
    }

    /**
     * Returns true when the saved file parses and either at least one graphic file still exists or
     * the audio passes recoverAudio's checks. The voice is not considered, and no project is
     * built.
     */
    public static boolean hasSavedProject(Context context) {

        if (!UtilsFile.fileExists(ConfigFile.getProjectFilePath(context))) {
            return false;
        }

        JSONObject json = readSavedJson(context);

        boolean graphicsRecovered = false;
        boolean audioRecovered = false;

        if (json != null)
        {
            List<Graphic> visuals = recoverGraphics(json);
            graphicsRecovered = visuals != null && !visuals.isEmpty();

            Audio audio = recoverAudio(json);
            audioRecovered = audio != null;
        }

        return graphicsRecovered || audioRecovered;
    }

    /**
     * Returns null when the file content cannot be parsed. A read failure is only logged before
     * parsing is attempted.
     */
    private static JSONObject readSavedJson(Context context)
    {
        String content = "";
        final String sourceFilePath = ConfigFile.getProjectFilePath(context);
        try {
            content = UtilsFile.readFile(sourceFilePath);
        } catch (Exception e) {
            UtilsAndroid.logException("Could not retrieve project infos",e);
        }
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(content);
        } catch (JSONException e) {
            Log.w("ProjectV360","Could not create project from file : " + e.getMessage());
        }

        return jsonObject;
    }

    /**
     * Graphics whose files are gone are left out. A JSON error at any element stops the loop and
     * returns the graphics gathered so far.
     */
    private static List<Graphic> recoverGraphics(JSONObject json)
    {
        Graphic graphic;

        List<Graphic> visuals = new ArrayList<>();

        JSONArray videos;
        try {
            videos = json.getJSONArray("videos");

            //Now restore graphics that can be recovered
            for (int index = 0; index < videos.length(); index++) {

                JSONObject jsonObject = (JSONObject) videos.get(index);
                graphic = MediaBuilder.fromJson(jsonObject);
                File file = new File(graphic.getFilePath());
                if (file.exists()) {
                    visuals.add(graphic);
                }
            }
        } catch (JSONException e) {
            Log.w("ProjectV360","No videos can be recovered");
        }

        return visuals;
    }

    /**
     * Audio counts only when its path is non-empty, its file exists and its duration is at least
     * 1. Otherwise, or when there is no "audio" key, the method returns null.
     */
    private static Audio recoverAudio(JSONObject json)
    {
        JSONObject jsonObject;
        Audio audio;
        boolean audioIsValid = true;

        try {
            jsonObject = json.getJSONObject("audio");

            audio = new Audio(jsonObject);

            if (audio.getFilePath() == null || audio.getFilePath().isEmpty() || (!new File(audio.getFilePath()).exists())) {
                audioIsValid = false;
            }

            if (audio.getDuration() < 1) {
                audioIsValid = false;
            }

            if (audioIsValid) {
                return audio;
            }
        } catch (JSONException e) {
            Log.w("ProjectV360","No audio could be recovered");
        }

        return null;
    }

    /**
     * Method to convert our data structure to the encoder data format
     */
    public Project buildProject()
    {
        Builder builder = new Builder();
        EncoderBridge bridge = new EncoderBridge(builder);

        Audio audio = this.audio;

        if (audio != null)
        {
            audio.accept(bridge);
        }

        Voice voice = this.voice;

        if (voice != null)
        {
            voice.accept(bridge);
        }

        for (Graphic graphic : getGraphics())
        {
            graphic.accept(bridge);

            //Get transition
            Transition transition = transitionManager.findTransitionFor(graphic);

            if (transition != null)
            {
                transition.encodeWith(bridge);
            }
        }

        return  builder.build();
    }

    public void refreshTransitions()
    {
        syncTransitionManager();
    }

    private void syncTransitionManager()
    {
        // Guards the call in case the manager has not been created.
        if (transitionManager != null)
        {
            transitionManager.updateTransitions(graphics);
        }
    }
}
