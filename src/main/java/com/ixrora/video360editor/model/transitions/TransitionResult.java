/*
 * Carries the drawing parameters one transition yields for one frame. It also carries the started
 * and finished flags that TransitionManager sets around a transition's first and last frames.
 * Colors are stored as the given references, not copied.
 */
package com.ixrora.video360editor.model.transitions;

import com.ixrora.video360editor.model.Color;

public class TransitionResult {

    private boolean started;
    private boolean finished;
    private Color currentColor;
    private Color nextColor;
    private Color backgroundColor;
    private float currentAlpha;
    private float nextAlpha;
    private boolean crossfade;


    /**
     * Defaults shared by both constructors: both flags off, no crossfade and an opaque black
     * background. Colors stay null and alphas stay zero unless the full constructor sets them.
     */
    private void reset() {
        started = false;
        finished = false;
        crossfade = false;
        backgroundColor = new Color(0f, 0f, 0f, 1f);
    }

    /**
     * This no-argument form is the one TransitionManager uses for its empty finished marker.
     */
    public TransitionResult() {
        reset();
    }

    public TransitionResult(Color currentColor, Color nextColor, Color backgroundColor, float currentAlpha, float nextAlpha, boolean crossfade) {
        reset();
        this.currentColor = currentColor;
        this.nextColor = nextColor;
        this.backgroundColor = backgroundColor;
        this.currentAlpha = currentAlpha;
        this.nextAlpha = nextAlpha;
        this.crossfade = crossfade;
    }

    public Color getCurrentColor() {
        return currentColor;
    }

    public Color getNextColor() {
        return nextColor;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public float getCurrentAlpha() {

        return currentAlpha;
    }

    public float getNextAlpha() {
        return nextAlpha;
    }


    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isCrossfade() {
        return crossfade;
    }


}
