/*
 * Models an audio track: descriptive fields such as artist, title, id and thumbnail path sit on
 * top of the path, duration, trim and volume state inherited from Media. toJson and the JSON
 * constructor round-trip only four of these fields beyond Media's keys, while Java serialization
 * skips the transient thumbnail state. Visitors reach it through accept, and release has nothing
 * to free.
 */
package com.ixrora.video360editor.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixrora.video360editor.config.ConfigFile;
import com.ixrora.video360editor.utils.UtilsAndroid;

import java.io.File;
import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Audio extends Media implements Serializable {

    private String artist;
    private String title;
    private String id;
    private String album;

    private String thumbnailPath;

    //Don't serialize the bitmap
    private transient Bitmap thumbnail;
    /**
     * After Java deserialization these flags hold the type default false rather than these
     * initializers, because a Serializable class's field initializers do not run when an object is
     * read back.
     */
    private transient boolean thumbnailLoaded = false;
    private transient boolean thumbnailVisible = true;

    /**
     * Neither written by toJson nor read from JSON; genre, year and album are likewise kept only
     * in memory and in Java serialization.
     */
    private Map<String, Object> metadata;

    private String genre;
    private String year;

    public Audio(String filePath) {
        super(filePath);
    }

    /**
     * Media's JSON constructor loads the shared keys first. Each key here has its own try, so a
     * missing key only logs a warning and leaves that field null while the others still load.
     */
    public Audio(JSONObject jsonObject) {
        super(jsonObject);
        try {
            artist = jsonObject.getString("artist");
        } catch (JSONException e) {
            Log.w("Audio", "could not recover audio artist");
        }

        try {
            title = jsonObject.getString("title");
        } catch (JSONException e) {
            Log.w("Audio", "could not recover audio title");
        }

        try {
            id = jsonObject.getString("id");
        } catch (JSONException e) {
            Log.w("Audio", "could not recover audio ID");
        }

        try {
            thumbnailPath = jsonObject.getString("thumbnailPath");
        } catch (JSONException e) {
            Log.w("Audio", "could not recover audio thumbnailPath");
        }
    }

    @Override
    protected void init() {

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

    public void setAlbum(String album) {
        this.album = album;
    }

    /**
     * org.json drops a key whose value is null, so an unset artist is left out and reading it back
     * logs that warning.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("artist", artist);
            json.put("title", title);
            json.put("id", id);
            json.put("thumbnailPath", thumbnailPath);
        } catch (JSONException e) {
            UtilsAndroid.logException("Could not save audio to JSON", e);
        }
        return json;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    /**
     * A substring test, so any path that contains the config folder's absolute path anywhere
     * counts as inside.
     */
    public boolean isInConfigFolder(Context context) {
        File configFolder = ConfigFile.getConfigFolder(context);
        return filePath.contains(configFolder.getAbsolutePath());
    }


    /**
     * Returns the text after the last separator, the whole path when there is no separator, or an
     * empty string for a null or empty path; "/sdcard/Music/song.mp3" gives "song.mp3".
     */
    public String getFileName() {
        String fileName = "";

        if (filePath != null && !filePath.isEmpty()) {
            fileName = filePath;
            if (filePath.contains(File.separator)) {
                fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
            }
        }
        return fileName;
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

    public void setThumbnailLoaded(boolean thumbnailLoaded) {
        this.thumbnailLoaded = thumbnailLoaded;
    }

    public boolean isThumbnailLoaded() {
        return thumbnailLoaded;
    }

    public void setThumbnailVisible(boolean thumbnailVisible) {
        this.thumbnailVisible = thumbnailVisible;
    }

    public boolean isThumbnailVisible() {
        return thumbnailVisible;
    }

    @Override
    public void accept(MediaVisitor visitor) {
        visitor.visitAudio(this);
    }

    @Override
    public void release() {
        /* Do nothing */
    }
}
