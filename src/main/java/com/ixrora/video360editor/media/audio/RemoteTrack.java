/*
 * Holds one track read from a Parse object: preview URL, title, countries, artists, images, an ID
 * and a stock analysis map. fromParseObject fills the fields so that array fields are empty rather
 * than null when absent and the analysis map is always present, with ImageInfo.fromJson parsing
 * each image entry.
 */
package com.ixrora.video360editor.media.audio;

import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteTrack {

    public static class ImageInfo {

        private int width;
        private int height;

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        private String url;

        /**
         * getInt and getString throw JSONException when a key is missing or has the wrong type.
         */
        public static ImageInfo fromJson(JSONObject json) throws JSONException {

            ImageInfo info = new ImageInfo();
            info.setWidth(json.getInt("width"));
            info.setHeight(json.getInt("height"));
            info.setUrl(json.getString("url"));
            return info;
        }
    }

    private String previewUrl;
    private String title;
    private String[] countries;
    private String[] artists;
    private ImageInfo[] images;
    private String spotifyId;
    private Map<String, Object> stockAnalysis;
    private String id;

    public RemoteTrack() {
        stockAnalysis = new HashMap<>();
    }

    public static RemoteTrack fromParseObject(ParseObject parseObject) {

        RemoteTrack track = new RemoteTrack();
        // The Parse object ID is what AudioManager2 compares to tell tracks apart.
        track.id = parseObject.getObjectId();
        track.previewUrl = parseObject.getString("preview_url");
        track.title = parseObject.getString("title");
        // A value stored under these keys must be a list, or the cast fails.
        track.countries = parseObject.get("countries") != null ? ((List<String>) parseObject.get("countries")).toArray(new String[0]) : new String[0];
        track.artists = parseObject.get("artists") != null ? ((List<String>)parseObject.get("artists")).toArray(new String[0]) : new String[0];
        track.spotifyId = parseObject.getString("spotifyId");
        List<ImageInfo> infoList = new ArrayList<>();
        if (parseObject.get("images") != null) {
            // A JSONException from any entry ends the loop, so images parsed before it are kept
            // and the rest dropped: with three images where the second lacks "url", only the first
            // remains.
            try {
                JSONArray jsonArray = parseObject.getJSONArray("images");
                for (int i=0; i < jsonArray.length(); i++) {
                    infoList.add(ImageInfo.fromJson(jsonArray.optJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        track.images = infoList.toArray(new ImageInfo[0]);
        Map<String, Object> map = (Map<String, Object>) parseObject.get("stock_analysis");
        // Entries are copied into this track's own map, which stays empty, never null, when the
        // object has no "stock_analysis".
        track.stockAnalysis.putAll(map != null ? map : new HashMap<String, Object>());
        return track;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public String getTitle() {
        return title;
    }

    public String[] getArtists() {
        return artists;
    }

    public ImageInfo[] getImages() {
        return images;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getStockAnalysis() {
        return stockAnalysis;
    }
}
