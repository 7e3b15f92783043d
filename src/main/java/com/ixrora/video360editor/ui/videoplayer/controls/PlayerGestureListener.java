/*
 * Turns gesture callbacks into calls on a VideoPlayer360. A down or single tap stops any running
 * fling, a scroll stops the fling and rotates by the finger's pixel distances, and a fling starts
 * a new fling scaled from its velocity. The player may be null at construction and swapped later
 * through setPlayer; while it is null, every callback returns false and does nothing.
 */
package com.ixrora.video360editor.ui.videoplayer.controls;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.ixrora.video360editor.ui.videoplayer.VideoPlayer360;

/**
 * Handles the touch events for scrolling the video in 360 x and y degrees
 */
public class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {

    protected VideoPlayer360 player;
    private int minFlingVelocity;
    private int maxFlingVelocity;

    public PlayerGestureListener(Context context, VideoPlayer360 player) {
        this.player = player;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // Both limits come from ViewConfiguration scaled for the screen density, in pixels per
        // second.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setPlayer(VideoPlayer360 player) {
        this.player = player;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        boolean result = true;
        // Returning false from onDown when no player is set means the touch stream is not claimed,
        // so the rest of the gesture is not handled here.
        if (player == null) {
            result = false;
        } else {
            player.stopFling();
        }
        return result;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (player != null) {
            player.stopFling();
        }
        // The tap is never reported as consumed here; subclasses override this to act on taps.
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean result = true;
        if (player == null) {
            result = false;
        } else {
            player.stopFling();
            player.rotateView(distanceX, distanceY);
            return result;
        }
        return result;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = true;
        if (player == null) {
            result = false;
        } else {
            // GestureDetector caps velocities at the maximum fling velocity, so each ratio lies
            // between -1 and 1; a fling at half the maximum to the right gives 0.5, and 180 is
            // passed.
            float velocityXRatio = velocityX / (float) maxFlingVelocity;
            float velocityYRatio = velocityY / (float) maxFlingVelocity;
            player.startFling( 360 * velocityXRatio, 360 * velocityYRatio);
        }
        return result;
    }
}
