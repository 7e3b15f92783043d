/*
 * Overlay fragment with the playback controls of a 360 video player. The host activity must
 * implement Delegate, or onAttach throws; once the views are bound in onActivityCreated, the
 * delegate is told so it can hand over the player and player fragment. As a PlayerListener it
 * updates the time, duration, progress bar and compass, and fades the controls and optional
 * overlay in or out on playback events. Touches on the layout button go through a GestureDetector,
 * so drags rotate the view and taps either recenter it or toggle play and pause.
 */
package com.ixrora.video360editor.ui.videoplayer.controls;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrora.video360editor.R;
import com.ixrora.video360editor.media.VideoClip;
import com.ixrora.video360editor.ui.customViews.CompassView;
import com.ixrora.video360editor.ui.videoplayer.VideoPlayer360;
import com.ixrora.video360editor.ui.videoplayer.VideoPlayer360Fragment;
import com.ixrora.video360editor.util.TimeFormatter;

import java.util.List;

/**
 * Video player control fragment
 */
public class VideoPlayer360ControlsFragment extends Fragment implements VideoPlayer360.PlayerListener {

    /**
     * Called after the controls' views are bound, so the host can pass in the player and player
     * fragment safely.
     */
    public interface Delegate {
        void onControlsAttached(VideoPlayer360ControlsFragment controlsFragment);
    }

    private Context context;
    private ViewGroup overlayView;
    private Delegate delegate;
    private Button layoutButton;
    private TextView timeText;
    private TextView durationText;
    private ProgressBar progressBar;
    private Animation.AnimationListener hideListener;
    private Animation.AnimationListener showListener;
    /**
     * Last fade started, kept so that a newer fade can cancel it first.
     */
    private Animation currentAnimation;
    private ViewGroup playControls;
    private PlayerGestureListener gestureListener;
    private CompassView compass;
    private GestureDetector gestureDetector;
    private VideoPlayer360Fragment playerFragment;

    public void setOverlayView(ViewGroup overlayView) {
        this.overlayView = overlayView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentAnimation = null;
        // Created with no player; setPlayer supplies one later, and only this instance is fed by
        // the detector.
        gestureListener = new PlayerGestureListener(getActivity(), null) {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                boolean result = true;
                if (player == null) {
                    result = false;
                } else {
                    // A tap strictly inside the compass's left, right, top and bottom bounds
                    // recenters the view; any other tap stops the fling and toggles playback.
                    if (e.getX() > compass.getLeft() && e.getX() < compass.getRight() &&
                            e.getY() > compass.getTop() && e.getY() < compass.getBottom()) {
                        player.recenter();
                    } else {
                        player.stopFling();
                        player.togglePlayPause();
                    }
                }
                // True once a player is set, false without one.
                return result;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_player_controls, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host is checked here, before any callback can need the delegate.
        if (context instanceof Delegate) {
            delegate = (Delegate) context;
        } else {
            throw new RuntimeException(context.toString() +
                    " must implement Delegate");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binding first means the delegate sees a fragment whose views already exist.
        bindViews();
        delegate.onControlsAttached(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        delegate = null;
    }

    public void setPlayerFragment(VideoPlayer360Fragment playerFragment) {
        this.playerFragment = playerFragment;
    }

    public void setPlayer(VideoPlayer360 videoPlayer) {
        // A call made before onCreate is ignored, since the gesture listener does not exist yet.
        if (gestureListener != null) {
            gestureListener.setPlayer(videoPlayer);
        }
    }

    private void bindViews() {
        // Views are looked up in the whole activity, not in this fragment's own view, so the ids
        // may sit anywhere in the activity's layout.
        playControls = (ViewGroup) getActivity().findViewById(R.id.controls_play);
        progressBar = (ProgressBar) getActivity().findViewById(R.id.player_progress_bar);
        durationText = (TextView) getActivity().findViewById(R.id.spherical_video_player_duration);
        timeText = (TextView) getActivity().findViewById(R.id.spherical_video_player_time);
        layoutButton = (Button) getActivity().findViewById(R.id.controls_layout_btn);

        // Reset progress bar
        progressBar.setProgress(0);
        compass = (CompassView) getActivity().findViewById(R.id.compass);

        layoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playerFragment != null) {
                    playerFragment.stop();
                }
            }
        });

