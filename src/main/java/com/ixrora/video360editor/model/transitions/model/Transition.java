/*
 * Base of all transitions between a first and a second media. resultAt turns a frame into a
 * position through the subclass's getPositionInTransition and rejects positions outside 0 to
 * duration. It then passes the position and a 0-to-1 progress to computeFrame. Subclasses also
 * decide when they are active, how far they overlap the clips and which encoder class handles
 * them.
 */
package com.ixrora.video360editor.model.transitions.model;

import com.ixrora.video360editor.media.operations.EncoderBridge;
import com.ixrora.video360editor.model.Graphic;
import com.ixrora.video360editor.model.Media;
import com.ixrora.video360editor.model.transitions.TransitionResult;
import com.ixrora.video360editor.utils.UtilsAndroid;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Transition {

    /**
     * Length in frames; resultAt divides by it to get progress.
     */
    protected int duration;
    protected Media firstMedia;
    protected Media secondMedia;


    public Transition(int duration, Graphic matchingMedia, Graphic nextMedia) {
        this.duration = duration;
        this.firstMedia = matchingMedia;
        this.secondMedia = nextMedia;
    }

    public boolean involvesMedia(Media media) {
        return firstMedia.equals(media) || secondMedia.equals(media);
    }

    public boolean startsWith(Media media) {
        return firstMedia.equals(media);
    }

    public boolean endsWith(Media media) {
        // secondMedia may be null until TransitionManager.updateTransitions links one, so it is
        // checked here.
        return secondMedia != null && secondMedia.equals(media);
    }

    public TransitionResult resultAt(Media media, int frame) {
        TransitionResult foundResult = null;
        int positionInTransition = getPositionInTransition(media, frame);
        float progressInTransition;
        // Both ends are inclusive, so duration + 1 positions produce a result. Example: with
        // duration 30, position 15 gives progress 0.5, while position -1 or 31 gives null. With
        // duration 0, the float division at position 0 yields NaN instead of throwing.
        if (positionInTransition >= 0 && positionInTransition <= duration) {
            progressInTransition = (float) positionInTransition / (float) duration;
            foundResult = computeFrame(media, frame, positionInTransition, progressInTransition);
        }

        return foundResult;
    }

    public int getDuration() {
        return duration;
    }

    public abstract boolean isActiveAt(Media media, int frame);

    protected abstract int getStartPosition();

    protected abstract int getEndPosition();

    public abstract int getOverlap();

    public void setSecondMedia(Media secondMedia) {
        this.secondMedia = secondMedia;

    }

    /**
     * Writes only the caller's timeline index, the concrete class name and the duration; the media
     * are not stored. If a put fails, the error is logged and the partly filled object is
     * returned.
     */
    public JSONObject toJson(int timelineIndex) {
        JSONObject json = new JSONObject();

        try {
            json.put("startIndex", timelineIndex);
            json.put("class", getClass().getName());
            json.put("duration", duration);

        } catch (JSONException e) {
            UtilsAndroid.logError("Impossible to save transition to JSON", e);
        }

        return json;
    }


    public abstract TransitionResult computeFrame(Media media, int frame, int positionInTransition, float progressInTransition);

    protected abstract int getPositionInTransition(Media media, int frame);

    /**
     * Hands this transition to the encoder bridge; getEncoderClass names the encoder-side class
     * matching each subclass.
     */
    public void encodeWith(EncoderBridge encoderBridge) {
        encoderBridge.addTransition(this);
    }

    public abstract Class getEncoderClass();


}
