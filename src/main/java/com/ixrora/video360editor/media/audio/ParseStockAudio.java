/*
 * Describes a stock track through one of two factories: one reads a Parse ParseObject, the other a
 * nested map with keys such as name, available_markets, artists (maps holding a name) and
 * album.images. Both factories leave countries, artists and thumbnails as arrays, empty when the
 * source lacks them. AudioManager reads the id, preview URL, title, artists, first thumbnail and
 * analysis map. Entries built from a map take their id from IdGenerator, and the map's own "id"
 * goes into spotifyId.
 */
package com.ixrora.video360editor.media.audio;

import com.parse.ParseObject;
import com.syleto.utils.IdGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ParseStockAudio {

    private String id;
    private String previewUrl;
    private String title;
    private String[] countries;
    private String[] artists;
    private ParseStockAudioThumbnail[] thumbnails;
    private String spotifyId;
    /**
     * Starts empty; only the ParseObject factory fills it, so map-built entries keep an empty map.
     */
    private Map<String, Object> stockAnalysis = new HashMap<>();

    public String getPreviewUrl() {
        return previewUrl;
    }

    public String getTitle() {
        return title;
    }

    public String[] getCountries() {
        return countries;
    }

    public String[] getArtists() {
        return artists;
    }

    public ParseStockAudioThumbnail[] getThumbnails() {
        return thumbnails;
    }

    public String getSpotifyId() {
        return spotifyId;
    }

    public void setSpotifyId(String spotifyId) {
        this.spotifyId = spotifyId;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getStockAnalysis() {
        return stockAnalysis;
    }

    public static ParseStockAudio from(ParseObject audio) {

        ParseStockAudio stockAudio = new ParseStockAudio();
        stockAudio.id = audio.getObjectId();
        stockAudio.previewUrl = audio.getString("preview_url");
        stockAudio.title = audio.getString("title");
        // The list casts are unchecked; a null field gives an empty array.
        stockAudio.countries = audio.get("countries") != null ? ((List<String>) audio.get("countries")).toArray(new String[0]): new String[]{};
        stockAudio.artists = audio.get("artists") != null ? ((List<String>) audio.get("artists")).toArray(new String[0]): new String[]{};
        stockAudio.spotifyId = audio.getString("spotifyId");

        List<ParseStockAudioThumbnail> thumnbnails = new ArrayList<>();
        if(audio.get("images") != null) {
            try {
                // A JSONException from any element ends the loop, and the thumbnails collected
                // before it are kept.
                JSONArray jsonThumnbails = audio.getJSONArray("images");
                for(int i = 0; i < jsonThumnbails.length(); i++) {
                    thumnbnails.add(ParseStockAudioThumbnail.from(jsonThumnbails.optJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        stockAudio.thumbnails = thumnbnails.toArray(new ParseStockAudioThumbnail[] {});
        Map<String,Object> stockAnalysis = ((Map<String,Object>) audio.get("stock_analysis"));
        // A missing stock_analysis leaves the map empty; otherwise its entries are copied into
        // this object's own map.
        stockAudio.stockAnalysis.putAll(stockAnalysis == null ? new HashMap<String, Object>() : stockAnalysis);
        return stockAudio;
    }

    /**
     * The map must contain an "album" map, which is dereferenced without a null check. Each image
     * needs integer height and width, because the Integer values are unboxed into int setters.
     */
    public static ParseStockAudio from(Map<String, Object> audio) {

        ParseStockAudio stockAudio = new ParseStockAudio();
        // Lookups by id in AudioManager match this entry only on the generated value.
        stockAudio.id = IdGenerator.getNextValue();//TODO: convarianza de valor
        stockAudio.previewUrl = (String) audio.get("preview_url");
        stockAudio.title = (String) audio.get("name");
        stockAudio.countries = audio.get("available_markets") != null ? ((List<String>) audio.get("available_markets")).toArray(new String[0]): new String[]{};
        List<String> artists = new ArrayList<>();
        if(audio.get("artists") != null ) {
            for (Object artist : (List<Object>)audio.get("artists")) {
                artists.add((String) ((Map<String, Object>) artist).get("name"));
            }
        }
        stockAudio.artists = artists.toArray(new String[]{});
        stockAudio.spotifyId = (String) audio.get("id");

        List<ParseStockAudioThumbnail> thumnbnails = new ArrayList<>();
        if(((Map<String,Object>)audio.get("album")).get("images") != null) {
                for(Object image : ((List)((Map<String,Object>)audio.get("album")).get("images") )) {

                    ParseStockAudioThumbnail thumbnail = new ParseStockAudioThumbnail();
                    thumbnail.setHeight((Integer) (((Map) image).get("height")));
                    thumbnail.setWidth((Integer) (((Map) image).get("width")));
                    thumbnail.setUrl((String) (((Map) image).get("url")));

                    thumnbnails.add(thumbnail);
                }
        }
        stockAudio.thumbnails = thumnbnails.toArray(new ParseStockAudioThumbnail[] {});
        return stockAudio;
    }

    /**
     * Size and URL of one cover image. Its from(JSONObject) requires width, height and url, and
     * throws JSONException if one is missing.
     */
    public static class ParseStockAudioThumbnail {
        private int width;
        private int height;
        private String url;

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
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

        public static ParseStockAudioThumbnail from(JSONObject thumbnail) throws JSONException {

            ParseStockAudioThumbnail stockThumbnail = new ParseStockAudioThumbnail();
            stockThumbnail.setWidth(thumbnail.getInt("width"));
            stockThumbnail.setHeight(thumbnail.getInt("height"));
            stockThumbnail.setUrl(thumbnail.getString("url"));

            return stockThumbnail;
        }
    }

}
