// Stand-in for overscroll-decor's HorizontalOverScrollBounceEffectDecorator (the library is not
// served in this build). When the finger keeps pulling a view that is already at its first or last
// position, the view follows the finger at a damped rate; on release it springs back to 0.
// Touches are never consumed, so the view's own scrolling, clicks and drags still get them.
package me.everything.android.ui.overscroll;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import me.everything.android.ui.overscroll.adapters.IOverScrollDecoratorAdapter;

public class HorizontalOverScrollBounceEffectDecorator implements View.OnTouchListener {

    private static final float DRAG_RATIO = 0.33f;
    private static final int BOUNCE_BACK_DURATION = 300;

    private final IOverScrollDecoratorAdapter viewAdapter;
    private long gestureDownTime = -1;
    private float lastX;
    private float offset;

    public HorizontalOverScrollBounceEffectDecorator(IOverScrollDecoratorAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        View view = viewAdapter.getView();
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        view.setOnTouchListener(this);
    }

    public View getView() {
        return viewAdapter.getView();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A list whose children take the touch first sees a gesture only from the move where it
        // starts scrolling, so a new gesture is recognised by its down time, not by ACTION_DOWN.
        if (event.getDownTime() != gestureDownTime) {
            gestureDownTime = event.getDownTime();
            lastX = event.getRawX();
            v.animate().cancel();
            offset = v.getTranslationX() / DRAG_RATIO;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - lastX;
                lastX = event.getRawX();
                if (offset == 0) {
                    // Pulling right at the start or left at the end begins the over-scroll.
                    if ((dx > 0 && viewAdapter.isInAbsoluteStart()) || (dx < 0 && viewAdapter.isInAbsoluteEnd())) {
                        offset = dx;
                    }
                } else {
                    float newOffset = offset + dx;
                    // Moving back past the edge ends the over-scroll instead of crossing over.
                    offset = (newOffset > 0) == (offset > 0) ? newOffset : 0;
                }
                v.setTranslationX(offset * DRAG_RATIO);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                offset = 0;
                if (v.getTranslationX() != 0) {
                    v.animate().translationX(0).setDuration(BOUNCE_BACK_DURATION)
                            .setInterpolator(new DecelerateInterpolator()).start();
                }
                break;
        }
        return false;
    }
}
