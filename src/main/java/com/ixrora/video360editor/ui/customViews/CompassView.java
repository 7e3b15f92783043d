/*
 * Draws a round compass widget: a matte disc, a stroked ring, a fixed triangular pointer above the
 * top of the ring, a filled sector showing a direction and width, and a centre dot. Focus sets the
 * sector's direction in degrees and sweep sets its angular width. Both start from XML attributes
 * and can then be changed instantly or through a ValueAnimator when animated is on. Only one
 * animator runs at a time: startAnimator replaces it in a shared field and cancelAnimation stops
 * it. Each setter invalidates the view, and onDraw rebuilds every path from the current size,
 * focus, sweep and stroke width.
 */
package com.ixrora.video360editor.ui.customViews;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.ixrora.video360editor.R;

public class CompassView extends View {
    private boolean animated = false;
    /**
     * Degrees counter-clockwise from the positive x axis on screen. 90 centres the sector straight
     * up under the pointer, and 0 points it right.
     */
    private int focus = 90;
    /**
     * Angular width of the sector in degrees; XML values are kept within (0, 360].
     */
    private int sweep = 120;
    private Paint compassPaint, strokePaint, matte;
    /**
     * Paths and bounds are reused across frames and reset in onDraw, so drawing allocates no new
     * geometry objects.
     */
    private Path arrowPath = new Path();
    private Path circlePath = new Path();
    private RectF bounds = new RectF();
    private Animator animator;

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Starts partly transparent; setFocus raises it to full opacity once focus moves away from
        // 90 or 270.
        setAlpha(0.6F);

        int colorMatte = ContextCompat.getColor(context, R.color.black_trans_60);
        int colorControl = ContextCompat.getColor(context, R.color.white);
        float density = context.getResources().getDisplayMetrics().density;

        compassPaint = new Paint();
        compassPaint.setStyle(Paint.Style.FILL);
        compassPaint.setColor(colorControl);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(colorControl);

        matte = new Paint();
        compassPaint.setStyle(Paint.Style.FILL);
        matte.setColor(colorMatte);

        animator = null;

        // The paints are built first so their colors serve as defaults.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CompassView, 0, 0);
        try {
            animated = a.getBoolean(R.styleable.CompassView_compassAnimated, false);
            focus = a.getInteger(R.styleable.CompassView_compassFocus, 90);
            sweep = a.getInteger(R.styleable.CompassView_compassFocusSweep, 120);
            // Values outside (0, 360] fall back to the default 120.
            if (sweep <= 0 || sweep > 360) {
                sweep = 120;
            }

            int color = a.getColor(R.styleable.CompassView_compassPointerColor, colorControl);
            compassPaint.setColor(color);
            strokePaint.setColor(color);
            matte.setColor(a.getColor(R.styleable.CompassView_compassMatteColor, colorMatte));
            // Pixel size from the attribute, defaulting to one density-independent pixel cut down
            // to whole pixels.
            strokePaint.setStrokeWidth(a.getDimensionPixelSize(R.styleable.CompassView_compassStrokeWidth, (int) density));
        } finally {
            a.recycle();
        }
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public int getFocus() {
        return this.focus;
    }

