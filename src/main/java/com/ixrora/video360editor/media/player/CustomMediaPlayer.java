/*
 * Wraps an Android MediaPlayer in a state machine that mirrors the platform player's lifecycle and
 * rejects calls the current state does not permit. Each public method wraps its work in a Runnable
 * passed to the worker's executeAndWait, checks the action against the state in isActionAllowed,
 * and then either runs the matching private helper or logs the refusal. MediaPlayer callbacks
 * registered in initPlayer move the state forward (prepared, completed, error) and forward the
 * events to an optional listener. The normal order is a data source, then prepareAsync, then
 * start, pause or seek, and finally release.
 */
package com.ixrora.video360editor.media.player;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import com.ixrora.video360editor.common.TaskManager;
import com.ixrora.video360editor.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CustomMediaPlayer {

    private final static String LOG_TAG = "CustomMediaPlayer";
    /**
     * Current lifecycle state; every public action is gated on it, and it is written by the
     * helpers and by the MediaPlayer callbacks.
     */
    private State state;
    private Context context;
    /**
     * Each public call hands its work to this worker through executeAndWait.
     */
    private TaskManager worker;
    /**
     * Collects info and warning lines from the player's info callback, except
     * video-rendering-start events.
     */
    private List<String> infoMessages;
    private MediaPlayer player;
    private MediaPlayerListener listener;
    private String name;
    /**
     * Set when release is requested while preparing, so that onPrepared finishes the release
     * later.
     */
    private AtomicBoolean releasePending;
    /**
     * Scratch fields through which the getter Runnables pass their result back to the caller after
     * executeAndWait returns.
     */
    private int position;
    private int duration;
    private boolean looping;
    private boolean playing;

    /**
     * Creates the wrapped MediaPlayer through the worker, so the object starts out in the IDLE
     * state.
     */
    public CustomMediaPlayer(Context context) {
        this.context = context;
        worker = new TaskManager(name + " media player");
        infoMessages = new ArrayList<>();
        releasePending = new AtomicBoolean(false);
        worker.executeAndWait(new Runnable() {
            @Override
            public void run() {
                initPlayer();
            }
        });
    }

    /**
     * Becomes true once the error callback has fired; after that, every action, release included,
     * is refused.
     */
    public boolean isError() {
        return this.state == State.ERROR;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setListener(MediaPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Accepted only in IDLE; the -1 resource id is ignored because openDataSource uses the id only
     * when the path is null.
     */
    public void applyDataSource(final String filePath) {
        this.worker.executeAndWait(new Runnable() {
            @Override
            public void run() {
                if (isActionAllowed(Action.SET_DATA_SOURCE)) {
                    openDataSource(filePath, -1);
                } else {
                    logInvalidAction(Action.SET_DATA_SOURCE);
                }
            }
        });
    }

    /**
     * Loads a raw resource; passing a null path makes openDataSource take the resource branch.
     */
    public void applyResourceId(final int resourceId) {
        this.worker.executeAndWait(new Runnable() {
            @Override
            public void run() {
                if (isActionAllowed(Action.SET_DATA_SOURCE)) {
                    openDataSource(null, resourceId);
                } else {
                    logInvalidAction(Action.SET_DATA_SOURCE);
                }
            }
        });
    }

    public void applySurface(final Surface surface) {
        this.worker.executeAndWait(new Runnable() {
            @Override
            public void run() {
                if (isActionAllowed(Action.SET_SURFACE)) {
                    setSurface(surface);
                } else {
                    logInvalidAction(Action.SET_SURFACE);
                }
            }
        });
    }

    /**
     * Returns -1 when the state forbids the query (IDLE, ERROR, ENDED, PREPARING), and 0 when the
     * player itself throws; for example, a call right after construction yields -1.
     */
    public int getCurrentPosition() {
        this.worker.executeAndWait(new Runnable() {
            @Override
            public void run() {
                if (isActionAllowed(Action.GET_CURRENT_POSITION)) {
                    position = readPosition();
                } else {
                    logInvalidAction(Action.GET_CURRENT_POSITION);
                    position = -1;
                }
            }
        });
        return position;
    }

    /**
     * Also refused in INITIALIZED, so a duration is available only after preparation; a call after
     * a data source is set but before prepareAsync returns -1.
     */
    public int getDuration() {
        this.worker.executeAndWait(new Runnable() {
            @Override
            public void run() {
                if (isActionAllowed(Action.GET_DURATION)) {
                    duration = readDuration();
                } else {
                    logInvalidAction(Action.GET_DURATION);
                    duration = -1;
                }
            }
        });
        return duration;
    }

    public void setVolume(final float leftVolume, final float rightVolume) {
        this.worker.executeAndWait(new Runnable() {
            @Override
            public void run() {
                if (isActionAllowed(Action.SET_VOLUME)) {
                    applyVolume(leftVolume, rightVolume);
                } else {
                    logInvalidAction(Action.SET_VOLUME);
                }
            }
        });
    }

    public void setLooping(final boolean looping) {
        this.worker.executeAndWait(new Runnable() {
            @Override
            public void run() {
                if (isActionAllowed(Action.SET_LOOPING)) {
                    applyLooping(looping);
                } else {
                    logInvalidAction(Action.SET_LOOPING);
                }
            }
        });
    }

    /**
     * When refused, this reports false rather than an error, so callers cannot tell "not looping"
     * from "not allowed".
     */
    public boolean isLooping() {
        this.worker.executeAndWait(new Runnable() {
            @Override
            public void run() {
                if (isActionAllowed(Action.IS_LOOPING)) {
                    looping = readLooping();
                } else {
                    logInvalidAction(Action.IS_LOOPING);
                    looping = false;
                }
            }
        });
        return looping;
    }

    public boolean isPlaying() {
        this.worker.executeAndWait(new Runnable() {
            @Override
            public void run() {
                if (isActionAllowed(Action.IS_PLAYING)) {
                    playing = readPlaying();
                } else {
                    logInvalidAction(Action.IS_PLAYING);
                    playing = false;
                }
            }
        });
        return playing;
    }

    /**
     * Allowed only from INITIALIZED (or STOPPED); the state becomes PREPARING until onPrepared
     * reports PREPARED.
     */
    public void prepareAsync() {
        this.worker.executeAndWait(new Runnable() {
            @Override
            public void run() {
                if (isActionAllowed(Action.PREPARE_ASYNC)) {
                    prepareInternal();
                } else {
                    logInvalidAction(Action.PREPARE_ASYNC);
                }
            }
        });
    }

    /**
     * Allowed only once prepared; completion of the seek arrives later through onSeekCompleted.
     */
    public void seekTo(final int position) {
        this.worker.executeAndWait(new Runnable() {
            @Override
            public void run() {
                if (isActionAllowed(Action.SEEK_TO)) {
                    seekInternal(position);
                } else {
                    logInvalidAction(Action.SEEK_TO);
                }
            }
        });
    }

    /**
     * Also allowed from PLAYBACK_COMPLETED, which restarts a finished clip, and from STARTED,
     * which makes a repeated call harmless.
     */
    public void start() {
        this.worker.executeAndWait(new Runnable() {
            @Override
            public void run() {
                if (isActionAllowed(Action.START)) {
                    startInternal();
                } else {
                    logInvalidAction(Action.START);
                }
            }
        });
    }

    /**
     * Pausing is accepted when already paused or completed as well as when started.
     */
    public void pause() {
        this.worker.executeAndWait(new Runnable() {
            @Override
            public void run() {
                if (isActionAllowed(Action.PAUSE)) {
                    pauseInternal();
                } else {
                    logInvalidAction(Action.PAUSE);
                }
            }
        });
    }

    public void reset() {
        this.worker.executeAndWait(new Runnable() {
            @Override
            public void run() {
                if (isActionAllowed(Action.RESET)) {
                    resetInternal();
                } else {
                    logInvalidAction(Action.RESET);
                }
            }
        });
    }

    /**
     * For example, release during PREPARING only sets the flag; the state stays PREPARING until
     * onPrepared sets PREPARED, notifies the listener, and then calls releaseInternal, which ends
     * in ENDED.
     */
    public void release() {
        this.worker.executeAndWait(new Runnable() {
            @Override
            public void run() {
                if (isActionAllowed(Action.RELEASE)) {
                    // while preparing, the release is deferred until onPrepared
                    if (state == State.PREPARING) {
                        releasePending.set(true);
                    } else {
                        releaseInternal();
                    }
                } else {
                    logInvalidAction(Action.RELEASE);
                }
            }
        });
    }

    /**
     * Creates the player, routes audio to the music stream, and registers every callback before
     * moving to IDLE, so no action is accepted before the listeners exist.
     */
    private void initPlayer() {
        this.player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Entering PLAYBACK_COMPLETED is what later allows start, seekTo and pause again.
                setState(State.PLAYBACK_COMPLETED);
                if (listener != null) {
                    listener.onPlaybackCompleted();
                }
            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                log("prepared");
                setState(State.PREPARED);
                if (listener != null) {
                    listener.onPrepared();
                }
                // The listener's onPrepared runs before a deferred release, so it still sees a
                // usable player.
                if (releasePending.get()) {
                    releaseInternal();
                }
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                log("seek completed");
                if (listener != null) {
                    listener.onSeekCompleted();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Captures the old state before it is overwritten, so the log can report what the
                // player was doing when it failed.
                String stateBeforeError = String.valueOf(state);
                setState(State.ERROR);
                String errorMessage = " : what : " + String.valueOf(what) + " extra :  " + String.valueOf(extra);
                errorMessage = errorMessage + " state before error : " + stateBeforeError;
                Log.e(LOG_TAG, "Internal error with : " + name + errorMessage);
                notifyError(errorMessage);
                // The player is released here directly, and the ERROR state then blocks release(),
                // so releaseInternal never runs on it afterwards.
                player.release();
                // Returning true marks the error as handled, so the platform does not also fire
                // the completion callback.
                return true;
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Rendering-start is expected on every video and is only logged, while other codes
                // are kept in infoMessages.
                if (what != MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    String warnMessage = name + " : what : " + String.valueOf(what) + " extra :  " + String.valueOf(extra);
                    Log.w("TAG", "Info/Warn with : " + warnMessage);
                    infoMessages.add(warnMessage);
                } else {
                    Log.w(LOG_TAG, "Ignore last warning, just started video rendering");
                }
                return true;
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                log("buffering update : " + String.valueOf(percent));
            }
        });
        // IDLE is the only state in which a data source may be set.
        setState(State.IDLE);
    }

    private void log(String message) {
        Log.d(LOG_TAG, name + " " + message);
    }

    /**
     * Exactly one source is used: a non-null path wins, and otherwise resourceId names a raw
     * resource.
     */
    private void openDataSource(String filePath, int resourceId) {
        log("setting data source");
        try {
            if (filePath != null) {
                setDataSourceFromPath(filePath);
            } else {
                // The asset descriptor is closed in finally once setDataSource has returned,
                // whether or not that call succeeded.
                AssetFileDescriptor assetFileDescriptor = this.context.getResources().openRawResourceFd(resourceId);
                try {
                    player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                } finally {
                    assetFileDescriptor.close();
                }
            }
        } catch (Exception e) {
            // The message names the path, reports "empty" for an empty path, or gives the resource
            // id when no path was supplied.
            String causeMessage;
            if (filePath != null) {
                if (!filePath.isEmpty()) {
                    causeMessage = "filePath or id : " + filePath;
                } else {
                    causeMessage = "filePath or id : " + "empty";
                }
            } else {
                causeMessage = "filePath or id : " + String.valueOf(resourceId);
            }
            AppUtils.logAndThrow(causeMessage + " message : " + e.getMessage());
        }
        // INITIALIZED unlocks prepareAsync.
        setState(State.INITIALIZED);
        log("data source set");
    }

    // tries successively a plain path, a Uri, a file descriptor and an encoded Uri
    private void setDataSourceFromPath(String filePath) {
        try {
            player.setDataSource(filePath);
        } catch (Exception e2) {
            try {
                // Each fallback first resets the player, because a failed setDataSource may leave
                // it in a state where another setDataSource is not accepted.
                player.reset();
                player.setDataSource(context, Uri.parse(filePath), null);
            } catch (Exception e3) {
                try {
                    File f = new File(filePath);
                    // The stream is closed right after setDataSource takes its descriptor, so it
                    // does not stay open during playback.
                    FileInputStream fb = new FileInputStream(f);
                    try {
                        player.reset();
                        player.setDataSource(fb.getFD());
                    } finally {
                        fb.close();
                    }
                } catch (Exception e4) {
                    try {
                        player.reset();
                        // The last attempt parses the percent-encoded form of the whole path
                        // string; if it fails too, the error is logged and rethrown through
                        // AppUtils.
                        player.setDataSource(context, Uri.parse(Uri.encode(filePath)));
                    } catch (Exception e) {
                        AppUtils.logAndThrow("Could not set data source of file : " + filePath);
                    }
                }
            }
        }
    }

    private void setSurface(Surface surface) {
        this.player.setSurface(surface);
        log("surface set");
    }

    /**
     * Swallows player exceptions and falls back to 0, which differs from the -1 that
     * getCurrentPosition returns for a refused state.
     */
    private int readPosition() {
        int position = 0;
        if (this.player != null) {
            try {
                position = this.player.getCurrentPosition();
            } catch (Exception ignored) {
            }
        } else {
            Log.w("TAG", name + " : is null, tried getCurrentPosition");
        }
        return position;
    }

    /**
     * A null player gives 0 and a warning; unlike readPosition, exceptions from getDuration are
     * not caught here.
     */
    private int readDuration() {
        int duration;
        if (this.player != null) {
            duration = this.player.getDuration();
        } else {
            Log.w("TAG", name + " : is null, tried getDuration");
            duration = 0;
        }
        return duration;
    }

    private void applyVolume(float leftVolume, float rightVolume) {
        this.player.setVolume(leftVolume, rightVolume);
        log("volume set");
    }

    private void applyLooping(boolean looping) {
        this.player.setLooping(looping);
        log("looping set");
    }

    private boolean readLooping() {
        return this.player.isLooping();
    }

    private boolean readPlaying() {
        return this.player.isPlaying();
    }

    /**
     * The state is set to PREPARING only after prepareAsync has returned, so a throwing call
     * leaves the state unchanged.
     */
    private void prepareInternal() {
        log("preparing async");
        this.player.prepareAsync();
        setState(State.PREPARING);
    }

    private void seekInternal(int position) {
        log("seeking to");
        this.player.seekTo(position);
    }

    /**
     * STARTED is set and the listener is told before the final log line; start does not wait for
     * the first frame.
     */
    private void startInternal() {
        log("starting");
        this.player.start();
        setState(State.STARTED);
        if (listener != null) {
            listener.onStarted();
        }
        log("started");
    }

    private void pauseInternal() {
        log("pausing");
        this.player.pause();
        setState(State.PAUSED);
        log("paused");
    }

    private void resetInternal() {
        log("reseting");
        // The state is set to IDLE before the player reset, matching the player's own state after
        // reset, so a new data source can be applied.
        setState(State.IDLE);
        this.player.reset();
        log("reseted");
    }

    private void releaseInternal() {
        log("releasing");
        // Clears the deferred flag first, so onPrepared cannot release the same player twice.
        releasePending.set(false);
        this.player.release();
        setState(State.ENDED);
        if (listener != null) {
            listener.onReleased();
        }
        log("released");
    }

    private void setState(State state) {
        this.state = state;
    }

    private void notifyError(String errorMessage) {
        if (listener != null) {
            listener.onError();
        }
    }

    private void logInvalidAction(Action action) {
        Log.e(LOG_TAG, "Could not do action : " + action + " with state " + state);
    }

    /**
     * Maps each action to the states where the platform player accepts it, either as an allow list
     * or as a block list; an action with no case stays false.
     */
    private boolean isActionAllowed(Action action) {
        boolean isActionAllowed = false;
        switch (action) {
            case SET_DATA_SOURCE:
                isActionAllowed = isInAnyState(State.IDLE);
                break;
            case SET_SURFACE:
                isActionAllowed = isNotInAnyState(State.ERROR, State.ENDED, State.PREPARING);
                break;
            case SET_LOOPING:
                isActionAllowed = isNotInAnyState(State.ERROR, State.ENDED, State.PREPARING);
                break;
            case IS_LOOPING:
                isActionAllowed = isNotInAnyState(State.ERROR, State.ENDED, State.PREPARING);
                break;
            case IS_PLAYING:
                isActionAllowed = isNotInAnyState(State.ERROR, State.ENDED, State.PREPARING);
                break;
            case GET_CURRENT_POSITION:
                // Position is readable from INITIALIZED on, while duration below also needs
                // preparation.
                isActionAllowed = isNotInAnyState(State.IDLE, State.ERROR, State.ENDED, State.PREPARING);
                break;
            case GET_DURATION:
                isActionAllowed = isNotInAnyState(State.IDLE, State.INITIALIZED, State.ERROR, State.ENDED, State.PREPARING);
                break;
            case SET_VOLUME:
                isActionAllowed = isNotInAnyState(State.ERROR, State.ENDED, State.PREPARING);
                break;
            case PREPARE_ASYNC:
                // PREPARE and PREPARE_ASYNC share the same rule.
                isActionAllowed = isInAnyState(State.INITIALIZED, State.STOPPED);
                break;
            case PREPARE:
                isActionAllowed = isInAnyState(State.INITIALIZED, State.STOPPED);
                break;
            case SEEK_TO:
                isActionAllowed = isInAnyState(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED);
                break;
            case START:
                isActionAllowed = isInAnyState(State.STARTED, State.PREPARED, State.PAUSED, State.PLAYBACK_COMPLETED);
                break;
            case PAUSE:
                isActionAllowed = isInAnyState(State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED);
                break;
            case STOP:
                isActionAllowed = isNotInAnyState(State.IDLE, State.INITIALIZED, State.ERROR, State.ENDED, State.PREPARING);
                break;
            case RESET:
                isActionAllowed = isNotInAnyState(State.ERROR, State.ENDED, State.PREPARING);
                break;
            case RELEASE:
                // RELEASE is the only action still accepted in PREPARING; release() turns it into
                // a deferred release.
                isActionAllowed = isNotInAnyState(State.ERROR, State.ENDED);
                break;
        }
        return isActionAllowed;
    }

    /**
     * True when the current state equals any listed state; with no arguments, the result is false.
     */
    private boolean isInAnyState(State... stateToTest) {
        boolean isStateOk = false;
        for (State allowedState : stateToTest) {
            if (this.state == allowedState) {
                isStateOk = true;
                break;
            }
        }
        return isStateOk;
    }

    /**
     * True unless the current state matches a listed one; with no arguments, the result is true.
     */
    private boolean isNotInAnyState(State... forbiddenStates) {
        boolean allowed = true;
        for (State forbiddenState : forbiddenStates) {
            if (this.state == forbiddenState) {
                allowed = false;
                break;
            }
        }
        return allowed;
    }

    /**
     * Operations whose legality isActionAllowed checks against the current state.
     */
    private enum Action {
        SET_DATA_SOURCE,
        SET_SURFACE,
        SET_LOOPING, IS_LOOPING,
        IS_PLAYING,
        GET_CURRENT_POSITION,
        GET_DURATION,
        SET_VOLUME,
        PREPARE_ASYNC,
        PREPARE,
        SEEK_TO,
        START,
        PAUSE,
        STOP,
        RESET,
        RELEASE
    }

    /**
     * Optional observer; every callback is skipped while no listener is set.
     */
    public interface MediaPlayerListener {
        void onPlaybackCompleted();

        void onSeekCompleted();

        void onPrepared();

        void onStarted();

        void onReleased();

        void onError();
    }

    /**
     * Lifecycle states of the wrapper; apart from ERROR at 0, each code is a distinct power of
     * two.
     */
    public enum State {
        ERROR(0), IDLE(1), INITIALIZED(2), PREPARING(4), PREPARED(8), DECODED(16), STARTED(32), PAUSED(64), STOPPED(128), PLAYBACK_COMPLETED(256), ENDED(512);
        private final int code;

        State(int code) {
            this.code = code;
        }
    }
}
