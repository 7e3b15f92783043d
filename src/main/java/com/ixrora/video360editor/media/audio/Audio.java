/*
 * Extends Media with song metadata: artist, title, an ID, local and remote thumbnail paths, a
 * remote file path, a metadata map, an in-memory thumbnail bitmap and a buffering flag. The JSON
 * constructor lets Media read the base fields, then reads artist, title, id and thumbnailPath each
 * in its own try block, so a missing key only logs a warning and leaves that field null.
 * toJSONObject adds those same four keys to Media's object. The remote paths, mime type, metadata
 * map, bitmap and buffering flag are not serialized.
 */
package com.ixrora.video360editor.media.audio;

import android.graphics.Bitmap;
import android.util.Log;

import com.ixrora.video360editor.media.Media;
import com.ixrora.video360editor.utils.UtilsAndroid;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Audio extends Media {

    private static final String TAG = "Audio";

    private String artist;
    private String title;
    private String mimeType;
    private String thumbnailPath;
    private String remoteThumbnailFilePath;
    private String remoteFilePath;
    /**
     * AudioManager compares this against stock entry ids to decide whether a remote track has
     * already been downloaded.
     */
    private String ID;
    private Map<String, Object> ID3Metadata;
    /**
     * Kept in memory only; neither the JSON constructor nor toJSONObject touches it.
     */
    private Bitmap thumbnailCache;
    private boolean buffering = false;

    public Audio(String filePath) {
        super(filePath);
    }

    public Audio(JSONObject jsonMedia) {
        super(jsonMedia);
        try {
            artist = jsonMedia.getString("artist");
        }
        catch (JSONException e) {
            Log.w(TAG, "could not recover audio artist");
        }
        try {
            title = jsonMedia.getString("title");
        }
        catch (JSONException e) {
            Log.w(TAG, "could not recover audio title");
        }
        try {
            ID = jsonMedia.getString("id");
        }
        catch (JSONException e) {
            Log.w(TAG, "could not recover audio ID");
        }
        try {
            thumbnailPath = jsonMedia.getString("thumbnailPath");
        }
        catch (JSONException e) {
            Log.w(TAG, "could not recover audio thumbnailPath");
        }

    }

    public String getArtist()
    {
        return artist;
    }

    public void setArtist(String a)
    {
        artist = a;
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
    public JSONObject toJSONObject()
    {
        // Base keys come first; a failure adding the audio keys goes to
        // UtilsAndroid.throwException, and the partly filled object is still returned.
        JSONObject jsonObject = super.toJSONObject();
        try {
            jsonObject.put("artist", artist);
            jsonObject.put("title", title);
            jsonObject.put("id", ID);
            jsonObject.put("thumbnailPath", thumbnailPath);
        }
        catch (JSONException e) {
            UtilsAndroid.throwException("Could not save audio to JSON : " + e.getMessage());
        }
        return jsonObject;
    }

    public String getThumbnailPath()
    {
        return thumbnailPath;
    }

    public void setThumbnailPath(String path)
    {
        thumbnailPath = path;
    }

    public Map<String, Object> getID3Metadata() {
        return ID3Metadata;
    }

    public void setID3Metadata(Map<String, Object> ID3Metadata) {
        this.ID3Metadata = ID3Metadata;
    }

    /**
     * AudioManager fills the remote paths from a stock entry's first thumbnail URL and its preview
     * URL.
     */
    public String getRemoteThumbnailFilePath() {
        return remoteThumbnailFilePath;
    }

    public void setRemoteThumbnailFilePath(String remoteThumbnailFilePath) {
        this.remoteThumbnailFilePath = remoteThumbnailFilePath;
    }

    public String getRemoteFilePath() {
        return remoteFilePath;
    }

    public void setRemoteFilePath(String remoteFilePath) {
        this.remoteFilePath = remoteFilePath;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public Bitmap getThumbnailCache() {
        return thumbnailCache;
    }

    public void setThumbnailCache(Bitmap thumbnailCache) {
        this.thumbnailCache = thumbnailCache;
    }

    public void setBuffering(boolean buffering) {
        this.buffering = buffering;
    }

    public boolean getBuffering() {
        return buffering;
    }
}
