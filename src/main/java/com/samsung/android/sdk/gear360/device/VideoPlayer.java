/*
 * Plays a video file from /sdcard/DCIM/Camera onto an Android Surface through FrameStitch, and
 * keeps a play/pause/stop state next to it. play checks its arguments, then checkPrecondition asks
 * the connected device for its card state via getCardState and, unless the operation state is
 * already ML, switches it with changeOperationMode before starting playback under this object's
 * lock. stop, pause and resume act at once on mCurrentState and FrameStitch, and switch the
 * VIDEO_PLAY power-off blocker. updateDataBase sends a database sync command, wrapped in a
 * FileControlState change, on its own path.
 */
package com.samsung.android.sdk.gear360.device;

import android.view.Surface;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.ResponseListener.ErrorCode;
import com.samsung.android.sdk.gear360.core.command.CommandFactory;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.connection.ConnectionManager;
import com.samsung.android.sdk.gear360.core.data.RemainingStorageInformation;
import com.samsung.android.sdk.gear360.core.data.RemainingStorageInformation.CardState;
import com.samsung.android.sdk.gear360.core.state.FileControlState;
import com.samsung.android.sdk.gear360.core.state.OperationState;
import com.samsung.android.sdk.gear360.core.state.StateController;
import com.samsung.android.sdk.gear360.core.state.StateManager;
import com.samsung.android.sdk.gear360.core.stitching.common.FrameStitch;
import com.samsung.android.sdk.gear360.util.Debug;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoPlayer {
    static final String TAG = "VideoPlayer";
    final ConnectionManager mConnectionManager;
    final CommandFactory mCommandFactory;
    final StateManager mStateManager;
    /**
     * Created once in the constructor and shared by every play, pause, resume and stop call; its
     * isRunning result guards stop, pause and resume.
     */
    FrameStitch mFrameStitch;
    /**
     * Moves NONE to PLAYING on a successful start, between PLAYING and PAUSED on pause and resume,
     * and to STOPPED on stop.
     */
    PlayingState mCurrentState = PlayingState.NONE;
    /**
     * stop completes this controller's pending state change when it is set; no other method here
     * uses it.
     */
    StateController mStateController;
    /**
     * Holds the VIDEO_PLAY blocker: set to true when playback starts or resumes, and cleared on
     * pause or stop.
     */
    final PowerOffTimeCheck mPowerOffTimeCheck;

    private static final int FILE_SEARCH_ERROR = 501;
    private static final int NO_SUCH_OBJECT = 701;
    private static final int FILE_NOT_FOUND = 891;
    /**
     * One or two digits, a literal '$', then one to five digits; for example "10$123" matches,
     * while "100$1" and "10$" do not.
     */
    private static final String ID_PATTERN = "[0-9]{1,2}\\$[0-9]{1,5}";
    /**
     * play passes this value to its listener on success.
     */
    long mTotalTime = 0;

    /**
     * The FrameStitch is created here, so each VideoPlayer owns its own player, and the state
     * starts at NONE.
     */
    protected VideoPlayer(ConnectionManager connectionManager, CommandFactory commandFactory,
                          StateManager stateManager, PowerOffTimeCheck powerOffTimeCheck) {

        mConnectionManager = connectionManager;
        mCommandFactory = commandFactory;
        mStateManager = stateManager;
        mPowerOffTimeCheck = powerOffTimeCheck;

        mFrameStitch = new FrameStitch();
        mCurrentState = PlayingState.NONE;
    }

    //Start playing the video file
    public void play(final ResponseListener<Long> listener, final String id, final Surface surface, final boolean loop) {

        // Null and empty ids are rejected first, so the regex check below never sees null.
        if (id == null || id.isEmpty()) {
            if (listener != null) {
                listener.onFailed(ErrorCode.REQUEST_INVALID, "id is null");
            }
            return;
        }

        // Passing this check also guarantees that the split on '$' inside onSucceed has an element
        // at index 1.
        if (checkIdFormat(id) == false) {
            Debug.error(TAG, "request id format is invalid");
            if (listener != null) {
                listener.onFailed(ErrorCode.REQUEST_INVALID, "request id format is invalid");
            }
            return;
        }

        if (surface == null) {
            if (listener != null) {
                listener.onFailed(ErrorCode.REQUEST_INVALID, "surface is null ");
            }
            return;
        }

        // A repeated play is rejected here before any device command is sent; FrameStitch can
        // still report ERROR_ALREADY_PLAY later.
        if (PlayingState.PLAYING.equals(mCurrentState)) {
            if (listener != null) {
                listener.onFailed(ErrorCode.REQUEST_DUPLICATE, "PlayingState : PLAYING");
            }
            return;
        }

        // The rest of play runs only after the card and operation-mode checks report success; any
        // failure there is passed straight on to the caller's listener.
        checkPrecondition(new ResponseListener<Void>() {
            @Override
            public void onSucceed(Void data) {
                // Taking the instance lock keeps the start and the state change together as a
                // single step for any other code that locks this object.
                synchronized (VideoPlayer.this) {
                    // Uses the part after '$' as the file name; for example, the id "10$123" gives
                    // "/sdcard/DCIM/Camera/123".
                    String filePath = String.format("/sdcard/DCIM/Camera/%s", id.split("\\$")[1]);
                    int startError = mFrameStitch.startVideoPlay(filePath, surface, loop);

                    if (startError != FrameStitch.ERROR_RESULT_OK) {
                        if (startError == FrameStitch.ERROR_PLAY_FAIL) {
                            // After a failed start the player is released.
                            mFrameStitch.releaseVideoPlay();
                            if (listener != null) {
                                listener.onFailed(ErrorCode.REQUEST_INVALID, "Can't Play");
                            }
                        } else if (startError == FrameStitch.ERROR_ALREADY_PLAY) {
                            Debug.error(TAG, "Player already started.");
                            if (listener != null) {
                                listener.onFailed(ErrorCode.REQUEST_DUPLICATE, "Player already started");
                            }
                        }
                    } else {
                        //if video play started from a non-playing state, set mode PLAY
                        if (!PlayingState.PLAYING.equals(mCurrentState)) {
                            mCurrentState = PlayingState.PLAYING;
                            mPowerOffTimeCheck.setPowerOffBlocked(PowerOffTimeCheck.PowerOffBlocker.VIDEO_PLAY, true);
                        }

                        if (listener != null) {
                            listener.onSucceed(mTotalTime);
                        }
                    }
                }
            }

            @Override
            public void onFailed(ErrorCode errorCode, String message) {
                if (listener != null) {
                    listener.onFailed(errorCode, message);
                }
            }
        });
    }

    //Stop playing the video file
    public void stop(final ResponseListener<Void> listener) {
        //If it's already STOP state.
        if (PlayingState.STOPPED.equals(mCurrentState)) {
            if (listener != null) {
                listener.onFailed(ErrorCode.REQUEST_DUPLICATE, "PlayingState : STOPPED");
            }
            return;
        }

        //If it's already FINISHED state.
        if (PlayingState.FINISHED.equals(mCurrentState)) {
            if (listener != null) {
                listener.onFailed(ErrorCode.REQUEST_DUPLICATE, "PlayingState : FINISHED");
            }
            return;
        }

        // Besides STOPPED and FINISHED, stop needs FrameStitch to be running; in that case NONE,
        // PLAYING and PAUSED all go on to stop.
        if (!mFrameStitch.isRunning()) {
            if (listener != null) {
                listener.onFailed(ErrorCode.REQUEST_INVALID, "Player not working!");
            }
            return;
        }

        // Any pending state change held here is completed before playback stops.
        if (mStateController != null)
            mStateController.completeChangingState();

        // The state is updated before FrameStitch is told to stop.
        mCurrentState = PlayingState.STOPPED;
        mFrameStitch.stopVideoPlay();

        //Enable powerOffTimer
        mPowerOffTimeCheck.setPowerOffBlocked(PowerOffTimeCheck.PowerOffBlocker.VIDEO_PLAY, false);
        mPowerOffTimeCheck.onTimeUpdated();
        if (listener != null) {
            listener.onSucceed(null);
        }
    }

    //Pause the video file if playing it
    public void pause(final ResponseListener<Void> listener) {
        // The checks run in this order: not running gives REQUEST_INVALID, PAUSED gives
        // REQUEST_DUPLICATE, and NONE gives REQUEST_INVALID.
        if (!mFrameStitch.isRunning()) {
            if (listener != null) {
                listener.onFailed(ErrorCode.REQUEST_INVALID, "Player not working!");
            }
            return;
        }

        if (PlayingState.PAUSED.equals(mCurrentState)) {
            if (listener != null) {
                listener.onFailed(ErrorCode.REQUEST_DUPLICATE, "PlayingState : PAUSED");
            }
            return;
        }

        if (PlayingState.NONE.equals(mCurrentState)) {
            if (listener != null) {
                listener.onFailed(ErrorCode.REQUEST_INVALID, "Player doesn't started yet");
            }
            return;
        }

        // Pausing releases the power-off block and refreshes the timer in the same way as stop.
        mCurrentState = PlayingState.PAUSED;
        mFrameStitch.pauseVideoPlay();

        //Enable powerOffTimer
        mPowerOffTimeCheck.setPowerOffBlocked(PowerOffTimeCheck.PowerOffBlocker.VIDEO_PLAY, false);
        mPowerOffTimeCheck.onTimeUpdated();
        if (listener != null) {
            listener.onSucceed(null);
        }
    }

    //Resume the video if it was started but paused
    public void resume(final ResponseListener<Void> listener) {
        // Resume is accepted only when FrameStitch is running and the state is exactly PAUSED;
        // PLAYING counts as a duplicate, and anything else is invalid.
        if (!mFrameStitch.isRunning()) {
            if (listener != null) {
                listener.onFailed(ErrorCode.REQUEST_INVALID, "Player not working!");
            }
            return;
        }

        if (PlayingState.PLAYING.equals(mCurrentState)) {
            if (listener != null) {
                listener.onFailed(ErrorCode.REQUEST_DUPLICATE, "PlayingState : PLAYING");
            }
            return;
        }

        if (!PlayingState.PAUSED.equals(mCurrentState)) {
            if (listener != null) {
                listener.onFailed(ErrorCode.REQUEST_INVALID, "Player is not pause state");
            }
            return;
        }

        mCurrentState = PlayingState.PLAYING;
        mFrameStitch.resumeVideoPlay();
        //Block powerOffTimer while playing
        mPowerOffTimeCheck.setPowerOffBlocked(PowerOffTimeCheck.PowerOffBlocker.VIDEO_PLAY, true);
        if (listener != null) {
            listener.onSucceed(null);
        }
    }

    /**
     * Succeeds only when the card state is EXTERNAL and the device is in ML, or can be switched to
     * it. A null card state or any other card state fails with STORAGE_ERROR.
     */
    private void checkPrecondition(final ResponseListener<Void> listener) {

        getCardState(new ResponseListener<CardState>() {
            @Override
            public void onSucceed(CardState data) {
                if (data == null) {
                    if (listener != null) {
                        listener.onFailed(ErrorCode.STORAGE_ERROR, "CardState is null");
                    }
                } else if (CardState.EXTERNAL.equals(data)) {
                    // HOME is the fallback when there is no StateManager, so without one the mode
                    // change is always attempted.
                    OperationState getOperationState = OperationState.HOME;

                    if (mStateManager != null) {
                        Debug.debug(TAG, "getOperationState : " + mStateManager.getOperationState());

                        getOperationState = mStateManager.getOperationState();
                    }

                    // If the state is already ML, the mode-change commands are skipped and the
                    // caller is told of success at once.
                    if (OperationState.ML.equals(getOperationState)) {
                        if (listener != null) {
                            listener.onSucceed(null);
                        }
                    } else {
                        changeOperationMode(listener);
                    }
                } else {
                    if (listener != null) {
                        listener.onFailed(ErrorCode.STORAGE_ERROR, "CardState is error : " + data);
                    }
                }
            }

            @Override
            public void onFailed(ErrorCode errorCode, String message) {
                Debug.error(TAG, "onError code : " + errorCode + " , message : " + message);

                if (listener != null) {
                    listener.onFailed(errorCode, message);
                }
            }
        });
    }

    /**
     * Sends a GET_REMAIN_STORAGE_INFORMATION_PHONE_CAMERA command and passes only its card state
     * on; integer error codes from the command are mapped with ErrorCode.convertFrom.
     */
    private void getCardState(final ResponseListener<CardState> listener) {
        mConnectionManager.sendMessage(
                mCommandFactory.createCommand(CommandId.GET_REMAIN_STORAGE_INFORMATION_PHONE_CAMERA,
                        new CommandListener<RemainingStorageInformation>() {

                            @Override
                            public void onDataReceived(RemainingStorageInformation data) {
                                // A null reply is reported as RESPONSE_INVALID rather than as
                                // success with a null state.
                                if (data == null) {
                                    Debug.error(TAG, "RemainingStorageInformation is null");
                                    if (listener != null) {
                                        listener.onFailed(ErrorCode.RESPONSE_INVALID, "RemainingStorageInformation is null");
                                    }
                                } else {
                                    Debug.info(TAG, "Success to getCardState() " + data.getCardState());
                                    if (listener != null) {
                                        listener.onSucceed(data.getCardState());
                                    }
                                }
                            }

                            @Override
                            public void onFailed(int errorCode, String message) {
                                Debug.error(TAG, "Failed to getCardStatus()");
                                if (listener != null) {
                                    listener.onFailed(ErrorCode.convertFrom(errorCode), message);
                                }
                            }
                        }
                )
        );
    }

    /**
     * Uses two commands in sequence. First GET_CHANGEABLE_STATUS_PHONE_CAMERA with CHANGE_TO_ML;
     * if it answers, the local state change to ML begins and OPERATION_STATE_REQUEST_PHONE_CAMERA
     * is sent. The local change is completed or cancelled to match that second reply.
     */
    private void changeOperationMode(final ResponseListener<Void> listener) {
        mConnectionManager.sendMessage(
                mCommandFactory.createCommand(CommandId.GET_CHANGEABLE_STATUS_PHONE_CAMERA,
                        new CommandListener<Object>() {
                            @Override
                            public void onFailed(int errorCode, String message) {
                                Debug.error(TAG, "onError code : " + errorCode + " , message : " + message);

                                if (listener != null) {
                                    listener.onFailed(ErrorCode.convertFrom(errorCode), message);
                                }
                            }

                            @Override
                            public void onDataReceived(Object data) {
                                final StateController stateController;
                                // startChangingState can throw IllegalStateException; it is turned
                                // into STATE_IMPROPER, and in that case the second command is not
                                // sent.
                                try {
                                    stateController = mStateManager != null
                                            ? mStateManager.startChangingState(OperationState.ML) : null;
                                } catch (IllegalStateException e) {
                                    if (listener != null) {
                                        listener.onFailed(ErrorCode.STATE_IMPROPER, e.getMessage());
                                    }
                                    return;
                                }
                                mConnectionManager.sendMessage(
                                        mCommandFactory.createCommand(CommandId.OPERATION_STATE_REQUEST_PHONE_CAMERA,
                                                new CommandListener<Void>() {
                                                    @Override
                                                    public void onDataReceived(Void data) {
                                                        // The local state change is completed before the
                                                        // caller hears of success, so the caller sees ML as
                                                        // the current state.
                                                        if (stateController != null) {
                                                            stateController.completeChangingState();
                                                        }

                                                        if (listener != null) {
                                                            listener.onSucceed(null);
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailed(int errorCode, String message) {
                                                        // A failed switch rolls the local state change back,
                                                        // so the StateManager is not left partway through a
                                                        // change.
                                                        if (stateController != null) {
                                                            stateController.cancelChangingState();
                                                        }
                                                        if (listener != null) {
                                                            listener.onFailed(ErrorCode.convertFrom(errorCode), message);
                                                        }
                                                    }
                                                },
                                                com.samsung.android.sdk.gear360.core.data.OperationState.CHANGE_TO_ML)
                                );
                            }
                        },
                        com.samsung.android.sdk.gear360.core.data.OperationState.CHANGE_TO_ML
                )
        );
    }

    /**
     * Marks the file-control state as DB_SYNCHRONIZING for the whole
     * DATABASE_SYNC_REQUEST_PHONE_CAMERA exchange, then completes or cancels that change to match
     * the reply.
     */
    final void updateDataBase(final CommandListener<Void> listener) {
        final StateController stateController;
        try {
            stateController = mStateManager.startChangingState(FileControlState.DB_SYNCHRONIZING);
        } catch (IllegalStateException e) {
            if (listener != null) {
                // The listener takes an integer code, so the first raw value of STATE_IMPROPER is
                // passed.
                listener.onFailed(ErrorCode.STATE_IMPROPER.getValues()[0], e.getMessage());
            }
            return;
        }

        mConnectionManager.sendMessage(
                mCommandFactory.createCommand(CommandId.DATABASE_SYNC_REQUEST_PHONE_CAMERA,
                        new CommandListener<Void>() {

                            @Override
                            public void onDataReceived(Void data) {
                                if (stateController != null) {
                                    stateController.completeChangingState();
                                }
                                if (listener != null) {
                                    listener.onDataReceived(null);
                                }
                            }

                            @Override
                            public void onFailed(int errorCode, String message) {
                                if (stateController != null) {
                                    stateController.cancelChangingState();
                                }
                                if (listener != null) {
                                    listener.onFailed(errorCode, message);
                                }
                            }
                        }
                )
        );
    }

    /**
     * matches() requires the whole id to fit the pattern, so surrounding text fails; the pattern
     * is compiled again on each call.
     */
    private boolean checkIdFormat(String id) {
        Pattern p = Pattern.compile(ID_PATTERN);
        Matcher m = p.matcher(id);

        return m.matches();
    }


    /**
     * The playback states kept in mCurrentState; stop treats FINISHED the same as STOPPED.
     */
    enum PlayingState {
        NONE,
        STOPPED,
        PLAYING,
        PAUSED,
        FINISHED,
    }
}
