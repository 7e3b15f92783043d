/*
 * Builds Graphic instances by path file type, by copying an Image or Video, or from saved JSON; it
 * returns null when neither fits.
 */
package com.ixrora.video360editor.model;

import com.ixrora.video360editor.config.ConfigFile;
import com.ixrora.video360editor.utils.UtilsAndroid;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaBuilder {

    public static Graphic fromPath(String filePath){
        if(ConfigFile.isImageFile(filePath)){
            return new Image(filePath);
        } else if (ConfigFile.isVideoFile(filePath)){
            return new Video(filePath);
        }

        return null;
    }

    public static Graphic copyOf(Graphic video) {
        if(video instanceof Image) {
            return new Image((Image)video);
        } else if(video instanceof Video ) {
            return new Video((Video)video);
        }
        return null;
    }

    public static Graphic fromJson(JSONObject jsonGraphic){
        String filePath = "";
        try {
            filePath = jsonGraphic.getString("filePath");
            // Only graphicType 1, written by Image.toJson, yields an Image; a missing or different
            // value yields a Video. The catch is reached when filePath is absent, so fromPath then
            // gets an empty path.
            int graphicType = jsonGraphic.optInt("graphicType", 0);

            return (graphicType == 1)? new Image(jsonGraphic) : new Video(jsonGraphic);
        } catch (JSONException e) {
            UtilsAndroid.logException("Could not create graphic from JSON object", e);
        }

        return fromPath(filePath);
    }

}
