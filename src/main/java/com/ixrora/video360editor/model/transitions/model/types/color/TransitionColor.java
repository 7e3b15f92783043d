/*
 * Gives each color-based transition its own Color objects: an opaque black background, an opaque
 * white for the current graphic and a transparent white for the next one. Subclasses change the
 * alphas on every frame.
 */
package com.ixrora.video360editor.model.transitions.model.types.color;

import com.ixrora.video360editor.model.Color;
import com.ixrora.video360editor.model.Graphic;
import com.ixrora.video360editor.model.transitions.model.Transition;

public abstract class TransitionColor extends Transition {

    protected Color backgroundColor;
    protected Color currentGraphicColor;
    protected Color nextGraphicColor;


    public TransitionColor(int duration, Graphic matchingGraphic, Graphic nextGraphic) {
        super(duration, matchingGraphic, nextGraphic);
        backgroundColor = new Color(0f, 0f, 0f, 1f);
        currentGraphicColor = new Color(1f, 1f, 1f, 1f);
        nextGraphicColor = new Color(1f, 1f, 1f, 0f);
    }
}
