/*
 * Decides from the camera's remaining-storage reply whether a timer recording may start, and which
 * request to send. The checks run in order: card error, then no remaining video time, then an
 * operation state that is still changing, then ML, which switches home first and lets Camera$13$1
 * continue. Otherwise the start is sent at once. Both start paths choose time-lapse or video from
 * the shooting state. Camera$13$1 reads the camera, listener and location fields.
 */
package com.samsung.android.sdk.gear360.device.camera;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.data.RemainingStorageInformation;
import com.samsung.android.sdk.gear360.core.state.OperationState;
import com.samsung.android.sdk.gear360.core.state.ShootingState;
import com.samsung.android.sdk.gear360.device.data.Location;

final class Camera$13 implements CommandListener {
    Camera$13(final Camera camera, final TimerResponseListener timerResponseListener,
            final Location location) {
        this.camera = camera;
        this.listener = timerResponseListener;
        this.location = location;
    }

    @Override
    public final void onDataReceived(final Object o) {
        final RemainingStorageInformation remainingStorageInformation = (RemainingStorageInformation) o;
        // The storage checks come first, so a failing or full card is reported even when the
        // operation state would also refuse.
        if (remainingStorageInformation.getCardState() == RemainingStorageInformation.CardState.ERROR) {
            if (this.listener != null) {
                this.listener.onFailed(ResponseListener.ErrorCode.STORAGE_ERROR, "Storage in Gear360 Camera has error status");
            }
        } else if (remainingStorageInformation.getRemainingVideoTime() == 0) {
            if (this.listener != null) {
                this.listener.onFailed(ResponseListener.ErrorCode.STORAGE_FULL, "Storage in Gear360 Camera is full");
            }
        } else if (this.camera.mStateManager.getOperationState() == OperationState.CHANGING) {
            if (this.camera.mRecordingStateController != null) {
                this.camera.mRecordingStateController.cancelChangingState();
            }
            if (this.listener != null) {
                this.listener.onFailed(ResponseListener.ErrorCode.STATE_IMPROPER,
                        "Current state is improper to execute operation. Operation state = " +
                        this.camera.mStateManager.getOperationState().getValue());
            }
        } else if (this.camera.mStateManager.getOperationState() == OperationState.ML) {
            // The start is put off until the camera confirms the change to home.
            this.camera.sendOperationStateRequest(new Camera$13$1(this),
                    com.samsung.android.sdk.gear360.core.data.OperationState.CHANGE_TO_HOME);
        } else {
            // Reached for any operation state other than CHANGING or ML.
            if (this.camera.mStateManager.getShootingState() == ShootingState.TIME_LAPSE) {
                this.camera.sendTimerStartTimeLapseRequest(this.listener, this.location);
            } else {
                this.camera.sendTimerStartRecordingVideoRequest(this.listener, this.location);
            }
        }
    }

    @Override
    public final void onFailed(final int n, final String s) {
        // A failure of the storage query itself only reports the mapped error.
        if (this.listener != null) {
            this.listener.onFailed(ResponseListener.ErrorCode.convertFrom(n), s);
        }
    }

    final Camera camera;
    final TimerResponseListener listener;
    final Location location;
}
