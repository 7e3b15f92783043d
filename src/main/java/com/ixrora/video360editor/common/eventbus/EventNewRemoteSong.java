/*
 * Event object that carries a RemoteTrack; the class has no getter for it.
 */
package com.ixrora.video360editor.common.eventbus;

import com.ixrora.video360editor.media.audio.RemoteTrack;

public class EventNewRemoteSong {

    private RemoteTrack audio;

    public EventNewRemoteSong(RemoteTrack audio) {
        this.audio = audio;
    }
}
