/*
 * Hosts the 360 video player inside an activity and wires it to a separate controls fragment, a
 * gesture listener and the device's rotation-vector sensor. In onActivityCreated it finds the
 * views through the activity, sets up the player and obtains the sensor. It then tells the host
 * through Delegate that commands may be sent. Commands from the host go straight to the player,
 * and player events come back through PlayerListener to the controls, most of them handed to
 * AppUtils.runOnMainThread. The render thread follows the TextureView surface, and sensor readings
 * become an orientation matrix pushed to the player between onResume and onPause.
 */
package com.ixrora.video360editor.ui.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixrora.video360editor.R;
import com.ixrora.video360editor.media.VideoClip;
import com.ixrora.video360editor.media.audio.AudioItem;
import com.ixrora.video360editor.ui.videoplayer.controls.PlayerGestureListener;
import com.ixrora.video360editor.ui.videoplayer.controls.VideoPlayer360ControlsFragment;
import com.ixrora.video360editor.util.AppUtils;
import com.ixrora.video360editor.util.OrientationHelper;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoPlayer360Fragment extends Fragment implements
        SensorEventListener, VideoPlayer360.PlayerListener {

    private Delegate delegate;
    /**
     * Read by updatePlayButton, showControls and playVideo. While true, the play container is
     * hidden and the controls get no playback-state or media-loaded updates.
     */
    private boolean controlsHidden = false;
    /**
     * Set by playAudioTrack and cleared by stopAudio; onAudioStarted reaches the delegate only
     * while it is set.
     */
    private AtomicBoolean audioPlaying = new AtomicBoolean(false);
    private ViewGroup playContainer;
    private ImageView blackView;
    private String title;

    // view
    private VideoPlayer360ControlsFragment controlsFragment;
    private VideoPlayer360 player;
    private GestureDetector gestureDetector;
    private PlayerGestureListener gestureListener;

    // sensor
    private SensorManager sensorManager;
    private Sensor rotationSensor;

    /**
     * A 16-float matrix reused on every reading: OrientationHelper fills it and the player
     * receives it, so no array is allocated per event.
     */
    private float[] orientationMatrix = new float[16];
    private int displayRotation;

    /**
     * Created in setupPlayer. It records whether the current surface has already started a render
     * thread.
     */
    private AtomicBoolean playerInitialized;

    public interface Delegate {
        void onFragmentReady(VideoPlayer360Fragment fragment);
        void onPlaybackEnded();
        void onAudioStopped();
    }

    /**
     * Works before or after the views exist. If playContainer is already bound the overlay is
     * attached here; otherwise bindViews attaches it.
     */
    public void setControlsFragment(VideoPlayer360ControlsFragment controlsFragment) {
        this.controlsFragment = controlsFragment;
        if(playContainer != null) {
            controlsFragment.setOverlayView(playContainer);
        }
    }

    /**
     * Likewise works on either side of setupPlayer, which passes the stored title to the player.
     */
    public void setTitle(String title) {
        this.title = title;
        if(player != null) {
            player.setName(title);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any player exists; setupPlayer hands it the player and onDestroy takes it
        // away again.
        gestureListener = new PlayerGestureListener(getActivity(), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_player, container, false);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement Delegate; any other context fails at attach time with a
        // RuntimeException.
        if (context instanceof Delegate) {
            delegate = (Delegate) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement Delegate");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // bindViews needs getView() from onCreateView, and setupPlayer needs the player view. The
        // delegate is told last, so its calls find the player and sensor already in place.
        bindViews();
        setupPlayer();
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // May be null when the device has no rotation-vector sensor; onResume and onPause then
        // skip registration.
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        delegate.onFragmentReady(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (rotationSensor != null) {
            // Registered on each resume and removed on each pause, so readings arrive only while
            // the fragment is resumed.
            sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (rotationSensor != null && sensorManager != null) {
            sensorManager.unregisterListener(this, rotationSensor);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the player from the gesture listener and controls before releasing its view, so
        // neither keeps a released player.
        if (gestureListener != null) {
            gestureListener.setPlayer(null);
        }
        if (controlsFragment != null) {
            controlsFragment.setPlayer(null);
        }
        if (player != null) {
            player.releaseView();
            // After this, play, pause, isPlaying, showVideo, setPlaylist, the sensor handler and
            // the surface callback all treat the player as gone.
            player = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // onVideoCompleted and onAudioStarted check delegate for null, so events after detach are
        // dropped.
        delegate = null;
    }

    private void bindViews() {
        // Found through the activity's view hierarchy rather than this fragment's root view.
        playContainer = (ViewGroup) getActivity().findViewById(R.id.spherical_video_player_play);
        blackView = (ImageView) getActivity().findViewById(R.id.spherical_video_player_black);

        if(controlsFragment != null) {
            controlsFragment.setOverlayView(playContainer);
        }

        gestureDetector = new GestureDetector(getContext(), gestureListener);
        // Touches on the fragment's root view go to the gesture detector, which drives
        // PlayerGestureListener; its result decides whether the touch is consumed.
        getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        updatePlayButton();
    }

    private void updatePlayButton() {
        if (controlsHidden) {
            if (playContainer != null) {playContainer.setVisibility(View.GONE);}
        } else {
            if (playContainer != null) {playContainer.setVisibility(View.VISIBLE);}
        }
    }

    private void setupPlayer() {
        player = (VideoPlayer360) getActivity().findViewById(R.id.spherical_video_player);
        player.setName(title);
        player.setDelegate(this);
        if (gestureListener != null) {
            gestureListener.setPlayer(player);
        }
        if (controlsFragment != null) {
            controlsFragment.setPlayer(player);
        }

        playerInitialized = new AtomicBoolean(false);

        player.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Starts the render thread once per surface; a repeated availability report before
                // the surface is destroyed only logs.
                if(!playerInitialized.get()) {
                    playerInitialized.set(true);
                    player.startRenderThread(surface, width, height);
                } else {
                    Log.d("VideoPlayer360Fragment", "already initialized");
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Clearing the flag lets the next surface that appears start a new render thread.
                playerInitialized.set(false);
                if (player != null) {
                    player.releaseRenderThread();
                } else {
                    Log.d("VideoPlayer360Fragment", "player already released");
                }
                // Returning false tells TextureView not to release the SurfaceTexture itself.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    /**
     * Calls the player without a null check, so it must follow onActivityCreated, which the
     * delegate's onFragmentReady signals. The clip is set, prepared and then requested to play, in
     * that order.
     */
    public void playVideo(VideoClip video) {
        player.setVideo(video);
        player.prepareVideo();
        player.requestPlay();
        if(!controlsHidden && controlsFragment != null) {
            controlsFragment.onMediaLoaded(video);
        }
    }

    public void loadVideo(VideoClip video) {
        // A null clip goes to AppUtils.logAndThrow before the player sees it.
        if (video == null) {AppUtils.logAndThrow("Video is null");}
        playVideo(video);
    }

    /**
     * Unlike playVideo, this checks for the player and only logs an error when it is called before
     * setupPlayer.
     */
    public void setPlaylist(List<VideoClip> list) {
        if(player != null) {
            player.setPreviewVideos(list);
            player.prepareVideo();
            player.requestPlay();
            if(controlsFragment != null) {
                controlsFragment.onPlaylistChanged(list);
            }
        } else {
            Log.e("VideoPlayer360Fragment", "fragment not created yet");
        }
    }

    /**
     * Like the audio, volume and seek calls below, this uses player directly, so the fragment must
     * be set up and not yet destroyed.
     */
    public void setAudioTrack(AudioItem track, boolean autoplay) {
        player.playAudioSource(track, autoplay);
    }

    public void playAudioTrack(AudioItem track) {
        // The flag is set before playback starts, so an onAudioStarted callback for this track
        // already sees it.
        audioPlaying.set(true);
        player.playAudioOnly(track);
    }

    public void stopAudio() {
        audioPlaying.set(false);
        player.replayAudio();
    }

    public void resumePlayback() {
        player.releaseAudio();
    }

    public void play() {
        if (player != null) {
            player.resume();
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public void stop() {
        if (player != null) {
            player.togglePlayPause();
        }
    }

    public boolean isPlaying() {
        return (player == null) ? false : player.isPlaylist();
    }

    public void showVideo(VideoClip video) {
        if(player != null) {
            player.seekToClip(video);
        }
    }

    public void setVolume(int volumeState) {
        player.setVolumeState(volumeState);
    }

    public void setManualSeeking(boolean manual) {
        player.setManualSeeking(manual);
    }

    public void seekTo(int position) {
        player.seekToPosition(position);
    }

    private void setBlackVisible(boolean visible) {
        if (visible) {
            blackView.setVisibility(View.VISIBLE);
        } else {
            blackView.setVisibility(View.GONE);
        }
    }

    /**
     * onPlaybackStateChanged and onEndedChanged both pass through here, so hidden controls receive
     * neither.
     */
    private void showControls(final boolean visible) {
        if (!controlsHidden) {
            if (controlsFragment != null) {
                controlsFragment.onPlaybackStateChanged(visible);
            }
        }
    }

    @Override
    public void onPlaybackStateChanged(final boolean isPlaying) {
        // Each callback that touches views or the controls is handed to AppUtils.runOnMainThread
        // with the current activity.
        AppUtils.runOnMainThread(getActivity(), new Runnable() {
            @Override
            public void run() {
                showControls(isPlaying);
            }
        });
    }

    @Override
    public void onEndedChanged(final boolean hasEnded) {
        AppUtils.runOnMainThread(getActivity(), new Runnable() {
            @Override
            public void run() {
                showControls(hasEnded);
                if (controlsFragment != null) {
                    controlsFragment.onEndedChanged(hasEnded);
                }
            }
        });
    }


    @Override
    public void onProgress(final int position, final int percent) {
        AppUtils.runOnMainThread(getActivity(), new Runnable() {
            @Override
            public void run() {
                if (controlsFragment != null) {
                    controlsFragment.onProgress(position, percent);
                }
            }
        });
    }

    @Override
    public void onDurationChanged(final int duration) {
        AppUtils.runOnMainThread(getActivity(), new Runnable() {
            @Override
            public void run() {
                if (controlsFragment != null) {
                    controlsFragment.onDurationChanged(duration);
                }
            }
        });
    }


    @Override
    public void onBufferStart() {
        AppUtils.runOnMainThread(getActivity(), new Runnable() {
            @Override
            public void run() {
                setBlackVisible(false);
                if (controlsFragment != null) {
                    controlsFragment.onBufferStart();
                }
            }
        });
    }

    @Override
    public void onBufferEnd() {
        AppUtils.runOnMainThread(getActivity(), new Runnable() {
            @Override
            public void run() {
                setBlackVisible(true);
                if (controlsFragment != null) {
                    controlsFragment.onBufferEnd();
                }
            }
        });
    }

    @Override
    public void onVideoCompleted() {
        // Not handed to runOnMainThread, so the controls and the delegate are called on whatever
        // thread reports completion.
        if (controlsFragment!=null) {
            controlsFragment.onVideoCompleted();
        }
        if (delegate!=null) {
            delegate.onPlaybackEnded();
        }
    }

    @Override
    public void onAudioStarted() {
        if(audioPlaying.get()) {
            if (delegate!=null) {
                delegate.onAudioStopped();
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings flagged unreliable are dropped. Nothing happens before setupPlayer or after
        // onDestroy, when player is null.
        if(event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            return;
        } else if(player != null) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ROTATION_VECTOR:
                    Activity a = getActivity();
                    // Display rotation is read on every event, so a screen turn is taken into
                    // account from the next reading.
                    displayRotation = a.getWindowManager().getDefaultDisplay().getRotation();
                    OrientationHelper.updateOrientation(event, displayRotation, orientationMatrix);
                    player.setOrientation(orientationMatrix);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // ignore
    }

    /**
     * Passes the player's horizontal and vertical view angles unchanged to the controls, if any
     * are set.
     */
    @Override
    public void onViewAngleChanged(float horizontalViewAngle, float verticalViewAngle) {
        if(controlsFragment != null) {
            controlsFragment.onViewAngleChanged(horizontalViewAngle, verticalViewAngle);
        }
    }
}
