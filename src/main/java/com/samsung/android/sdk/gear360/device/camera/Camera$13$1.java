/*
 * Continues a timer recording after the camera was asked to leave ML for home. On success it
 * starts a time-lapse or a normal video recording, depending on the current shooting state. On
 * failure it cancels the pending recording state change and reports the mapped error.
 */
package com.samsung.android.sdk.gear360.device.camera;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.state.ShootingState;

final class Camera$13$1 implements CommandListener {
    Camera$13$1(final Camera$13 this$1) {
        this.owner = this$1;
    }

    @Override
    public final void onDataReceived(final Object o) {
        // The shooting state is read now, after the switch to home, not when Camera$13 queued the
        // request.
        if (this.owner.camera.mStateManager.getShootingState() == ShootingState.TIME_LAPSE) {
            this.owner.camera.sendTimerStartTimeLapseRequest(this.owner.listener, this.owner.location);
        }
        else {
            this.owner.camera.sendTimerStartRecordingVideoRequest(this.owner.listener, this.owner.location);
        }
    }

    @Override
    public final void onFailed(final int n, final String s) {
        // The recording controller can be null, so it is cancelled only when one exists.
        if (this.owner.camera.mRecordingStateController != null) {
            this.owner.camera.mRecordingStateController.cancelChangingState();
        }
        if (this.owner.listener != null) {
            this.owner.listener.onFailed(ResponseListener.ErrorCode.convertFrom(n), s);
        }
    }

    /**
     * Outer listener that supplies the camera, the caller's timer listener and the location.
     */
    private Camera$13 owner;
}
