package com.ixrora.video360editor.data;

import com.ixrora.video360editor.media.audio.AudioItem;

public class AudioTypes {

    // check if audio uses a supported mime type
    public static boolean isSupportedAudio(AudioItem audio) {
        if (audio == null || audio.getSourceUrl() == null) {
            return false;
        }

        // The source URL field holds the mime type here, as set by readAudioMetadata. Matching is
        // exact and case-sensitive.
        return (audio != null && audio.getSourceUrl() != null && audio.getSourceUrl().equals("audio/mp4a-latm")) || audio.getSourceUrl().equals("audio/mpeg") || audio.getSourceUrl().equals("audio/mp4");
    }
}
