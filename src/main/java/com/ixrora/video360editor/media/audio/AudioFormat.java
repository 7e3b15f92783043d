/*
 * Holds a track's codec MIME type, channel count and sample rate, defaulting to an empty codec and
 * -1 for both numbers, and answers format checks by comparing the codec with Android MediaFormat
 * constants.
 */
package com.ixrora.video360editor.media.audio;

import android.media.MediaFormat;

public class AudioFormat {

    private String codec = "";
    private int channels = -1;
    private int sampleRate = -1;

    public String getCodec() {
        return codec;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * All three fields must be equal; codec must not be null, since equals is called on it.
     */
    public boolean matches(AudioFormat other) {
        return codec.equals(other.getCodec()) && channels == other.channels && sampleRate == other.sampleRate;
    }

    public boolean isMpeg() {
        return codec.equals(MediaFormat.MIMETYPE_AUDIO_MPEG);
    }

    public boolean isAac() {
        return codec.equals(MediaFormat.MIMETYPE_AUDIO_AAC);
    }

    public boolean isAac48k() {
        return codec.equals(MediaFormat.MIMETYPE_AUDIO_AAC) && sampleRate == 48000;
    }

    /**
     * Any codec other than the literal "NO_AUDIO" counts, the default empty codec included.
     */
    public boolean hasAudio() {
        return !codec.equals("NO_AUDIO");
    }

}
