/*
 * Shared constants: audio MIME types checked against track formats, a storage request code, a
 * click interval in milliseconds, a splash value, the jingle folder name, and file name patterns
 * for images and videos.
 */
package com.ixrora.video360editor.common;

public class Constants {

    public static final String AAC_MIME_TYPE = "audio/mp4a-latm";
    public static final String DEFAULT_MIME_TYPE = AAC_MIME_TYPE;
    public static final String MP3_MIME_TYPE = "audio/mpeg";
    public static final String AAC_MIME_TYPE_QF = "audio/mp4"; // No name for aac/m4a files

    public static final int READ_EXTERNAL_STORAGE = 0;
    public static final long IN_BETWEEN_CLICK_INTERVAL_MILLIS = 800;

    public static final int KEEP_ON_SPLASH = 2000;
    public static final String JINGLE_DIRECTORY = "jingles";
    /**
     * Matches a name without whitespace ending in one of the listed extensions, ignoring case,
     * e.g. "clip.MP4".
     */
    public static final String IMAGE_REGULAR_EXPRESSION = "([^\\s]+(\\.(?i)(jpg|png|jpeg))$)";
    public static final String VIDEO_REGULAR_EXPRESSION = "([^\\s]+(\\.(?i)(3gp|mp4|webm|mkv))$)";

}
