/*
 * Holder of video encoding settings whose toString prints them all on one line.
 */
package com.ixrora.video360editor.media.video;

/**
 * Model for video encoding information
 */

public class VideoEncodingInfo {

    private long timeBase;

    private int profile;
    private int preset;
    private int width;
    private int height;



    /**
     * -1 marks time base, profile, width and height as unset; preset starts at 0 instead.
     */
    public VideoEncodingInfo() {
        timeBase = -1;
        profile = -1;
        width = -1;
        height = -1;
        preset = 0;
    }



    @Override
    public String toString() {
        return "TBN: " + timeBase + ", Profile: " + profile + ", Preset: " + preset + ", Width: " + width + ", Height: " + height;
    }
}
