/*
 * Visitor that feeds model media into an encoder Builder. Videos and images become numbered
 * frames, while audio and voice go to the music and voice-over tracks. Transitions are passed
 * through by a separate call. frameIndex counts only visual items in visit order, so the order of
 * visits fixes each frame's slot.
 */
package com.ixrora.video360editor.media.operations;

import com.ixrora.video360editor.model.Audio;
import com.ixrora.video360editor.model.Image;
import com.ixrora.video360editor.model.MediaVisitor;
import com.ixrora.video360editor.model.Video;
import com.ixrora.video360editor.model.Voice;
import com.ixrora.video360editor.model.transitions.model.Transition;
import com.ixrora.videoencoder.Builder;

/**
 * Converts domain model to java binding model of encoder
 */
public class EncoderBridge implements MediaVisitor {

    private Builder builder;
    /**
     * Next frame slot; only videos and images advance it, audio and voice leave it unchanged.
     */
    private int frameIndex = 0;

    public EncoderBridge(Builder builder) {
        this.builder = builder;
    }

    @Override
    public void visitVideo(Video video) {
        // Passes trim bounds and volume along with the path and duration, e.g. the first video
        // visited goes to slot 0.
        this.builder.addVideo(this.frameIndex, video.getFilePath(), video.getDuration(), video.getTrimMinTmp(), video.getTrimMaxTmp(), video.getVolume());
        this.frameIndex++;
    }

    @Override
    public void visitAudio(Audio audio) {
        this.builder.setMusic(audio.getFilePath(), audio.getDuration(), audio.getVolume());
    }

    @Override
    public void visitImage(Image image) {
        this.builder.addImage(this.frameIndex, image.getFilePath(), image.getDuration());
        this.frameIndex++;
    }

    @Override
    public void visitVoice(Voice voice) {
        this.builder.setVoiceOver(voice.getFilePath(), voice.getDuration(), voice.getVolume());
    }

    public void addTransition(Transition transition) {
        // Forwards the transition's encoder class, duration and overlap without changes.
        this.builder.withTransition(transition.getEncoderClass(), transition.getDuration(), transition.getOverlap());
    }

}
