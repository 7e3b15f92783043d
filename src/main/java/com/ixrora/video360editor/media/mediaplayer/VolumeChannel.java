/*
 * Named volume level, starting at full volume 1, that reports each change to the listener given at
 * construction.
 */
package com.ixrora.video360editor.media.mediaplayer;

/**
 * VolumeChannel to make volume changes easier
 */
public class VolumeChannel {


    interface VolumeChangeListener {
        void onVolumeChanged(VolumeChannel channel);
    }

    String name;
    float volume;

    VolumeChangeListener listener;

    public VolumeChannel(String name, VolumeChangeListener listener) {
        this.name = name;
        this.listener = listener;
        this.volume = 1f;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        // The listener is notified on every call, even when the value is unchanged, so it must not
        // be null.
        this.listener.onVolumeChanged(this);
    }



    public String getName() {
        return name;
    }

    public float getVolume() {
        return volume;
    }
}
