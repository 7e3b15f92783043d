/*
 * Holds a clip's file path, its duration in milliseconds and two trim ranges: a pending one edited
 * by setTrimPercent, applyAutoTrim and resetTrim, and an applied one that applyTrim copies from
 * it. setDuration resets both ranges to the full clip, so the JSON constructor reads the trim
 * values after the duration to override that reset. toJson writes the same keys the JSON
 * constructor reads.
 */
package com.ixrora.video360editor.media;

import com.ixrora.video360editor.media.audio.AudioFormat;
import com.ixrora.video360editor.util.AppUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represent a video clip, where it's saved and how it's trimmed
 *
 * This class is to be serialized or deserialized into JSON
 *
 */
public class VideoClip implements Serializable {
	
	/**
	 * the video file path
	 */
	protected String filePath;
	
	/**
	 * duration of the video in milliseconds
	 */
	protected int duration = -1;
	
	/**
	 * applied video trimming positions (in milliseconds)
	 */
	protected int trimMin = -1;
	protected int trimMax = -1;

	/**
	 * pending trimming positions, applied by applyTrim
	 */
	protected int trimMaxTmp = -1;
	protected int trimMinTmp = -1;
	/**
	 * resourceId, creationDate and audio are not written by toJson.
	 */
	protected int resourceId = -1;

	protected boolean autoTrimmed = false;

	protected Date creationDate;

	protected AudioFormat audio;
	
	private VideoClip() {

	}
	
	public VideoClip(String filepath) {
		this();
		this.filePath = filepath;
	}

	/**
	 * setDuration resets both trim ranges to the full clip, so the source's trims and audio are
	 * not carried over; the creation Date reference is shared.
	 */
	public VideoClip(VideoClip clone) {
		this(clone.getFilePath());
		this.setResourceId(clone.getResourceId());
		this.setCreationDate(clone.getCreationDate());
		this.autoTrimmed = clone.isAutoTrimmed();
		this.setDuration(clone.getDuration());
	}
	
	public VideoClip(JSONObject json) {
		
		this();

		// A missing filePath or duration ends parsing here; the exception is only printed, and
		// fields not yet read keep -1.
		try {

			filePath = json.getString("filePath");
			this.setDuration(json.getInt("duration"));

			trimMin = json.optInt("trimMin",trimMin);
			trimMax = json.optInt("trimMax",trimMax);

			trimMinTmp = json.optInt("trimMinTmp",trimMinTmp);
			trimMaxTmp = json.optInt("trimMaxTmp",trimMaxTmp);

			autoTrimmed = json.optBoolean("autoTrimmed",false);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getResourceId() {
		return resourceId;
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getDuration() {
		return duration;
	}

	public boolean isAutoTrimmed() {
		return autoTrimmed;
	}

	/**
	 * Uses the applied range, so the result changes only after applyTrim.
	 */
	public int getTrimmedDuration() {
		return trimMax - trimMin;
	}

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

	public int getTrimMaxTmp() {
		return trimMaxTmp;
	}

	public void setTrimPercent(int pminTrim, int pmaxTrim) {
		autoTrimmed = false; // reset autotrimmed if it was before
		// Percentages map onto the duration: with a duration of 10,000 ms, setTrimPercent(10, 90)
		// gives trimMinTmp 1000 and trimMaxTmp 9000.
		trimMinTmp = (int)(duration * (pminTrim/100.0f));
		trimMaxTmp = (int)(duration * (pmaxTrim/100.0f));
	}

	public void applyAutoTrim() {
		// Cuts the last 2000 ms only if the clip is longer than 2 s and the pending end is
		// untouched: duration 5000 with trimMaxTmp 5000 becomes 3000.
		if(duration > 2000) {
			if (trimMaxTmp == duration) {
				trimMaxTmp = duration - 2000;
				autoTrimmed = true;
			}
		}
	}

	public void resetTrim(){
		trimMaxTmp = duration;
		autoTrimmed = false;
	}

	public int getTrimMinPercent()
	{
		// The float cast avoids integer division, and the result truncates: 1500 of 4000 ms gives
		// 37.
		float time = (float)trimMinTmp / duration;
		return (int)(time*100);
	}

	public int getTrimMaxPercent()
	{
		float time = (float)trimMaxTmp / duration;
		return (int)(time*100);
	}

	public boolean isTrimmed()
	{
		// The -1 checks make a clip whose duration was never set report as untrimmed.
		boolean isTrimmed = !(trimMinTmp == 0 && trimMaxTmp == duration);
		return isTrimmed && trimMinTmp != -1 && trimMaxTmp != -1;
	}

	public void applyTrim()
	{
		trimMin = trimMinTmp;
		trimMax = trimMaxTmp;
	}
	
	public JSONObject toJson() {
		
		JSONObject json = new JSONObject();
		
		try {
			json.put("filePath", filePath);
			json.put("duration", duration);

			json.put("trimMin", trimMin);
			json.put("trimMax", trimMax);

			json.put("trimMinTmp", trimMinTmp);
			json.put("trimMaxTmp", trimMaxTmp);

			json.put("autoTrimmed", autoTrimmed);

		} catch (JSONException e) {
			AppUtils.logAndThrow("Impossible to save video to JSON : " + e.getMessage());
		}
		
		return json;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public AudioFormat getAudio() {
		return audio;
	}

	public void setAudio(AudioFormat audio) {
		this.audio = audio;
	}
}
