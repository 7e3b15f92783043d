/*
 * Blends the end of the first media into the next one. Over the last duration frames of the first
 * media, its alpha falls from 1 to 0 while the next media's alpha rises from 0 to 1.
 */
package com.ixrora.video360editor.model.transitions.model.types.color;

import android.util.Log;

import com.ixrora.video360editor.model.Graphic;
import com.ixrora.video360editor.model.Media;
import com.ixrora.video360editor.model.transitions.TransitionResult;
import com.ixrora.videoencoder.transitions.FadeCross;

public class TransitionCrossfade extends TransitionColor {

    public TransitionCrossfade(int duration, Graphic matchingGraphic, Graphic nextGraphic) {
        super(duration, matchingGraphic, nextGraphic);
    }

    /**
     * Makes the debug log fire once per instance.
     */
    private boolean logged = false;
    @Override
    public TransitionResult computeFrame(Media media, int frame, int positionInTransition, float progressInTransition) {
        if (!logged) {
            Log.d("5432", "start crossfade");
            logged = true;
        }
        // Example: trim max 300, duration 30 and frame 285 give position 15 and progress 0.5, so
        // both alphas are 0.5. The returned result holds this transition's own Color objects,
        // which the next call changes again.
        float alpha1 = 1f - progressInTransition;
        currentGraphicColor.setAlpha(alpha1);
        nextGraphicColor.setAlpha(progressInTransition);
        return new TransitionResult(currentGraphicColor, nextGraphicColor, backgroundColor, alpha1, progressInTransition, true);

    }

    @Override
    public boolean isActiveAt(Media media, int frame) {
        // Only the first media is ever active. The window runs from trim max minus duration to
        // trim max, both inclusive.
        return media.equals(firstMedia) && frame >= getStartPosition() && frame <= getEndPosition();
    }

    @Override
    protected int getStartPosition() {
        return firstMedia.getTrimMaxTmp() - duration;
    }

    @Override
    protected int getEndPosition() {
        return firstMedia.getTrimMaxTmp();
    }

    @Override
    protected int getPositionInTransition(Media media, int frame) {
        if (!media.equals(firstMedia))
            return -1;

        return frame - getStartPosition();
    }

    @Override
    public int getOverlap() {
        // Overlap equals the duration, so TransitionManager starts the next media's visible range
        // this many frames early.
        return getDuration();
    }

    @Override
    public Class getEncoderClass() {
        return FadeCross.class;
    }

}