        gestureDetector = new GestureDetector(getContext(), gestureListener);
        // The button's touches go to the detector; returning its result claims the touch only when
        // a gesture handler reports it handled.
        layoutButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });

        hideListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Views become GONE only when the fade-out ends, so the fade stays visible while
                // it runs.
                playControls.setVisibility(View.GONE);
                if (overlayView != null) {
                    overlayView.setVisibility(View.GONE);
                }
            }
        };

        showListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The show fade makes the views visible as soon as it begins.
                playControls.setVisibility(View.VISIBLE);
                if (overlayView != null) {
                    overlayView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        };
    }

    public void onMediaLoaded(VideoClip media) {
        showDuration(media.getDuration());
        resetTime();
    }

    public void onPlaylistChanged(List<VideoClip> playlist) {
        resetTime();
    }

    @Override
    public void onBufferStart() {
        animateControls(false);
    }

    @Override
    public void onPlaybackStateChanged(boolean videoPlaying) {
        // Playing fades the controls in and pausing fades them out.
        animateControls(videoPlaying);
    }

    @Override
    public void onEndedChanged(boolean videoEnded) {
        animateControls(videoEnded);
    }

    @Override
    public void onDurationChanged(int duration) {
        showDuration(duration);
    }

    @Override
    public void onProgress(int millis, int percent) {
        // The percent is set as is, so it fills the bar proportionally only when the bar's max is
        // 100.
        timeText.setText(TimeFormatter.formatMinSec(millis));
        progressBar.setProgress(percent);
    }

    @Override
    public void onBufferEnd() {
        animateControls(true);
    }

    @Override
    public void onVideoCompleted() {
        animateControls(true);
    }

    @Override
    public void onAudioStarted() {
    }

    @Override
    public void onViewAngleChanged(float leftRightRatio, float upDownRatio) {
        // The cast truncates toward zero, so 12.9 becomes 12 and -3.7 becomes -3; the up-down
        // ratio is not used.
        compass.setFocus((int) leftRightRatio);
    }

    /**
     * Show the duration in the ui
     * @param durationInMillis the duration in miliseconds
     */
    private void showDuration(int durationInMillis) {
        // Unlike resetTime there is no null check, so bindViews must have run before any duration
        // arrives.
        durationText.setText(TimeFormatter.formatMinSec(durationInMillis));
    }

    /**
     * Set the time to 0
     */
    private void resetTime() {
        if (timeText != null) {
            timeText.setText("00.00");
        }
    }

    /**
     * Show/Hide the controls
     * @param fadeIn true to fadeIn or false to fadeout the controls
     */
    private void animateControls(boolean fadeIn) {
        // getContext returns null once the fragment is detached.
        Context context = getContext();
        // When getContext() returns null, nothing animates and visibility is left as it is.
        if (context != null) {
            // Cancel the current running animation
            if (currentAnimation != null && !currentAnimation.hasEnded()) {
                currentAnimation.cancel();
            }
            // Fadein/out the controls only if the control was back the normal state
            if ((fadeIn && playControls.getVisibility() == View.GONE) ||
                    (!fadeIn && playControls.getVisibility() == View.VISIBLE)) {
                if (fadeIn) {
                    currentAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                    currentAnimation.setAnimationListener(showListener);
                    // The controls are made visible before the animation starts so that the
                    // fade-in is drawn from its first frame.
                    playControls.setVisibility(View.VISIBLE);
                } else {
                    currentAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
                    currentAnimation.setAnimationListener(hideListener);
                }
                playControls.startAnimation(currentAnimation);
                if (overlayView != null) {
                    // The overlay shares the same Animation instance, so both fade together and
                    // the one listener fires for both.
                    overlayView.startAnimation(currentAnimation);
                }
            }
        }
    }
}
