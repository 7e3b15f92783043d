/*
 * Fades the first media out to the background over the last half of the duration, then fades the
 * second media in over the first half of its range, with no overlap between clips. Both media
 * share one progress scale: 0 to 0.5 on the first and 0.5 to 1 on the second.
 */
package com.ixrora.video360editor.model.transitions.model.types.color;

import com.ixrora.video360editor.model.Graphic;
import com.ixrora.video360editor.model.Media;
import com.ixrora.video360editor.model.transitions.TransitionResult;
import com.ixrora.videoencoder.transitions.FadeBlack;

public class TransitionFadeToBlack extends TransitionColor {

    public TransitionFadeToBlack(int duration, Graphic matchingGraphic, Graphic nextGraphic) {
        super(duration, matchingGraphic, nextGraphic);
    }

    @Override
    public boolean isActiveAt(Media media, int frame) {
        // For the first media there is no upper bound here, but resultAt still rejects positions
        // beyond duration. For the second media only the upper bound is checked.
        return startsWith(media) ? frame >= getStartPosition() : endsWith(media) && frame <= getEndPosition();
    }

    @Override
    public TransitionResult computeFrame(Media media, int frame, int positionInTransition, float progressInTransition) {
        float alpha;
        if (startsWith(media))
            alpha = 1f - 2f * progressInTransition;
        else if (endsWith(media))
            alpha = (progressInTransition - 0.5f) * 2f;
        else
            alpha = 0f;

        currentGraphicColor.setAlpha(alpha);
        nextGraphicColor.setAlpha(0f);
        // The returned alphas are fixed at 1 and 0. The fade comes from the current color's alpha
        // over the background, with crossfade off.
        return new TransitionResult(currentGraphicColor, nextGraphicColor, backgroundColor, 1f, 0f, false);
    }

    @Override
    protected int getStartPosition() {
        // This uses integer division, so a duration of 31 uses 15 frames on each side.
        return firstMedia.getTrimMaxTmp() - duration / 2;
    }

    @Override
    protected int getEndPosition() {
        return secondMedia.getTrimMinTmp() + duration / 2;
    }

    @Override
    protected int getPositionInTransition(Media media, int frame) {
        if (!involvesMedia(media))
            return -1;

        return (media.equals(firstMedia))
                ? frame - getStartPosition()
                : frame - secondMedia.getTrimMinTmp() + duration / 2;
    }

    @Override
    public Class getEncoderClass() {
        return FadeBlack.class;
    }

    @Override
    public int getOverlap() {
        return 0;
    }

}
