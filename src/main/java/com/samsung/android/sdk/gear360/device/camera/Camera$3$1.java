/*
 * Continues a timer photo after the camera was asked to switch from ML to home. Success sends a
 * timer request with the photo-only command. Failure sets the take-photo state back to IDLE and
 * reports the mapped error.
 */
package com.samsung.android.sdk.gear360.device.camera;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.state.TakePhotoState;

final class Camera$3$1 implements CommandListener {
    Camera$3$1(final Camera$3 this$1) {
        this.owner = this$1;
    }

    @Override
    public final void onDataReceived(final Object o) {
        // After the switch home the preview is not assumed to be running, so the photo-only
        // command is used.
        this.owner.camera.sendTimerTakePhotoRequest(this.owner.listener, CommandId.TAKE_PHOTO_ONLY_REQUEST_PHONE_CAMERA, this.owner.location);
    }

    @Override
    public final void onFailed(final int n, final String s) {
        // The photo path has no state controller to cancel, so the take-photo state is set
        // straight back to IDLE.
        this.owner.camera.mStateManager.changeTakePhotoState(TakePhotoState.IDLE);
        if (this.owner.listener != null) {
            this.owner.listener.onFailed(ResponseListener.ErrorCode.convertFrom(n), s);
        }
    }

    /**
     * Outer listener that supplies the camera, the caller's timer listener and the location.
     */
    private Camera$3 owner;
}
