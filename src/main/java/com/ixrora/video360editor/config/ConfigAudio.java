/*
 * Checks whether an audio track's format is one the editor accepts, and holds the default sample
 * rate.
 */
package com.ixrora.video360editor.config;

import com.ixrora.video360editor.common.Constants;
import com.ixrora.video360editor.media.audio.Audio;

/**
 * Util class for media configurations
 *
 */
public class ConfigAudio {

    public static final int DEFAULT_SAMPLE_RATE = 48000;

    /**
     * True only when audio and its MIME type are non-null and the type exactly equals the AAC, MP3
     * or "audio/mp4" constant.
     */
    public static boolean audioIsSupported(Audio audio) {
        return audio != null && audio.getMimeType() != null && (audio.getMimeType().equals(Constants.AAC_MIME_TYPE)
                || audio.getMimeType().equals(Constants.MP3_MIME_TYPE) || audio.getMimeType().equals(Constants.AAC_MIME_TYPE_QF));
    }
}
