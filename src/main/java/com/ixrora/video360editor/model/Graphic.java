/*
 * Adds 360° focus state to Media for visual items: a horizontal and vertical angle pair defaulting
 * to (90, 0), plus tiles and a pixel size. init() allocates the focus array while Media's
 * constructor runs, before the JSON constructor or copyProperties write into it. Only the focus is
 * copied and saved to JSON; toPixels maps focus plus an offset angle to wrapped integer
 * coordinates.
 */
package com.ixrora.video360editor.model;

import com.ixrora.video360editor.common.Logger;
import com.ixrora.video360editor.utils.UtilsAndroid;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Graphic extends Media {

    /**
     * Focus 360 creation
     */
    private float[] focus;
    /**
     * Like focus, this field has no initializer, so the value init() set during Media's
     * constructor survives; an initializer would run afterwards and overwrite it.
     */
    private int[][] tiles;
    private int width, height;


    /**
     *
     * INIT FUNCTIONS
     *
     */

    @Override
    protected void init() {
        focus = new float[]{90.0f, 0.0f};
        tiles = null;
    }
    public Graphic(String name) {
        super(name);
    }

    public Graphic(int id) {
        super(id);
    }

    public Graphic(Graphic graphic) {
        super(graphic);
    }

    public Graphic(JSONObject jsonObject) {
        super(jsonObject);
        focus[0] = (float) jsonObject.optDouble("focusX", 90.0);
        focus[1] = (float) jsonObject.optDouble("focusY", 0.0);

    }


    /**
     * UTILS FUNCTIONS
     *
     */

    @Override
    public void copyProperties(Media media, boolean includesTrim, boolean includesFilename) {

        super.copyProperties(media, includesTrim, includesFilename);

        if(media instanceof Graphic){
            Graphic graphic = (Graphic) media;
            // Copies the values into this item's own array, so the two items never share focus;
            // tiles and size are not copied.
            focus[0] = graphic.getFocusX();
            focus[1] = graphic.getFocusY();
        } else {
            Logger.warn("Graphic", "trying to clone other media properties not from Graphic");
        }

    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();

        try {
            json.putOpt("focusX", focus[0]);
            json.putOpt("focusY", focus[1]);
        } catch (JSONException e) {
            UtilsAndroid.logException("Impossible to save graphic to JSON", e);
        }

        return json;
    }


    /**
     *
     * FOCUS SETTERS AND GETTERS
     *
     */

    public void setFocus(float[] focus) {
        // Keeps the caller's array itself, and getFocus hands back that same array, so writes to
        // it change this item's focus; it needs at least two elements.
        this.focus = focus;
    }

    public float[] getFocus() {
        return focus;
    }

    public float getFocusX() {
        return focus[0];
    }

    public float getFocusY() {
        return focus[1];
    }

    public boolean isFocusChanged() {
        // Default focus is (90, 0)
        return focus[0] != 90f || focus[1] != 0f;
    }

    public int[] getCenterPixel() {
        return toPixels(0,0);
    }

    /**
     * Converts the vertical focus angle plus an edit angle into a wrapped coordinate.
     *
     * @param focusAngle    Angle focussed
     * @param editAngle     Angle to modify
     * @param focusYDefault Focus y default
     * @return converted coordinate
     */
    private int toPixelY(float focusAngle, float editAngle, float focusYDefault) {
        // Java's % keeps the sign of the dividend, so the value lies in (-360, 360) before the int
        // cast truncates it.
        int pixelY = (int) ((focusAngle + editAngle - focusYDefault) % 360);
        // Values past ±90 fold back by their remainder: 120 gives 90 - 30 = 60, and -120 gives -90
        // + 30 = -60.
        if (pixelY > 90 || pixelY < -90) {
            int rest = pixelY % 90;
            int moduleValue = ((pixelY < 0) ? -1 : 1) * rest;
            pixelY = (pixelY / 90) * 90 - ((pixelY < 0) ? -1 : 1) * moduleValue;
        }

        return pixelY;
    }

    public int[] toPixels(float focusAngleX, float focusAngleY) {
        return new int[]{
                toPixelX(focus[0], focusAngleX, 90f),
                toPixelY(focus[1], focusAngleY, 0f)
        };
    }

    /**
     * Converts the horizontal focus angle plus an edit angle into a coordinate in [-180, 180], negated.
     *
     * @param focusAngleX   Angle focussed
     * @param editAngleX    Angle to modify
     * @param focusXDefault Focus x default
     * @return converted coordinate
     */
    private int toPixelX(float focusAngleX, float editAngleX, float focusXDefault) {
        // The shift by 360 brings the value into [-180, 180] before it is negated; for example,
        // focusX 90 with offset 200 gives 200, which shifts to -160 and is returned as 160.
        float pixelX = (focusAngleX + editAngleX - focusXDefault) % 360;
        if (pixelX < -180f) pixelX += 360f;
        else if (pixelX > 180f) pixelX -= 360f;

        return (int) -(pixelX);
    }

    public int[][] getTiles() {
        return tiles;
    }

    public void setTiles(int[][] tiles) {
        this.tiles = tiles;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
