/*
 * Constants for activity navigation: an intent extra key, request codes for the media pickers and
 * project saving, and bundle keys for picker results.
 */
package com.ixrora.video360editor.config;

/**
 * Util class for misc configurations related to activities.
 *
 */

public class ConfigActivity {

    public static final String OPEN_FROM_SPLASH = "from_splash";

    /**
     * Each request code is distinct, so a result callback can tell which request returned.
     */
    public static final int REQUEST_PICKER = 1;
    public static final int REQUEST_PICKER_VIDEO = 2;
    public static final int REQUEST_PICKER_AUDIO = 3;
    public static final int REQUEST_SAVE_PROJECT = 4;

    public static final String REQUEST_PICKER_BUNDLE_MEDIA_TYPE = "media_type";
    public static final String REQUEST_PICKER_BUNDLE_MEDIAS = "selected_medias";
    public static final String REQUEST_PICKER_BUNDLE_NO_MEDIAS = "no_medias";
}
