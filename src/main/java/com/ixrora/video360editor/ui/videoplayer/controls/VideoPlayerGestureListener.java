/*
 * Turns touch gestures into camera movement on a VideoPlayer360: a drag scrolls the view, a fling
 * starts a spin sized by release speed, and a new touch stops a running spin. The player can be
 * swapped or set to null at any time, and with no player every handler returns without acting.
 */
package com.ixrora.video360editor.ui.videoplayer.controls;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.ixrora.video360editor.ui.videoplayer.VideoPlayer360;

public class VideoPlayerGestureListener extends GestureDetector.SimpleOnGestureListener {

    protected VideoPlayer360 videoPlayer;
    private int scaledMinFlingVelocity;
    private int scaledMaxFlingVelocity;

    public VideoPlayerGestureListener(Context context, VideoPlayer360 videoPlayer) {
        this.videoPlayer = videoPlayer;
        scaledMinFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        scaledMaxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
    }

    public void setVideoPlayer(VideoPlayer360 videoPlayer) {
        this.videoPlayer = videoPlayer;
    }

    /**
     * Returning true here is what makes GestureDetector deliver this touch's later scroll and
     * fling events; cancelling first halts a spin as soon as a finger lands.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        if (videoPlayer == null) {
            return false;
        }
        videoPlayer.cancelFling();
        return true;
    }

    /**
     * Returning false leaves the tap unconsumed; only a running fling is stopped.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (videoPlayer != null) videoPlayer.cancelFling();
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (videoPlayer == null) {
            return false;
        }
        videoPlayer.cancelFling();
        videoPlayer.scroll(distanceX, distanceY);
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (videoPlayer == null) {
            return false;
        }
        // velocity as a fraction of the maximum fling velocity, mapped to a full turn
        float percentX = velocityX / (float) scaledMaxFlingVelocity;
        float percentY = velocityY / (float) scaledMaxFlingVelocity;
        // GestureDetector caps fling velocity at this same maximum, so each result stays within
        // ±360 degrees; a fling at half the maximum asks for 180.
        float degresToRotateX = 360f * percentX;
        float degresToRotateY = 360f * percentY;
        videoPlayer.fling(degresToRotateX, degresToRotateY);
        return true;
    }
}
