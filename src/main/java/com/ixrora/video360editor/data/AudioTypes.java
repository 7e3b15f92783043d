package com.ixrora.video360editor.data;

import com.ixrora.video360editor.media.audio.AudioItem;

public class AudioTypes {

    // check if audio uses a supported mime type
    public static boolean isSupportedAudio(AudioItem audio) {
        if (audio == null || audio.getMimeType() == null) {
            return false;
        }

        // The mime type is the one set by readAudioMetadata. Matching is exact and case-sensitive.
        return (audio != null && audio.getMimeType() != null && audio.getMimeType().equals("audio/mp4a-latm")) || audio.getMimeType().equals("audio/mpeg") || audio.getMimeType().equals("audio/mp4");
    }
}
