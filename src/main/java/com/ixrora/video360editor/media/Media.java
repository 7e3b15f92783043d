/*
 * Holds a media file's path and length in milliseconds, plus two pairs of trim bounds: a saved
 * pair (trimMin/trimMax) and a working pair (trimMinTmp/trimMaxTmp). setDuration resets both pairs
 * to the full range. setTrimsByPercentage, remove2SecOfTrim and resetMaxTrim change only the
 * working pair. saveTrim copies the working pair into the saved one, and undoTrim copies it back.
 * getTrimMin and getTrimMax report the working pair. The JSON constructor and toJSONObject store
 * path, duration, both pairs and the auto-trim flag under fixed keys; resourceID, dateTaken and
 * audioTrackInfos are not written.
 */
package com.ixrora.video360editor.media;

import com.ixrora.video360editor.media.audio.AudioTrackInfos;
import com.ixrora.video360editor.utils.UtilsAndroid;
import com.ixrora.video360editor.utils.UtilsString;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Media {

    public static final int IMAGE = 1;
    public static final int VIDEO = 2;
    public static final int AUDIO = 3;

    private static final String JSON_KEY_FILEPATH = "filePath";
    private static final String JSON_KEY_DURATION = "duration";
    private static final String JSON_KEY_TRIMMIN = "trimMin";
    private static final String JSON_KEY_TRIMMAX = "trimMax";
    private static final String JSON_KEY_TRIMMIN_TEMP = "trimMinTmp";
    private static final String JSON_KEY_TRIMMAX_TEMP = "trimMaxTmp";
    private static final String JSON_KEY_AUTOTRIM_STATE = "autoTrimmed";

    /**
     * Length cut from the end of the working range by remove2SecOfTrim.
     */
    public static final int AUTOTRIM_DURATION_MS = 2000; // 2 seconds

    protected String filePath;
    protected int duration = -1; // duration of the video/audio in milliseconds
    protected int trimMin = -1; // in milliseconds
    protected int trimMax = -1; // in milliseconds
    /**
     * Working bounds; -1 means unset until setDuration or the JSON constructor assigns them, and
     * needsTrim reports false while either is -1.
     */
    protected int trimMinTmp = -1;
    protected int trimMaxTmp = -1;
    protected int resourceID = -1;

    protected boolean isAutoTrimmed = false;

    protected Date dateTaken;

    protected AudioTrackInfos audioTrackInfos;

    private Media() {
        // avoid usage of constructor without arguments!
    }

    public Media(String filePath) {
        this();
        this.filePath = filePath;
    }

    /**
     * The trims come from setDuration, so the copy starts at the full range [0, duration] whatever
     * the source's trims were, while its auto-trim flag is still copied. audioTrackInfos is not
     * copied.
     */
    public Media(Media copiedMedia) {
        this(copiedMedia.getFilePath());
        resourceID = copiedMedia.getResourceID();
        dateTaken = copiedMedia.getDateTaken();
        isAutoTrimmed = copiedMedia.isAutoTrimmed();
        setDuration(copiedMedia.getDuration());
    }

    /**
     * filePath and duration are required: if either key is missing, the JSONException is printed
     * and the rest is skipped, so duration and all trims may stay -1. setDuration runs first, so
     * each optInt falls back to the full-range value it just set when its trim key is absent.
     */
    public Media(JSONObject jsonVideo) {
        this();
        try {
            filePath = jsonVideo.getString(JSON_KEY_FILEPATH);
            setDuration(jsonVideo.getInt(JSON_KEY_DURATION));
            trimMin = jsonVideo.optInt(JSON_KEY_TRIMMIN, trimMin);
            trimMax = jsonVideo.optInt(JSON_KEY_TRIMMAX, trimMax);
            trimMinTmp = jsonVideo.optInt(JSON_KEY_TRIMMIN_TEMP, trimMinTmp);
            trimMaxTmp = jsonVideo.optInt(JSON_KEY_TRIMMAX_TEMP, trimMaxTmp);
            isAutoTrimmed = jsonVideo.optBoolean(JSON_KEY_AUTOTRIM_STATE, false);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getResourceID() {
        return resourceID;
    }

    public void setResourceID(int resourceID) {
        this.resourceID = resourceID;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isAutoTrimmed() {
        return isAutoTrimmed;
    }

    /**
     * Uses the saved pair, not the working one; e.g. saved 1000..5000 gives 4000.
     */
    public int getTrimmedDuration()  {
        return trimMax - trimMin;
    }

    /**
     * Discards any trims, saved or working, so calling it after editing loses them.
     */
    public void setDuration(int d) {
        duration = d;
        trimMax = duration;
        trimMin = 0;
        trimMaxTmp = duration;
        trimMinTmp = 0;
    }

    public int getTrimMin()  {
        return trimMinTmp;
    }

    public int getTrimMax() {
        return trimMaxTmp;
    }

    /**
     * Bounds are truncated after a float multiply; e.g. duration 10000 with 25 and 80 gives 2500
     * and 8000. The auto-trim flag is cleared even though the end may still be at full length.
     */
    public void setTrimsByPercentage(int startPercentage, int endPercentage) {
        isAutoTrimmed = false;
        trimMinTmp = (int) (duration * (startPercentage/100.0f));
        trimMaxTmp = (int) (duration * (endPercentage/100.0f));
    }

    public void remove2SecOfTrim() {
        // Cuts only while the working end is still at full length; e.g. 10000 becomes 8000, and a
        // second call changes nothing because 8000 no longer equals the duration. Media of 2000 ms
        // or less is left untouched.
        if(duration > AUTOTRIM_DURATION_MS && trimMaxTmp == duration) {
            trimMaxTmp = duration - AUTOTRIM_DURATION_MS;
            isAutoTrimmed = true;
        }
    }

    /**
     * Restores only the end; the working start keeps its value.
     */
    public void resetMaxTrim() {
        trimMaxTmp = duration;
        isAutoTrimmed = false;
    }

    /**
     * Truncates toward zero; e.g. trimMinTmp 2500 of 10000 gives 25.
     */
    public int getTrimMinPercent() {
        return (int) ((trimMinTmp / (float) duration) * 100);
    }

    public int getTrimMaxPercent() {
        return (int) ((trimMaxTmp / (float) duration) * 100);
    }

    /**
     * True when both working bounds are set and differ from [0, duration]; e.g. 0..10000 of 10000
     * gives false, and 0..8000 gives true.
     */
    public boolean needsTrim() {
        return (trimMinTmp != 0 || trimMaxTmp != duration)
                && trimMinTmp != -1 && trimMaxTmp != -1;
    }

    /**
     * Commits the working pair; getTrimmedDuration and toJSONObject's trimMin/trimMax reflect only
     * committed values.
     */
    public void saveTrim() {
        trimMin = trimMinTmp;
        trimMax = trimMaxTmp;
    }

    public void undoTrim() {
        trimMinTmp = trimMin;
        trimMaxTmp = trimMax;
    }

    public JSONObject toJSONObject() {
        JSONObject jsonVideo = new JSONObject();
        try {
            jsonVideo.put(JSON_KEY_FILEPATH, filePath);
            jsonVideo.put(JSON_KEY_DURATION, duration);
            jsonVideo.put(JSON_KEY_TRIMMIN, trimMin);
            jsonVideo.put(JSON_KEY_TRIMMAX, trimMax);
            jsonVideo.put(JSON_KEY_TRIMMIN_TEMP, trimMinTmp);
            jsonVideo.put(JSON_KEY_TRIMMAX_TEMP, trimMaxTmp);
            jsonVideo.put(JSON_KEY_AUTOTRIM_STATE, isAutoTrimmed);
        }
        catch (JSONException e) {
            // A put failure is handed to UtilsAndroid.throwException, and the object built so far
            // is still returned after that call.
            UtilsAndroid.throwException("Impossible to save video to JSON : " + e.getMessage());
        }
        return  jsonVideo;
    }

    public Date getDateTaken() {
        return dateTaken;
    }

    public void setDateTaken(Date dateTaken) {
        this.dateTaken = dateTaken;
    }

    /**
     * Two items match on equal path (compared by UtilsString.areEqual) and equal resourceID; dates
     * and trims are ignored.
     */
    public boolean hasSameSource(Media other) {
        return UtilsString.areEqual(this.filePath, other.getFilePath())
                && this.resourceID == other.getResourceID();
    }

    public AudioTrackInfos getAudioTrackInfos() {
        return audioTrackInfos;
    }

    public void setAudioTrackInfos(AudioTrackInfos audioTrackInfos) {
        this.audioTrackInfos = audioTrackInfos;
    }

}
