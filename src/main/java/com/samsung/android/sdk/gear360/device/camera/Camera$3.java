/*
 * Decides from the remaining-storage reply whether a timer photo may be taken, and with which
 * command. The checks run in order: card error, then no photos left, then an operation state that
 * is still changing, then the operation state itself. In RVF with the preview running, the photo
 * uses TAKE_PHOTO_REQUEST_PHONE_CAMERA. In ML the camera is first switched home and Camera$3$1
 * continues. In the remaining cases the photo-only command is used. Camera$3$1 reads the camera,
 * listener and location fields.
 */
package com.samsung.android.sdk.gear360.device.camera;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.data.RemainingStorageInformation;
import com.samsung.android.sdk.gear360.core.state.OperationState;
import com.samsung.android.sdk.gear360.core.state.PreviewState;
import com.samsung.android.sdk.gear360.core.state.TakePhotoState;
import com.samsung.android.sdk.gear360.device.data.Location;

final class Camera$3 implements CommandListener {
    Camera$3(final Camera camera, final TimerResponseListener timerResponseListener,
            final Location location) {
        this.camera = camera;
        this.listener = timerResponseListener;
        this.location = location;
    }

    @Override
    public final void onDataReceived(final Object o) {
        final RemainingStorageInformation remainingStorageInformation = (RemainingStorageInformation) o;
        // The storage checks come first, so card problems are reported before any state check.
        if (remainingStorageInformation.getCardState() == RemainingStorageInformation.CardState.ERROR) {
            if (this.listener != null) {
                this.listener.onFailed(ResponseListener.ErrorCode.STORAGE_ERROR, "Storage in Gear360 Camera has error status");
            }
            return;
        }
        // Zero remaining photos counts as full; any positive count passes.
        if (remainingStorageInformation.getRemainingPhotoCount() == 0) {
            if (this.listener != null) {
                this.listener.onFailed(ResponseListener.ErrorCode.STORAGE_FULL, "Storage in Gear360 Camera is full");
            }
            return;
        }
        // A changing operation state sets the take-photo state back to IDLE before the refusal.
        if (this.camera.mStateManager.getOperationState() == OperationState.CHANGING) {
            this.camera.mStateManager.changeTakePhotoState(TakePhotoState.IDLE);
            if (this.listener != null) {
                this.listener.onFailed(ResponseListener.ErrorCode.STATE_IMPROPER, "Current state is improper to execute operation. Operation state = " + this.camera.mStateManager.getOperationState().getValue());
            }
            return;
        }
        // In RVF, a PREVIEWING preview uses the full take-photo command, an IDLE preview falls
        // through to the photo-only command below, and any other preview state returns without
        // sending.
        if (this.camera.mStateManager.getOperationState() == OperationState.RVF) {
            if (this.camera.mStateManager.getPreviewState() != PreviewState.IDLE) {
                if (this.camera.mStateManager.getPreviewState() == PreviewState.PREVIEWING) {
                    this.camera.sendTimerTakePhotoRequest(this.listener, CommandId.TAKE_PHOTO_REQUEST_PHONE_CAMERA, this.location);
                }
                return;
            }
        }
        else if (this.camera.mStateManager.getOperationState() == OperationState.ML) {
            // The photo is put off until the camera confirms the change to home.
            this.camera.sendOperationStateRequest(new Camera$3$1(this), com.samsung.android.sdk.gear360.core.data.OperationState.CHANGE_TO_HOME);
            return;
        }
        // Reached for RVF with an IDLE preview and for any operation state other than RVF, ML or
        // CHANGING.
        this.camera.sendTimerTakePhotoRequest(this.listener, CommandId.TAKE_PHOTO_ONLY_REQUEST_PHONE_CAMERA, this.location);
    }

    @Override
    public final void onFailed(final int n, final String s) {
        if (this.listener != null) {
            this.listener.onFailed(ResponseListener.ErrorCode.convertFrom(n), s);
        }
    }

    final Camera camera;
    final TimerResponseListener listener;
    final Location location;
}
