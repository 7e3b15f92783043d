/*
 * Draws three concentric stroked rings and animates them by flattening each circle into a line and
 * back. Each ring is tilted by a random angle that is drawn again every time its cycle repeats.
 * start builds one AnimatorSet with a looping 0→1 animator per ring, and in indeterminate mode it
 * also adds a reversing colour animator per ring. Only ring 0's animator triggers redraws, through
 * onAnimationUpdate, and onDraw reads every ring's current value to size its oval. In determinate
 * mode, setProgress sets the ring colours directly, and once progress reaches 1 the rings stop
 * repeating.
 */
package com.ixrora.video360editor.ui.customViews;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.ixrora.video360editor.R;

import java.util.Random;

/**
 * A View which can display a progress of completion or be used as an indeterminate progress bar.
 * This progress bar consists of 3 rings with the same center. Each ring's progress is independently
 * animated with a random initial rotation, and each ring's rotation duration is proportional to its
 * size. When the progress lies between 0% and 100%, the colour of each ring is interpolated
 * between a ring-specific initial colour (color0 attribute) and a ring-specific final colour
 * (color100 attribute).
 */
@SuppressWarnings("ALL")
public class RingProgressView extends View implements ValueAnimator.AnimatorUpdateListener {
    private boolean indeterminate;
    private float progress;

    /**
     * Largest radius and largest stroke among the rings. start uses their sum to scale each ring's
     * cycle length, and the recalculate methods keep them current when a setter changes a ring.
     */
    private int maxRadius;
    private float maxStroke;

    private static final long ROT_DURATION = 1500;
    private static final int NUM_RINGS = 3;
    /**
     * Exclusive upper bound, in degrees, for each ring's random tilt; 180 covers every distinct
     * orientation of an ellipse drawn around its own centre.
     */
    private static final int THETA_MAX = 180;

    private AnimatorSet animatorSet;
    private ArgbEvaluator colorEvaluator;
    private Random random;

    private int[] radii;
    private float[] strokeWidths;
    private int[] colors0;
    private int[] colors100;
    private Paint[] paints;

    /**
     * Per-ring tilt in degrees used by canvas.rotate in onDraw; it is drawn again at each repeat
     * of that ring's rotation animator.
     */
    private int[] thetas;
    /**
     * Stays null until start is first called; until then onDraw draws each ring as a plain circle.
     */
    private ValueAnimator[] rotationProgress;
    private ValueAnimator[] colorProgress;
    private RectF[] ovalDims;

    public RingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        indeterminate = false;
        progress = 0f;
        maxRadius = Integer.MIN_VALUE;
        // Float.MIN_VALUE is the smallest positive float, not the most negative one; the loop
        // below replaces it with the largest stroke width whenever a width exceeds it.
        maxStroke = Float.MIN_VALUE;
        animatorSet = null;
        colorEvaluator = new ArgbEvaluator();
        random = new Random();

        radii = new int[NUM_RINGS];
        strokeWidths = new float[NUM_RINGS];
        colors0 = new int[NUM_RINGS];
        colors100 = new int[NUM_RINGS];
        paints = new Paint[NUM_RINGS];

