/*
 * Handles the reply to the first step of a timed photo. Success clears the camera's
 * timer-cancelled flag and starts the timer task with the current timer's time, giving it a
 * Camera$9$1 that later sends the take-photo request. Failure returns the take-photo state to IDLE
 * and passes the converted error code to the listener.
 */
package com.samsung.android.sdk.gear360.device.camera;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.state.TakePhotoState;
import com.samsung.android.sdk.gear360.device.data.Location;

final class Camera$9 implements CommandListener {
    final Camera camera;
    final CommandId id;
    final TimerResponseListener listener;
    final Location location;

    Camera$9(Camera camera, TimerResponseListener listener, CommandId commandId, Location location) {
        this.camera = camera;
        this.listener = listener;
        this.id = commandId;
        this.location = location;
    }

    @Override // com.samsung.android.sdk.gear360.core.command.CommandListener
    public final void onFailed(int id, String message) {
        // The state is reset before the listener is told, so the listener's callback runs with the
        // state already at IDLE.
        this.camera.mStateManager.changeState(TakePhotoState.IDLE);
        if (this.listener != null) {
            this.listener.onFailed(ResponseListener.ErrorCode.convertFrom(id), message);
        }
    }

    @Override // com.samsung.android.sdk.gear360.core.command.CommandListener
    public final void onDataReceived(Object data) {
        // The cancel flag is reset before each new timer task is started.
        this.camera.mIsTimerTaskCanceled = false;
        this.camera.processTimerTask(this.listener, this.camera.mCurrentTimer.getTime(), new Camera$9$1(this));
    }
}
