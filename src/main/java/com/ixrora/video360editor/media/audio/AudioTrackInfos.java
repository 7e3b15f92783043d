/*
 * Holds an audio track's mime type, bit rate and sample rate, and answers format checks against
 * the MediaFormat mime constants. The no-argument constructor gives an empty mime type and -1 for
 * both rates. A mime type of NO_AUDIO marks a track without sound, which hasAudio reports.
 * isEqualTo compares all three fields.
 */
package com.ixrora.video360editor.media.audio;

import android.media.MediaFormat;

public class AudioTrackInfos {

    public static final String NO_AUDIO = "NO_AUDIO";

    private String mimeType;
    private int bitRate;
    private int sampleRate;

    public AudioTrackInfos() {
        mimeType = "";
        bitRate = -1;
        sampleRate = -1;
    }

    public AudioTrackInfos(String mimeType, int bitRate, int sampleRate) {
        this.mimeType = mimeType;
        this.bitRate = bitRate;
        this.sampleRate = sampleRate;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getBitRate() {
        return bitRate;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public boolean isEqualTo(AudioTrackInfos other) {
        // mimeType must be non-null because equals is called on it; the other object's mime type
        // may be null.
        return mimeType.equals(other.getMimeType()) && bitRate == other.bitRate && sampleRate == other.sampleRate;
    }

    public boolean isMP3() {
        return mimeType.equals(MediaFormat.MIMETYPE_AUDIO_MPEG);
    }

    // TODO: check actual AAC MIMETYPE
    public boolean isAAC() {
        return mimeType.equals(MediaFormat.MIMETYPE_AUDIO_AAC);
    }

    public boolean isDefaultFormat() {
        // Bit rate is ignored; e.g. AAC at 44100 Hz gives false.
        return mimeType.equals(MediaFormat.MIMETYPE_AUDIO_AAC) && sampleRate == 48000;
    }

    public boolean hasAudio() {
        // The empty mime type from the no-argument constructor counts as having audio.
        return !mimeType.equals(NO_AUDIO);
    }
}
