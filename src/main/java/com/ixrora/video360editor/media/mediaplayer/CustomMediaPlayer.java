/*
 * Wraps an Android MediaPlayer and keeps its own copy of the player's lifecycle state, so calls
 * made in the wrong state are logged and skipped instead of reaching the platform player. Each
 * public method builds an Action, checks it against the current State in canPerformAction, and
 * either runs the matching private *Internal method or logs the refusal through
 * onActionNotPossible. All of this runs inside a Runnable handed to taskManager.executeSync. The
 * getters store their answer in a field inside the Runnable and return that field afterwards.
 * Platform callbacks registered in initInternal move the state forward (PREPARED,
 * PLAYBACK_COMPLETED, ERROR) and forward events to the optional Listener.
 */
package com.ixrora.video360editor.media.mediaplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import com.ixrora.video360editor.common.TaskManager;
import com.ixrora.video360editor.utils.UtilsAndroid;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CustomMediaPlayer {
    private static final String TAG = "CustomMediaPlayer";

    /**
     * Lifecycle states tracked by this wrapper; ERROR is 0 and every other state has its own
     * single bit, e.g. STARTED = 1 << 5 = 32 and ENDED = 1 << 9 = 512.
     */
    public enum State {
        ERROR(0),
        IDLE(1 << 0),
        INITIALIZED(1 << 1),
        PREPARING(1 << 2),
        PREPARED(1 << 3),
        DECODED(1 << 4),
        STARTED(1 << 5),
        PAUSED(1 << 6),
        STOPPED(1 << 7),
        PLAYBACK_COMPLETED(1 << 8),
        ENDED(1 << 9);


        private final int value;

        State(int newValue) {
            value = newValue;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Operations that canPerformAction can grant or refuse; each public method maps to exactly one
     * of these.
     */
    private enum Action {
        SET_DATA_SOURCE,
        SET_SURFACE,
        SET_LOOPING,
        IS_LOOPING,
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
     * Receives lifecycle events: onStarted and onReleased fire from startInternal and
     * releaseInternal, the rest from the platform player's callbacks registered in initInternal.
     */
    public interface Listener {

        public void onPrepared();

        public void onCompletion();

        public void onSeekCompleted();

        public void onInternalError();

        public void onReleased();

        public void onStarted();
    }


    private MediaPlayer mediaPlayer;
    /**
     * Only changes through setState; canPerformAction reads it to decide whether an operation is
     * allowed.
     */
    private State state;
    private Listener listener;
    private String name;
    private Context context;
    private TaskManager taskManager;
    private List<String> warnings;
    /**
     * The next four fields hold the answer computed inside a getter's Runnable so the getter can
     * return it once executeSync comes back.
     */
    private int duration;
    private int currentPosition;
    private boolean isLooping;
    private boolean isPlaying;
    /**
     * Set by release() while the player is PREPARING; the onPrepared callback checks it and then
     * finishes the release.
     */
    private AtomicBoolean needToReleaseAfterPrepare;


    public CustomMediaPlayer(Context context) {
        this.context = context;
        // name has not been set yet at this point, so the task manager's label is built from a
        // null name; setName only affects later log lines.
        taskManager = new TaskManager(name + " media player");
        warnings = new ArrayList<>();
        needToReleaseAfterPrepare = new AtomicBoolean(false);
        // The platform player is created and its callbacks are attached through the task manager,
        // and the state ends as IDLE.
        taskManager.executeSync(new Runnable() {
            @Override
            public void run() {
                initInternal();
            }
        });
    }

    /**
     * A player that has been released is in ENDED, not ERROR, so this still returns false after
     * release().
     */
    public boolean isBroken() {
        // Be able to check if the mediaplayer is broken. (Not just on the callback)
        return state == State.ERROR;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Allowed only in IDLE, so after a successful call the player must be reset() before another
     * data source is set. The -1 resource id marks that a file path is being used.
     */
    public void setDataSource(final String filePath) {
        taskManager.executeSync(new Runnable() {
            @Override
            public void run() {
                Action action = Action.SET_DATA_SOURCE;
                if (canPerformAction(action)) {
                    setDataSourceInternal(filePath, -1);
                } else {
                    onActionNotPossible(action);
                }

            }
        });
    }

    /**
     * Passes a null path so setDataSourceInternal takes the raw-resource branch with this id.
     */
    public void setDataSource(final int resID) {
        taskManager.executeSync(new Runnable() {
            @Override
            public void run() {
                Action action = Action.SET_DATA_SOURCE;
                if (canPerformAction(action)) {
                    setDataSourceInternal(null, resID);
                } else {
                    onActionNotPossible(action);
                }

            }
        });
    }

    public void setSurface(final Surface surface) {
        taskManager.executeSync(new Runnable() {
            @Override
            public void run() {
                Action action = Action.SET_SURFACE;
                if (canPerformAction(action)) {
                    setSurfaceInternal(surface);
                } else {
                    onActionNotPossible(action);
                }

            }
        });
    }

    /**
     * Returns -1 when the state forbids the query (for example IDLE or PREPARING), but 0 when the
     * query is allowed and the platform call throws, since getCurrentPositionInternal swallows
     * that exception.
     */
    public int getCurrentPosition() {
        taskManager.executeSync(new Runnable() {
            @Override
            public void run() {
                Action action = Action.GET_CURRENT_POSITION;
                if (canPerformAction(action)) {
                    currentPosition = getCurrentPositionInternal();
                } else {
                    onActionNotPossible(action);
                    currentPosition = -1;
                }

            }
        });
        return currentPosition;
    }

    /**
     * Unlike getCurrentPosition, this is also refused in INITIALIZED, returning -1 until the
     * player has been prepared.
     */
    public int getDuration() {
        taskManager.executeSync(new Runnable() {
            @Override
            public void run() {
                Action action = Action.GET_DURATION;
                if (canPerformAction(action)) {
                    duration = getDurationInternal();
                } else {
                    onActionNotPossible(action);
                    duration = -1;
                }

            }
        });
        return duration;
    }

    public void setVolume(final float leftVolume, final float rightVolume) {
        taskManager.executeSync(new Runnable() {
            @Override
            public void run() {
                Action action = Action.SET_VOLUME;
                if (canPerformAction(action)) {
                    setVolumeInternal(leftVolume, rightVolume);
                } else {
                    onActionNotPossible(action);
                }

            }
        });
    }

    public void setLooping(final boolean looping) {
        taskManager.executeSync(new Runnable() {
            @Override
            public void run() {
                Action action = Action.SET_LOOPING;
                if (canPerformAction(action)) {
                    setLoopingInternal(looping);
                } else {
                    onActionNotPossible(action);
                }

            }
        });
    }

    /**
     * Falls back to false when the query is refused, so false can also mean the state was ERROR,
     * ENDED or PREPARING.
     */
    public boolean isLooping() {
        taskManager.executeSync(new Runnable() {
            @Override
            public void run() {
                Action action = Action.IS_LOOPING;
                if (canPerformAction(action)) {
                    isLooping = isLoopingInternal();
                } else {
                    onActionNotPossible(action);
                    isLooping = false;
                }

            }
        });
        return isLooping;
    }

    /**
     * Same fallback as isLooping: a refused query reports false, not a real playing status.
     */
    public boolean isPlaying() {
        taskManager.executeSync(new Runnable() {
            @Override
            public void run() {
                Action action = Action.IS_PLAYING;
                if (canPerformAction(action)) {
                    isPlaying = isPlayingInternal();
                } else {
                    onActionNotPossible(action);
                    isPlaying = false;
                }

            }
        });
        return isPlaying;
    }


    /**
     * Returns as soon as preparation has begun; the state becomes PREPARED only when the
     * platform's onPrepared callback fires, and most actions are refused until then.
     */
    public void prepareAsync() {
        taskManager.executeSync(new Runnable() {
            @Override
            public void run() {
                Action action = Action.PREPARE_ASYNC;
                if (canPerformAction(action)) {
                    prepareAsyncInternal();
                } else {
                    onActionNotPossible(action);
                }

            }
        });
    }

    /**
     * Blocking variant: the state moves straight from INITIALIZED or STOPPED to PREPARED once the
     * platform prepare() returns.
     */
    public void prepare() {
        taskManager.executeSync(new Runnable() {
            @Override
            public void run() {
                Action action = Action.PREPARE;
                if (canPerformAction(action)) {
                    prepareInternal();
                } else {
                    onActionNotPossible(action);
                }

            }
        });
    }

    /**
     * The state is not changed; the listener's onSeekCompleted reports when the seek has finished.
     */
    public void seekTo(final int millisec) {
        taskManager.executeSync(new Runnable() {
            @Override
            public void run() {
                Action action = Action.SEEK_TO;
                if (canPerformAction(action)) {
                    seekToInternal(millisec);
                } else {
                    onActionNotPossible(action);
                }

            }
        });
    }

    public void start() {
        taskManager.executeSync(new Runnable() {
            @Override
            public void run() {
                Action action = Action.START;
                if (canPerformAction(action)) {
                    startInternal();
                } else {
                    onActionNotPossible(action);
                }

            }
        });
    }

    public void pause() {
        taskManager.executeSync(new Runnable() {
            @Override
            public void run() {
                Action action = Action.PAUSE;
                if (canPerformAction(action)) {
                    pauseInternal();
                } else {
                    onActionNotPossible(action);
                }

            }
        });
    }

    public void stop() {
        taskManager.executeSync(new Runnable() {
            @Override
            public void run() {
                Action action = Action.STOP;
                if (canPerformAction(action)) {
                    stopInternal();
                } else {
                    onActionNotPossible(action);
                }

            }
        });
    }

    public void reset() {
        taskManager.executeSync(new Runnable() {
            @Override
            public void run() {
                Action action = Action.RESET;
                if (canPerformAction(action)) {
                    resetInternal();
                } else {
                    onActionNotPossible(action);
                }
            }
        });
    }

    /**
     * Release is allowed in every state except ERROR and ENDED, including PREPARING, where it is
     * deferred.
     */
    public void release() {
        taskManager.executeSync(new Runnable() {
            @Override
            public void run() {
                Action action = Action.RELEASE;
                if (canPerformAction(action)) {
                    // Releasing mid-preparation is postponed: the flag is raised and the
                    // onPrepared callback calls releaseInternal after notifying the listener.
                    if (state == State.PREPARING) {
                        needToReleaseAfterPrepare.set(true);
                    } else {
                        releaseInternal();
                    }

                } else {
                    onActionNotPossible(action);
                }

            }
        });
    }

    private void initInternal() {
        // Audio is routed through the music stream before any data source is set.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Completion moves the state to PLAYBACK_COMPLETED, from which seekTo, start and pause are
        // still permitted.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setState(State.PLAYBACK_COMPLETED);
                if (listener != null) {
                    listener.onCompletion();
                }
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                log("prepared");
                setState(State.PREPARED);
                if (listener != null) {
                    listener.onPrepared();
                }
                // Finishes a release requested during PREPARING; the listener has already received
                // onPrepared, then receives onReleased.
                if (needToReleaseAfterPrepare.get()) {
                    releaseInternal();
                }
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                log("seek completed");
                if (listener != null) {
                    listener.onSeekCompleted();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The previous state is captured before setState overwrites it, so the log shows
                // which state the player failed from.
                String mes = String.valueOf(state);
                setState(State.ERROR);
                String errorMessage = " : what : " + String.valueOf(what) + " extra :  " + String.valueOf(extra);
                errorMessage += " state before error : " + mes;
                Log.e(TAG, "Internal error with : " + name + errorMessage);
                onInternalError(errorMessage);
                // After this the wrapper sits in ERROR, and canPerformAction refuses every Action
                // in that state, so no later call reaches the released platform player.
                mediaPlayer.release();
                // Returning true tells the platform the error was handled, so it does not also
                // invoke the completion callback.
                return true;
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // The rendering-start notice is only logged; every other info code is kept in the
                // warnings list with the player's name.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    Log.w(TAG, "Ignore last warning, just started video rendering");
                } else {
                    String message = name + " : what : " + String.valueOf(what) + " extra :  " + String.valueOf(extra);
                    Log.w("TAG", "Info/Warn with : " + message);
                    warnings.add(message);
                }
                return true;
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                log("buffering update : " + String.valueOf(percent));
            }
        });
        setState(State.IDLE);
    }

    private void log(String message) {
        String finalMes = name + " " + message;
        Log.d(TAG, finalMes);
    }

    /**
     * Joins the collected warnings; the "\\r" literal appends a backslash followed by the letter
     * r, not a carriage return.
     */
    private String getWarnings() {
        String warningsS = "";
        for (String warning : warnings) {
            warningsS += " warning : " + warning + " \\r";
        }
        return warningsS;
    }

    private void setDataSourceInternal(String filePath, int resID) {
        log("setting data source");
        try {
            // A non-null path, even an empty one, takes the path branch; only the resource
            // overload passes null.
            if (filePath != null) {
                setDataSourceFilePath(filePath);
            } else {
                // A raw resource is stored inside the application package, so the player is given
                // the package's descriptor together with the offset and length of the resource's
                // bytes. The descriptor is closed in finally, because the MediaPlayer contract
                // lets the caller close it once setDataSource returns.
                AssetFileDescriptor fd = context.getResources().openRawResourceFd(resID);
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                            fd.getLength());
                } finally {
                    fd.close();
                }
            }
        } catch (Exception e) {
            // Builds a description of the source that failed. For example, setDataSource("") gives
            // "filePath or id : empty", because that overload passes resID -1. setDataSource(42)
            // gives "filePath or id : 42".
            String message = "filePath or id : ";
            if (filePath != null) {
                if (!filePath.isEmpty()) {
                    message += filePath;
                } else if (resID != -1) {
                    message += String.valueOf(resID);
                } else {
                    message += "empty";
                }
            } else if (resID != -1) {
                message += String.valueOf(resID);
            } else {
                message += "null";
            }
            UtilsAndroid.throwException(message + " message : " + e.getMessage());
        }
        // Reached only when no exception escaped the data-source calls, or when throwException
        // returns normally.
        setState(State.INITIALIZED);
        log("data source set");
    }

    /**
     * Tries four ways to open the path in turn: a plain path, the path parsed as a Uri, a file
     * descriptor from a FileInputStream, and finally the fully encoded path as a Uri. Each later
     * attempt runs only if the one before it threw.
     */
    private void setDataSourceFilePath(String filePath) throws IOException {
        try {
            mediaPlayer.setDataSource(filePath);
        } catch (Exception e) {
            try {
                // reset() puts the platform player back in its idle state so the next
                // setDataSource attempt is not refused after a failed one.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(context, Uri.parse(filePath), null);
            } catch (Exception e1) {
                try {
                    File file = new File(filePath);
                    // The stream is closed in finally right after setDataSource, since the
                    // descriptor may be closed once that call returns.
                    FileInputStream inputStream = new FileInputStream(file);
                    try {
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(inputStream.getFD());
                    } finally {
                        inputStream.close();
                    }
                } catch (Exception e2) {
                    try {
                        mediaPlayer.reset();
                        // Uri.encode also escapes slashes and spaces, e.g. "/a b.mp4" becomes
                        // "%2Fa%20b.mp4".
                        mediaPlayer.setDataSource(context, Uri.parse(Uri.encode(filePath)));
                    } catch (Exception e3) {
                        UtilsAndroid.throwException("Could not set data source of file : " + filePath);
                    }
                }
            }
        }
    }

    private void setSurfaceInternal(Surface surface) {
        mediaPlayer.setSurface(surface);
        log("surface set");
    }

    /**
     * Starts from 0 and keeps it if the platform call throws or the player is null, so callers see
     * 0 rather than an exception.
     */
    private int getCurrentPositionInternal() {
        int curPos = 0;
        if (mediaPlayer != null) {
            try {
                curPos = mediaPlayer.getCurrentPosition();
            } catch (Exception e) {

            }
        } else {
            Log.w("TAG", name + " : is null, tried getCurrentPosition");
        }
        return curPos;
    }

    /**
     * Unlike the position query, exceptions from the platform getDuration are not caught here.
     */
    private int getDurationInternal() {
        int duration;
        if (mediaPlayer != null) {
            duration = mediaPlayer.getDuration();
        } else {
            duration = 0;
            Log.w("TAG", name + " : is null, tried getDuration");
        }
        return duration;
    }

    private void setVolumeInternal(float leftVolume, float rightVolume) {
        mediaPlayer.setVolume(leftVolume, rightVolume);
        log("volume set");
    }

    private void setLoopingInternal(boolean looping) {
        mediaPlayer.setLooping(looping);
        log("looping set");
    }

    private boolean isLoopingInternal() {
        return mediaPlayer.isLooping();
    }

    private boolean isPlayingInternal() {
        return mediaPlayer.isPlaying();
    }


    /**
     * The platform call is made before the state becomes PREPARING; from then on only release is
     * accepted until onPrepared fires.
     */
    private void prepareAsyncInternal() {
        log("preparing async");
        mediaPlayer.prepareAsync();
        setState(State.PREPARING);
    }

    private void prepareInternal() {
        log("preparing sync");
        try {
            mediaPlayer.prepare();
        } catch (IOException e) {
            // If throwException returns instead of throwing, execution continues below and the
            // state is still marked PREPARED.
            UtilsAndroid.throwException("Impossible to prepare internal media player : " + e.getMessage());
        }
        setState(State.PREPARED);
        log("preparing sync done");
    }

    private void seekToInternal(int millisec) {
        log("seeking to");
        mediaPlayer.seekTo(millisec);

    }

    /**
     * onStarted is delivered right after the platform start() call, so it reports that start was
     * requested, not that the first frame was shown.
     */
    private void startInternal() {
        log("starting");
        mediaPlayer.start();
        setState(State.STARTED);
        if (listener != null) {
            listener.onStarted();
        }
        log("started");
    }

    private void pauseInternal() {
        log("pausing");
        mediaPlayer.pause();
        setState(State.PAUSED);
        log("paused");
    }

    private void stopInternal() {
        log("stopping");
        mediaPlayer.stop();
        setState(State.STOPPED);
        log("stopped");
    }

    private void resetInternal() {
        log("reseting");
        // The state becomes IDLE before the platform reset runs, which makes setDataSource
        // permitted again.
        setState(State.IDLE);
        mediaPlayer.reset();
        log("reseted");
    }

    private void releaseInternal() {
        log("releasing");
        // Clearing the flag keeps a later onPrepared callback from releasing the player a second
        // time.
        needToReleaseAfterPrepare.set(false);
        mediaPlayer.release();
        // ENDED is terminal: canPerformAction refuses every Action in this state.
        setState(State.ENDED);
        if (listener != null) {
            listener.onReleased();
        }
        log("released");

    }

    private void setState(State state) {
        this.state = state;
    }

    private void onInternalError(String message) {
        if (listener != null) {
            listener.onInternalError();
        }
    }

    /**
     * Refused actions are only logged; nothing is thrown and the listener is not told.
     */
    private void onActionNotPossible(Action action) {
        String message = "Could not do action : " + action + " with state " + state;
        Log.e("CustomMediaPlayer", message);
    }

    /**
     * Encodes which Action is legal in which State. For example, in PREPARING only RELEASE passes,
     * and in both ERROR and ENDED nothing passes. An Action without a case falls to default and is
     * refused.
     */
    private boolean canPerformAction(Action action) {
        boolean result = false;
        switch (action) {
            case SET_DATA_SOURCE:
                result = stateIn(State.IDLE);
                break;
            case SET_LOOPING:
                result = stateNotIn(State.ERROR, State.ENDED, State.PREPARING);
                break;
            case IS_LOOPING:
                result = stateNotIn(State.ERROR, State.ENDED, State.PREPARING);
                break;
            case IS_PLAYING:
                result = stateNotIn(State.ERROR, State.ENDED, State.PREPARING);
                break;
            case SET_SURFACE:
                result = stateNotIn(State.ERROR, State.ENDED, State.PREPARING);
                break;
            case SET_VOLUME:
                result = stateNotIn(State.ERROR, State.ENDED, State.PREPARING);
                break;
            case GET_CURRENT_POSITION:
                result = stateNotIn(State.IDLE, State.ERROR, State.ENDED, State.PREPARING);
                break;
            case GET_DURATION:
                result = stateNotIn(State.IDLE, State.INITIALIZED, State.ERROR, State.ENDED, State.PREPARING);
                break;
            case PREPARE_ASYNC:
                result = stateIn(State.INITIALIZED, State.STOPPED);
                break;
            case PREPARE:
                result = stateIn(State.INITIALIZED, State.STOPPED);
                break;
            case SEEK_TO:
                // Seeking, starting and pausing are all allowed after PLAYBACK_COMPLETED, so a
                // finished clip can be rewound or restarted without preparing it again.
                result = stateIn(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED);
                break;
            case START:
                // STARTED is listed, so calling start() on a playing player is accepted and runs
                // startInternal again, which fires onStarted again.
                result = stateIn(State.STARTED, State.PREPARED, State.PAUSED, State.PLAYBACK_COMPLETED);
                break;
            case PAUSE:
                result = stateIn(State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED);
                break;
            case STOP:
                result = stateNotIn(State.IDLE, State.INITIALIZED, State.ERROR, State.ENDED, State.PREPARING);
                break;
            case RELEASE:
                result = stateNotIn(State.ERROR, State.ENDED);
                break;
            case RESET:
                result = stateNotIn(State.ERROR, State.ENDED, State.PREPARING);
                break;
            default:
                break;

        }
        return result;
    }

    /**
     * True when the current state equals any listed state; with no arguments it returns false.
     */
    private boolean stateIn(State... states) {
        boolean result = false;
        for (State state : states) {
            if (this.state == state) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * The complement of stateIn: false as soon as the current state matches a listed one, and true
     * when called with no arguments.
     */
    private boolean stateNotIn(State... states) {
        boolean result = true;
        for (State state : states) {
            if (this.state == state) {
                result = false;
                break;
            }
        }
        return result;
    }


}