        thetas = new int[NUM_RINGS];
        rotationProgress = new ValueAnimator[NUM_RINGS];
        colorProgress = new ValueAnimator[NUM_RINGS];
        ovalDims = new RectF[NUM_RINGS];
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RingProgressView, 0, 0);

        try {
            indeterminate = a.getBoolean(R.styleable.RingProgressView_ringValueIndeterminate, false);
            progress = a.getFloat(R.styleable.RingProgressView_ringValue, 0f);

            // Fallback values are raw pixels, not dp, because getDimensionPixelSize returns its
            // default unchanged: 80, 60 and 40 px for the three rings.
            radii[0] = a.getDimensionPixelSize(R.styleable.RingProgressView_ringRadius1, 80);
            radii[1] = a.getDimensionPixelSize(R.styleable.RingProgressView_ringRadius2, 60);
            radii[2] = a.getDimensionPixelSize(R.styleable.RingProgressView_ringRadius3, 40);

            strokeWidths[0] = a.getDimensionPixelSize(R.styleable.RingProgressView_ringLineWidth1, 4);
            strokeWidths[1] = a.getDimensionPixelSize(R.styleable.RingProgressView_ringLineWidth2, 4);
            strokeWidths[2] = a.getDimensionPixelSize(R.styleable.RingProgressView_ringLineWidth3, 4);

            colors0[0] = a.getColor(R.styleable.RingProgressView_ringColorBegin1, ContextCompat.getColor(context, R.color.white));
            colors0[1] = a.getColor(R.styleable.RingProgressView_ringColorBegin2, ContextCompat.getColor(context, R.color.white));
            colors0[2] = a.getColor(R.styleable.RingProgressView_ringColorBegin3, ContextCompat.getColor(context, R.color.white));

            colors100[0] = a.getColor(R.styleable.RingProgressView_ringColorEnd1, ContextCompat.getColor(context, R.color.white));
            colors100[1] = a.getColor(R.styleable.RingProgressView_ringColorEnd2, ContextCompat.getColor(context, R.color.white));
            colors100[2] = a.getColor(R.styleable.RingProgressView_ringColorEnd3, ContextCompat.getColor(context, R.color.white));

            for (int i = 0; i < NUM_RINGS; i++) {
                if (radii[i] > maxRadius) {
                    maxRadius = radii[i];
                }

                if (strokeWidths[i] > maxStroke) {
                    maxStroke = strokeWidths[i];
                }

                paints[i] = new Paint();
                paints[i].setStrokeWidth(strokeWidths[i]);
                paints[i].setColor(colors0[i]);
                paints[i].setStyle(Paint.Style.STROKE);

                // Random starting tilt in the range [0, 180) degrees.
                thetas[i] = random.nextInt(THETA_MAX);

                ovalDims[i] = new RectF();
                rotationProgress[i] = null;
                colorProgress[i] = null;
            }
        } finally {
            a.recycle();
        }
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public float getProgress() {
        return progress;
    }

    public int getNumRings() {
        return NUM_RINGS;
    }

    public int getRingColor0(int ringNumber) {
        // Ring numbers at or above NUM_RINGS return transparent instead of indexing the array.
        return ringNumber >= NUM_RINGS ? ContextCompat.getColor(getContext(), R.color.transparent) : colors0[ringNumber];
    }

    public int getRingColor100(int ringNumber) {
        return ringNumber >= NUM_RINGS ? ContextCompat.getColor(getContext(), R.color.transparent) : colors100[ringNumber];
    }

    public int getRadius(int ringNumber) {
        return ringNumber >= NUM_RINGS ? 0 : radii[ringNumber];
    }

    public float getStrokeWidth(int ringNumber) {
        return ringNumber >= NUM_RINGS ? 0f : strokeWidths[ringNumber];
    }

    public void setRingColor0(int ringNumber, int color) {
        if (ringNumber < NUM_RINGS) {
            colors0[ringNumber] = color;
            // The paint is recoloured only when the ring is currently showing colour 0, meaning
            // determinate mode at 0% progress. Otherwise the new colour appears at the next
            // setProgress call or colour-animation frame.
            if (!indeterminate && progress == 0f) {
                paints[ringNumber].setColor(color);
                invalidate();
                requestLayout();
            }
        }
    }

    public void setRingColor100(int ringNumber, int color) {
        if (ringNumber < NUM_RINGS) {
            colors100[ringNumber] = color;
            // Same rule as setRingColor0, applied when the ring is showing the final colour at
            // 100%.
            if (!indeterminate && progress == 1f) {
                paints[ringNumber].setColor(color);
                invalidate();
                requestLayout();
            }
        }
    }

    /**
     * Restarts from Integer.MIN_VALUE so the maximum can drop when the largest ring shrinks.
     */
    private void recalculateMaxRadius() {
        maxRadius = Integer.MIN_VALUE;
        for (int i = 0; i < NUM_RINGS; i++) {
            if (radii[i] > maxRadius) {
                maxRadius = radii[i];
            }
        }
    }

    private void recalculateMaxStroke() {
        maxStroke = Float.MIN_VALUE;
        for (int i = 0; i < NUM_RINGS; i++) {
            if (strokeWidths[i] > maxStroke) {
                maxStroke = strokeWidths[i];
            }
        }
    }

    /**
     * onDraw uses the new radius immediately, but a running animation keeps the cycle lengths
     * computed in start until start runs again.
     */
    public void setRadius(int ringNumber, int radius) {
        if (ringNumber < NUM_RINGS) {
            radii[ringNumber] = radius;
            recalculateMaxRadius();
            invalidate();
            requestLayout();
        }
    }

    public void setStrokeWidth(int ringNumber, float strokeWidth) {
        if (ringNumber < NUM_RINGS) {
            strokeWidths[ringNumber] = strokeWidth;
            paints[ringNumber].setStrokeWidth(strokeWidth);
            recalculateMaxStroke();
            invalidate();
            requestLayout();
        }
    }

    /**
     * A running animation is ended and rebuilt because start decides, when it builds the set,
     * whether the colour animators join it.
     */
    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.end();
            start();
        } else {
            invalidate();
            requestLayout();
        }
    }

    public void setProgress(float progress) {
        // Values outside 0..1 are ignored and the stored progress stays as it was.
        if (progress > 1f || progress < 0f) {
            return;
        }
        this.progress = progress;
        if (!indeterminate) {
            for (int i = 0; i < NUM_RINGS; i++) {
                // Progress 0 gives exactly colour 0, progress 1 gives exactly colour 100, and
                // values in between are blended per channel by ArgbEvaluator.
                paints[i].setColor(((Integer) colorEvaluator.evaluate(progress, colors0[i], colors100[i])).intValue());
            }
        }

        // At 100% with the animation running, redrawing is left to the animator's update callback.
        if (progress < 1f || animatorSet == null || !animatorSet.isRunning()) {
            invalidate();
            requestLayout();
        }
    }

    public void setProgress(int progressPercent) {
        // Percent form; for example, 45 becomes 0.45f. Values outside 0..100 are then ignored by
        // the float overload.
        setProgress(progressPercent / 100f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Every ring is centred on the canvas; its size comes from radii, not from the view's
        // bounds.
        float centreX = canvas.getWidth() / 2f;
        float centreY = canvas.getHeight() / 2f;

        for (int i = 0; i < NUM_RINGS; i++) {
            canvas.save();

            float left = centreX - radii[i];
            float right = centreX + radii[i];
            // The animated value t runs from 0 to 1 in each cycle, and the oval's half-height is
            // radius*2*(0.5−t). With radius 80: t=0 gives 80 (a full circle), t=0.25 gives 40,
            // t=0.5 gives 0 (a line), and t=0.75 gives −40, which the swap below turns back into a
            // half-height of 40.
            float rotProgress = rotationProgress[i] != null ? (float)rotationProgress[i].getAnimatedValue() : 0f;
            float top = centreY - radii[i] * 2 * (0.5f - rotProgress);
            float bottom = centreY + radii[i] * 2 * (0.5f - rotProgress);

            // After t passes 0.5, top and bottom cross; swapping them keeps the RectF ordered for
            // drawOval.
            if (top > bottom) {
                float temp = top;
                top = bottom;
                bottom = temp;
            }

            // Rotating about the centre tilts the axis along which the ring flattens; save and
            // restore keep this rotation from affecting the next ring.
            canvas.rotate(thetas[i], centreX, centreY);
            // A t of exactly 0 or 0.5 is drawn as a circle or a straight line; every other value
            // uses the oval.
            if (rotProgress == 0f) {
                canvas.drawCircle(centreX, centreY, radii[i], paints[i]);
            } else if (rotProgress == 0.5f) {
                canvas.drawLine(left, centreY, right, centreY, paints[i]);
            } else {
                ovalDims[i].set(left, top, right, bottom);
                canvas.drawOval(ovalDims[i], paints[i]);
            }
            canvas.restore();
        }
    }

    public void start() {
        // A running set is cancelled so its animators stop before new ones replace them in the
        // arrays.
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }

        animatorSet = new AnimatorSet();
        AnimatorSet.Builder builder = null;
        for (int i = 0; i < NUM_RINGS; i++) {
            // Cycle length scales with ring size. For example, radii 80/60/40 with stroke 4 each
            // give factors 84/84, 64/84 and 44/84, so durations of 1500, 1142 and 785 ms.
            float rotLengthFactor = (radii[i] + strokeWidths[i]) / (maxRadius + maxStroke);
            final int animIndex = i;

            if (rotationProgress[i] != null) {
                // Removing old update listeners means ring 0's previous animator no longer
                // triggers redraws after it is replaced.
                rotationProgress[i].removeAllUpdateListeners();
            }

            rotationProgress[i] = ValueAnimator.ofFloat(0f, 1f);
            rotationProgress[i].setRepeatCount(ValueAnimator.INFINITE);
            rotationProgress[i].setDuration((long) (ROT_DURATION * rotLengthFactor));
            rotationProgress[i].setInterpolator(new AccelerateDecelerateInterpolator());
            rotationProgress[i].addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // Each new cycle starts at a fresh random tilt. In determinate mode at 100%,
                    // the repeat count drops to 0 so the ring stops looping.
                    thetas[animIndex] = random.nextInt(THETA_MAX);
                    if (progress >= 1f && !indeterminate) {
                        rotationProgress[animIndex].setRepeatCount(0);
                    }
                }
            });

            // The Builder returned by play(ring 0) makes every later animator passed to with()
            // start at the same time as ring 0.
            if (i == 0) {
                builder = animatorSet.play(rotationProgress[0]);
            } else {
                builder.with(rotationProgress[i]);
            }

            colorProgress[i] = ValueAnimator.ofFloat(0f, 1f);
            colorProgress[i].setRepeatCount(ValueAnimator.INFINITE);
            // Because it has the same duration as the rotation and REVERSE mode, the colour moves
            // from colour 0 to colour 100 over one rotation cycle and back over the next.
            colorProgress[i].setDuration(rotationProgress[i].getDuration());
            colorProgress[i].setRepeatMode(ValueAnimator.REVERSE);
            // Colour animators join the set only in indeterminate mode. Otherwise they are created
            // but never started, and setProgress controls the colour.
            if (indeterminate) {
                builder.with(colorProgress[i]);
                colorProgress[i].addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        paints[animIndex].setColor(((Integer) colorEvaluator.evaluate((float) animation.getAnimatedValue(), colors0[animIndex], colors100[animIndex])).intValue());
                    }
                });
            } else {
                colorProgress[i].removeAllUpdateListeners();
            }
        }

        // Only ring 0 drives redraws. Since all rings start together, each of its frames redraws
        // every ring using that ring's current value.
        rotationProgress[0].addUpdateListener(this);
        animatorSet.start();
    }

    public void pause() {
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.pause();
        }
    }

    public void resume() {
        // When nothing is paused, resume builds and starts a new animation, including when start
        // was never called.
        if (animatorSet != null && animatorSet.isPaused()) {
            animatorSet.resume();
        } else {
            start();
        }
    }

    /**
     * end jumps the animators to their final values, whereas cancel stops them where they are.
     */
    public void end() {
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.end();
        }
    }

    public void cancel() {
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Called on every frame of ring 0's rotation animator; it redraws all rings at once.
        invalidate();
        requestLayout();
    }
}
