/*
 * Describes one audio track for the editor: a VideoClip file path plus artist, title, ID and
 * thumbnail data, with download and thumbnail URLs and an analysis map for tracks not yet on the
 * device. It round-trips through JSON via the JSONObject constructor and toJson, which share four
 * keys on top of whatever VideoClip stores itself; the bitmap, buffering and enabled fields are
 * runtime state only.
 */
package com.ixrora.video360editor.media.audio;

import android.graphics.Bitmap;
import android.util.Log;

import com.ixrora.video360editor.media.VideoClip;
import com.ixrora.video360editor.util.AppUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioItem extends VideoClip implements Serializable {

    private String id;
    private String artist;
    private String title;
    private String thumbnailUrl;
    private String mimeType;
    private String downloadUrl;
    private String thumbnailPath;
    /**
     * Transient fields are skipped by Java serialization and are never written by toJson, so a
     * reloaded item has no bitmap until setThumbnail is called again.
     */
    private transient Bitmap thumbnail;
    private transient boolean buffering = false;
    private transient boolean enabled = true;
    private Map<String, Object> analysis;

    public AudioItem(String filePath) {
        super(filePath);
    }

    /**
     * Each key is read on its own. A missing key only logs a warning and leaves that field null.
     * thumbnailUrl, mimeType, downloadUrl and analysis are not read back.
     */
    public AudioItem(JSONObject json) {

        // The same JSON object goes to VideoClip first, then this class reads its own four keys
        // from it.
        super(json);

        try {
            artist = json.getString("artist");
        } catch (JSONException e) {
            Log.w("Audio", "could not recover audio artist");
        }
        try {
            title = json.getString("title");
        } catch (JSONException e) {
            Log.w("Audio", "could not recover audio title");
        }
        try {
            id = json.getString("id");
        } catch (JSONException e) {
            Log.w("Audio", "could not recover audio ID");
        }
        try {
            thumbnailPath = json.getString("thumbnailPath");
        } catch (JSONException e) {
            Log.w("Audio", "could not recover audio thumbnailPath");
        }
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public JSONObject toJson() {

        // Adds four keys to the object VideoClip builds; they match the names the JSON constructor
        // reads. Android's JSONObject.put removes a key whose value is null, so a null field is
        // simply omitted and only logs a warning when read back.
        JSONObject json = super.toJson();
        try {
            json.put("artist", artist);
            json.put("title", title);
            json.put("id", id);
            json.put("thumbnailPath", thumbnailPath);
        } catch (JSONException e) {
            AppUtils.logAndThrow("Could not save audio to JSON : " + e.getMessage());
        }

        return json;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setAnalysis(Map<String, Object> analysis) {
        this.analysis = analysis;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * Returns the file name after the last separator, e.g. "/sdcard/app/song.mp3" gives
     * "song.mp3"; a path with no separator is returned whole, and null or empty gives "".
     */
    public String getLocalPath() {
        if (filePath == null || filePath.isEmpty()) {
            return "";
        }
        if (filePath.indexOf(File.separator) > -1) {
            return filePath.substring(filePath.lastIndexOf(File.separator) + 1);
        } else {
            return filePath;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setBuffering(boolean buffering) {
        this.buffering = buffering;
    }

    public boolean isBuffering() {
        return buffering;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
