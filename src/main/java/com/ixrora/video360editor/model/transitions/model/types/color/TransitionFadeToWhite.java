/*
 * Uses the same timing and alpha curves as the fade to black, but against an opaque white
 * background and with the white fade encoder. Each side logs a debug line once per instance, the
 * first time it is computed.
 */
package com.ixrora.video360editor.model.transitions.model.types.color;

import android.util.Log;

import com.ixrora.video360editor.model.Color;
import com.ixrora.video360editor.model.Graphic;
import com.ixrora.video360editor.model.Media;
import com.ixrora.video360editor.model.transitions.TransitionResult;
import com.ixrora.videoencoder.transitions.FadeWhite;

public class TransitionFadeToWhite extends TransitionFadeToBlack {

    public TransitionFadeToWhite(int duration, Graphic matchingGraphic, Graphic nextGraphic) {
        super(duration, matchingGraphic, nextGraphic);
        // Replaces the black background set by TransitionColor; the current color is already
        // opaque white.
        backgroundColor = new Color(1f, 1f, 1f, 1f);
    }


    /**
     * There is one flag per side, so the fade-out and the fade-in each log at most once.
     */
    boolean startLogged = false, endLogged = false;
    @Override
    public TransitionResult computeFrame(Media media, int frame, int positionInTransition, float progressInTransition) {
        float alpha;
        if (startsWith(media)) {
            if (!startLogged) {
                Log.d("4321", "fade to white start");
                startLogged = true;
            }
            // This alpha math is repeated from TransitionFadeToBlack.computeFrame rather than
            // inherited, so a change to either curve has to be made in both copies.
            alpha = 1f - 2f * progressInTransition;
        } else if (endsWith(media)) {
            if (!endLogged) {
                Log.d("4321", "fade to white end");

                endLogged = true;
            }
            alpha = (progressInTransition - 0.5f) * 2f;
        }
        else
            alpha = 0f;

        currentGraphicColor.setAlpha(alpha);
        nextGraphicColor.setAlpha(0f);
        return new TransitionResult(currentGraphicColor, nextGraphicColor, backgroundColor, 1f, 0f, false);
    }

    @Override
    public Class getEncoderClass() {
        return FadeWhite.class;
    }
}
