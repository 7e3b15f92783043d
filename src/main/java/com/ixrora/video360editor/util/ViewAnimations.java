package com.ixrora.video360editor.util;

import android.animation.Animator;
import android.graphics.drawable.Animatable;
import android.view.View;
import android.widget.ImageView;

public class ViewAnimations {

    /**
     * The drawable must implement Animatable, otherwise the cast throws ClassCastException.
     */
    public static void startDrawableAnimation(ImageView imageView) {
        ((Animatable) imageView.getDrawable()).start();
    }

    /**
     * Creates a listener that toggles the visibility flag of the given view according to the second parameter.
     *
     * @param view View to change its visibility status.
     * @param visible Visibility of the view after animation completion.
     * @return The created listener.
     */
    public static Animator.AnimatorListener createVisibilityListener(final View view, final boolean visible) {
        // When showing, the view becomes visible at the start so the animation can be seen. When
        // hiding, it is set to GONE only at the end so the animation plays out.
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if (visible) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (!visible) {
                    view.setVisibility(View.GONE);
                }
            }

            // Cancel leaves visibility unchanged, so a cancelled hide keeps the view visible.
            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        };
    }
}
