/*
 * Integer codes for a volume rule: NO_RULE is -1, and DEFAULT equals NO_VIDEO_SOUND (2).
 */
package com.ixrora.video360editor.media.audio;

public class VolumeState {

    public static final int NO_RULE = -1;
    public static final int LOW_AUDIO = 0;
    public static final int NORMAL_AUDIO = 1;
    public static final int NO_VIDEO_SOUND = 2;
    public static final int DEFAULT = NO_VIDEO_SOUND;
}
