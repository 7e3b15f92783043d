/*
 * A still image shown for a fixed duration. It holds an OpenGL texture id that loadTexture creates
 * and release frees, with -1 marking no texture. toJson tags it with graphicType 1, which
 * MediaBuilder.fromJson uses to rebuild an Image.
 */
package com.ixrora.video360editor.model;

import com.ixrora.video360editor.ui.opengl.GLUtilsInternal;
import com.ixrora.video360editor.utils.UtilsAndroid;

import org.json.JSONException;
import org.json.JSONObject;

public class Image extends Graphic {

    private int textureId;

    public Image(String filename) {
        super(filename);
    }

    public Image(Image image) {
        super(image);
    }

    public Image(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    protected void init() {
        // super.init() must run so that Graphic's focus array exists; setDuration also resets both
        // trim ranges to 0..10000.
        super.init();
        setDuration(10000); // 10 seconds in ms
        textureId = -1;
    }

    public void loadTexture() {
        if(this.isLoaded()) {
            // Frees the current texture first, so a reload does not leave the previous texture
            // allocated.
            release();
        }

        textureId = GLUtilsInternal.getGLTextureFromImage(this);
    }

    public boolean isLoaded() {
        return textureId != -1;
    }

    @Override
    public void release() {

        if(isLoaded()) {
            GLUtilsInternal.releaseTexture(textureId);
            // Reset so that a second release is a no-op.
            textureId = -1;

            GLUtilsInternal.checkGlError("release");
        }

    }

    @Override
    public void accept(MediaVisitor visitor) {
        visitor.visitImage(this);
    }

    public int getTextureId() {
        return this.textureId;
    }

    @Override
    public int getDuration() {
        int duration = super.getDuration();
        if(duration <= 0){
            duration = 5000;
        }

        return duration;
    }

    public void cycleDuration(){

        // Steps 2000 → 5000 → 10000 → 2000 and leaves other values unchanged. A stored -1 reads as
        // 5000 and so moves to 10000, and each step resets the trims.
        if(getDuration() == 2000)
            setDuration(5000);
        else if (getDuration() == 5000)
            setDuration(10000);
        else if (getDuration() == 10000)
            setDuration(2000);

    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.putOpt("graphicType", 1);
        } catch (JSONException e) {
            UtilsAndroid.logException("Impossible to save image to JSON", e);
        }
        return json;
    }
}
