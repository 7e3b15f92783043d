package com.ixrora.video360editor.common.eventbus;

import com.ixrora.video360editor.media.audio.ParseStockAudio;

/**
 * An event-bus message announcing a newly available remote song.
 */
public class EventNewRemoteSong {

    private ParseStockAudio audio;

    public EventNewRemoteSong(ParseStockAudio audio) {
        this.audio = audio;
    }
}
