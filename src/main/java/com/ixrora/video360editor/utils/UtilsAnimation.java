/*
 * Helpers for view animations: one starts a drawable's own animation, the other builds a listener
 * that shows a view when an animation begins or removes it from layout when it ends.
 */
package com.ixrora.video360editor.utils;

import android.animation.Animator;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class UtilsAnimation {


    /**
     * The drawable must implement Animatable, or the cast throws ClassCastException.
     */
    public static void start(ImageView iv) {
        final Drawable drawable = iv.getDrawable();
        ((Animatable) drawable).start();
    }

    /**
     * Showing sets VISIBLE at start so the whole animation is seen, and hiding sets GONE only at
     * the end so a fade-out can play. Android also calls onAnimationEnd after a cancel, so a
     * cancelled hide still ends GONE.
     */
    public static Animator.AnimatorListener makeVisibilityListener(final View element, final boolean show) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (show) {
                    element.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!show) {
                    element.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };
    }
}