    public void setFocus(int value) {
        // Whole turns wrap, so 450 becomes 90. The animator runs straight from the old value to
        // the new one, so 350 to 10 passes back through 180 rather than across 0.
        final int val = value % 360;
        if (val != this.focus) {
            if (animated) {
                ValueAnimator anim = ValueAnimator.ofInt(focus, val);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = (int) animation.getAnimatedValue();
                        // Integer animated values repeat across frames, so redrawing only on
                        // change skips identical frames.
                        if (focus != value) {
                            focus = value;
                            invalidate();
                        }
                    }
                });
                startAnimator(anim);
            } else {
                this.focus = val;
                invalidate();
            }

            // A new focus of 90 or 270 leaves alpha as it is. Any other value raises it to fully
            // opaque, and nothing in this view lowers it again.
            if (val != 90 && val != 270) {
                setAlpha(1.0F);
            }
        }
    }

    public int getSweep() {
        return this.sweep;
    }

    public void setSweep(int value) {
        // 360 is kept because 360 % 360 would be 0, an empty sector; 720 still wraps to 0.
        final int val = value == 360 ? 360 : value % 360;
        if (val != this.sweep) {
            if (animated) {
                ValueAnimator anim = ValueAnimator.ofInt(sweep, val);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = (int) animation.getAnimatedValue();
                        if (sweep != value) {
                            sweep = value;
                            invalidate();
                        }
                    }
                });
                startAnimator(anim);
            } else {
                this.sweep = val;
                invalidate();
            }
        }
    }

    private void startAnimator(Animator animator) {
        // The previous animator is ended first, so it reaches its final value and two animators
        // never write the same field.
        if (this.animator != null && this.animator.isRunning()) {
            this.animator.end();
        }
        this.animator = animator;
        animator.start();
    }

    public int getColorCompass() {
        return compassPaint.getColor();
    }

    /**
     * Sets both the fill and the ring stroke, so pointer, sector, dot and ring share one color.
     */
    public void setColorCompass(int value) {
        compassPaint.setColor(value);
        strokePaint.setColor(value);
        invalidate();
    }

    public int getColorMatte() {
        return matte.getColor();
    }

    public void setColorMatte(int value) {
        matte.setColor(value);
        invalidate();
    }

    public float getStrokeWidth() {
        return strokePaint.getStrokeWidth();
    }

    public void setStrokeWidth(float value) {
        strokePaint.setStrokeWidth(value);
        invalidate();
    }

    /**
     * Stops the running animator at its current value, leaving focus or sweep wherever it last
     * wrote. startAnimator instead ends the old animator at its target.
     */
    public void cancelAnimation() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Sizes come from the canvas on each frame. For 160 by 160: short_side is 160, arrow_w 20,
        // arrow_h 15, arrow_r 7.5, and ring_r = 80 - 22.5 = 57.5.
        float fullWidth = canvas.getWidth();
        float fullHeight = canvas.getHeight();
        float centerX = fullWidth / 2;
        float centerY = fullHeight / 2;
        float short_side = Math.min(fullWidth, fullHeight);
        float short_side_fourth = short_side / 8;
        float arrow_w = short_side_fourth;
        float arrow_h = short_side_fourth * 3 / 4;
        float arrow_r = arrow_h / 2;

        // Leaves three arrow radii between the ring and the matte edge, so the pointer, two radii
        // tall, fits above the ring inside the matte.
        float ring_r = short_side / 2 - (arrow_r * 3);

        // draw matte
        canvas.drawCircle(centerX, centerY, short_side / 2, matte);

        // draw circle
        canvas.drawCircle(centerX, centerY, ring_r, strokePaint);

        // reset path
        arrowPath.reset();

        // draw arrow outline
        arrowPath.moveTo(centerX, centerY - ring_r - arrow_h);
        // Triangle with its apex arrow_h above the top of the ring and its arrow_w-wide base
        // resting on the ring; it never rotates with focus.
        arrowPath.rLineTo(arrow_w / 2, arrow_h);
        arrowPath.rLineTo(-arrow_w, 0);
        arrowPath.rLineTo(arrow_w / 2, -arrow_h);

        // sector radius: ring radius minus the arrow height, plus one stroke width
        float range_r = ring_r - (arrow_h - getStrokeWidth());

        // set sector bounds
        bounds.set(centerX - range_r, centerY - range_r, centerX + range_r, centerY + range_r);

        // draw sector
        arrowPath.moveTo(centerX, centerY);
        // Canvas angles grow clockwise, so the sector is centred on -focus. Focus 90 with sweep
        // 120 starts at -150 and ends at -30, centred straight up. The moveTo above makes arcTo
        // draw a line from the centre to the arc start, so the fill closes into a wedge.
        arrowPath.arcTo(bounds, -focus - (sweep / 2f), sweep);

        // cut a circle of arrow height radius out of the center
        circlePath.reset();
        circlePath.addCircle(centerX, centerY, arrow_h, Path.Direction.CW);
        // Subtracting the circle cuts the wedge tip out to radius arrow_h. With stroke 2 in the
        // 160 example, the sector runs from 15 out to range_r = 57.5 - 13 = 44.5. The 7.5 dot
        // added next leaves a clear gap between 7.5 and 15.
        arrowPath.op(circlePath, Path.Op.DIFFERENCE);

        // add compass center
        arrowPath.addCircle(centerX, centerY, arrow_r, Path.Direction.CW);

        // One fill with compassPaint draws the pointer, sector and dot together; only the ring
        // uses the stroke paint.
        canvas.drawPath(arrowPath, compassPaint);
    }
}
