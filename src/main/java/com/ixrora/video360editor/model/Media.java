/*
 * Base model for timeline media: a file path or resource id, a duration, a trim range and a
 * volume, with JSON persistence that subclasses extend. Trimming has two layers: the Tmp bounds
 * are edited by the percent, setTrimTmp and auto-trim methods, and applyTrim commits them to
 * trimMin and trimMax. setDuration resets both layers to the full length. Every constructor chains
 * through the private one, so a subclass's init() runs before any subclass field initializer or
 * constructor body.
 */
package com.ixrora.video360editor.model;

import com.ixrora.video360editor.utils.UtilsAndroid;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Media implements Serializable {

    protected String filePath;
    protected Date dateTaken;
    /**
     * When true, setVolume ignores calls that do not freeze; only resetVolume clears it.
     */
    protected boolean volumeFrozen = false;
    private int duration = -1;
    protected int trimMax = -1, trimMin = -1;
    protected int trimMaxTmp = -1, trimMinTmp = -1;
    protected int resourceID = -1;
    protected boolean isAutoTrimmed = false, isAutoTrimmedStart = false;
    protected float volume = 1.0f;
    protected String parentVideoFilePath;

    private Media() {
        init();
    }

    public Media(String filePath) {
        this();
        this.filePath = filePath;
    }

    public Media(int resourceID) {
        this();
        this.resourceID = resourceID;
    }

    public Media(Media duplicateMedia){
        this();
        copyProperties(duplicateMedia, false, true);
    }

    /**
     * getString and getInt throw when filePath or duration is missing; the catch only prints the
     * trace, and every later field keeps its earlier value. setDuration must come before the trim
     * reads, because it resets the trims and supplies the fallbacks for absent keys.
     */
    public Media(JSONObject jsonObject) {
        this();
        try {
            filePath = jsonObject.getString("filePath");
            setDuration(jsonObject.getInt("duration"));
            trimMin = jsonObject.optInt("trimMin", trimMin);
            trimMax = jsonObject.optInt("trimMax", trimMax);
            trimMinTmp = jsonObject.optInt("trimMinTmp", trimMinTmp);
            trimMaxTmp = jsonObject.optInt("trimMaxTmp", trimMaxTmp);
            isAutoTrimmed = jsonObject.optBoolean("autoTrimmed", false);
            isAutoTrimmedStart = jsonObject.optBoolean("autoTrimmedStart", false);
            parentVideoFilePath = jsonObject.optString("parentFilePath", null);
            volume = (float) jsonObject.optDouble("volume", 1);
            volumeFrozen = jsonObject.optBoolean("volumeFreezeState", false);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    protected abstract void init();

    public void copyProperties(Media media, boolean includesTrim, boolean includesFilename){

        // setDuration first resets both trim layers to the full length. With includesTrim, the
        // source's pending bounds become both the applied and the pending bounds here: a source
        // with trimMinTmp 2000 and trimMaxTmp 8000 yields 2000..8000 for both layers. Volume and
        // its freeze state are copied directly.
        this.setDuration(media.getDuration());
        this.dateTaken = media.getDateTaken();

        if(includesTrim) {
            trimMin = media.getTrimMinTmp();
            trimMinTmp = trimMin;
            trimMax = media.getTrimMaxTmp();
            trimMaxTmp = trimMax;

            isAutoTrimmed = media.isAutoTrimmed;
            isAutoTrimmedStart = media.isAutoTrimmedStart;
        }

        if(includesFilename){
            resourceID = media.getResourceID();
            filePath = media.getFilePath();
        }

        this.parentVideoFilePath = media.getParentVideoFilePath();
        this.dateTaken = media.getDateTaken();

        this.volume = media.getVolume();
        this.volumeFrozen = media.volumeFrozen;

    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getParentVideoFilePath() {
        return parentVideoFilePath;
    }

    public void setParentVideoFilePath(String parentVideoFilePath) {
        this.parentVideoFilePath = parentVideoFilePath;
    }

    public boolean hasParentVideo() {
        return (parentVideoFilePath != null && !parentVideoFilePath.isEmpty());
    }

    public int getResourceID() {
        return resourceID;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * isTrimmed tests the pending bounds, while the length uses the applied ones: applied bounds
     * of 2000..8000 in a 10000 ms item give 6000.
     */
    public int getTrimmedDuration() {
        if (isTrimmed()) {
            return (trimMax - trimMin);
        } else {
            return getDuration();
        }
    }

    /**
     * Any call discards both the applied and the pending trim, resetting them to 0..duration.
     */
    public void setDuration(int duration) {
        this.duration = duration;
        this.trimMax = duration;
        this.trimMin = 0;
        this.trimMaxTmp = duration;
        this.trimMinTmp = 0;
    }


    public int getTrimMinTmp() {
        return trimMinTmp;
    }

    public boolean hasMinTrim() {
        // True only strictly inside (0, duration); with a duration of -1 neither this nor
        // hasMaxTrim can hold.
        return trimMinTmp > 0 && trimMinTmp < duration;
    }

    public int getTrimMinOrZero() {
        return isTrimmed() ? getTrimMinTmp() : 0;
    }

    public int getTrimMin() {
        return trimMin;
    }

    public int getTrimMaxTmp() {
        return trimMaxTmp;
    }

    public boolean hasMaxTrim() {
        return trimMaxTmp > 0 && trimMaxTmp < duration;
    }

    public int getTrimMaxOrDuration() {
        return isTrimmed() ? getTrimMaxTmp() : duration;
    }

    public int getTrimMax() {
        return trimMax;
    }

    public boolean isTrimmed() {
        return hasMaxTrim() || hasMinTrim();
    }

    public void setTrimMinPercent(int percent) {
        // Takes a percentage of duration and truncates it: 25 of 10000 gives 2500. The auto-trim
        // flag clears only on a real change, so repeating the current value keeps undoAutoTrim
        // able to restore that end.
        int newTrimMinTmp = (int) (((float) duration) * (percent / 100.0f));
        if(newTrimMinTmp != trimMinTmp) {
            trimMinTmp = newTrimMinTmp;
            isAutoTrimmedStart = false;
        }
    }

    public void setTrimMaxPercent(int percent) {
        int newTrimMaxTmp = (int) (((float) duration) * (percent / 100.0f));
        if(newTrimMaxTmp != trimMaxTmp) {
            trimMaxTmp = newTrimMaxTmp;
            isAutoTrimmed = false;
        }
    }

    /**
     * No range or order checks are made; both auto-trim flags are cleared.
     */
    public void setTrimTmp(int minTrimTmp, int maxTrimTmp) {
        isAutoTrimmed = false;
        isAutoTrimmedStart = false;
        this.trimMinTmp = minTrimTmp;
        this.trimMaxTmp = maxTrimTmp;
    }

    /**
     * For media longer than 4 sec., trims 2 sec. from each end that is not trimmed yet.
     */
    public void autoTrim(){
        // Applies only to items strictly longer than 4000 ms: a 10000 ms item with untouched
        // bounds becomes 2000..8000 pending, and an end the user already moved is left alone.
        if(duration > 4*1000) {
            if (trimMaxTmp == duration) {
                trimMaxTmp = duration - 2*1000;
                isAutoTrimmed = true;
            }

            if (trimMinTmp == 0) {
                trimMinTmp = 2*1000;
                isAutoTrimmedStart = true;
            }
        }
    }

    /**
     * Restores only the ends that auto-trim changed, then clears both flags.
     */
    public void undoAutoTrim(){
        if (isAutoTrimmed) {
            trimMaxTmp = duration;
        }

        if (isAutoTrimmedStart){
            trimMinTmp = 0;
        }

        isAutoTrimmed = false;
        isAutoTrimmedStart = false;
    }

    public int getTrimMinPercent() {
        return (int) (((float) trimMinTmp) / duration * 100);
    }

    public int getTrimMaxPercent() {
        return (int) (((float) trimMaxTmp) / duration * 100);
    }

    /**
     * Commits the pending bounds; until it is called, getTrimMin and getTrimMax keep the previous
     * range.
     */
    public void applyTrim() {
        this.trimMin = trimMinTmp;
        this.trimMax = trimMaxTmp;
    }

    public void setVolume(float volume, boolean freeze) {
        // A frozen volume changes only through a freezing call: when frozen at 0.5, setVolume(0.8,
        // false) is ignored, while setVolume(0.8, true) applies and stays frozen.
        if(!this.volumeFrozen || freeze) {
            this.volumeFrozen = freeze;
            this.volume = volume;
        }
    }

    void resetVolume() {
        this.volumeFrozen = false;
        this.volume = 1;
    }


    public float getVolume(){
        return this.volume;
    }

    /**
     * Keys mirror the JSON constructor; putOpt leaves out a null parent path, which that
     * constructor reads back as null. dateTaken and resourceID are not saved.
     */
    public JSONObject toJson() {
        JSONObject output = new JSONObject();
        try {
            output.put("filePath", filePath);
            output.put("duration", duration);
            output.put("trimMin", trimMin);
            output.put("trimMax", trimMax);
            output.put("trimMinTmp", trimMinTmp);
            output.put("trimMaxTmp", trimMaxTmp);
            output.put("autoTrimmed", isAutoTrimmed);
            output.put("autoTrimmedStart", isAutoTrimmedStart);
            output.put("volume", volume);
            output.put("volumeFreezeState", volumeFrozen);
            output.putOpt("parentFilePath", parentVideoFilePath);
        } catch (JSONException e) {
            UtilsAndroid.logException("Impossible to save media to JSON", e);
        }
        return output;
    }

    public abstract void release();
    public abstract void accept(MediaVisitor visitor);

    public Date getDateTaken() {
        return dateTaken;
    }

    public void setDateTaken(Date dateTaken) {
        this.dateTaken = dateTaken;
    }
}
