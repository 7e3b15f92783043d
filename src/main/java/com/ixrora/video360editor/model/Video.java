/*
 * Represents a video clip as a Graphic. It routes visitors to visitVideo and marks its JSON with
 * graphicType 0.
 */
package com.ixrora.video360editor.model;

import com.ixrora.video360editor.media.audio.AudioTrackInfos;
import com.ixrora.video360editor.utils.UtilsAndroid;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video
 */
public class Video extends Graphic {
    protected AudioTrackInfos audioTrackInfos;


    @Override
    protected void init(){
        super.init();
    }

    public Video(String filePath) {
        super(filePath);
    }

    public Video(Video video) {
        super(video);
    }

    public Video(int duration) {
        super(duration);
    }

    public Video(JSONObject jsonObject) { super(jsonObject);  }

    /**
     * Double dispatch: the visitor's video-specific handler receives this object.
     */
    @Override
    public void accept(MediaVisitor visitor) {
        visitor.visitVideo(this);
    }


    @Override
    public void release() {
    }

    /**
     * Adds the type marker to the base Graphic JSON. If that fails, the error is logged and the
     * object is returned without the marker.
     */
    @Override
    public JSONObject toJson() {
        JSONObject object = super.toJson();
        try {
            object.putOpt("graphicType", 0);
        } catch (JSONException e) {
            UtilsAndroid.logException("Impossible to save video to JSON",e);
        }
        return object;
    }
}
