/*
 * Handles the reply to a request made before a timer video recording. On success it clears the
 * timer-cancel flag and gives processTimerTask a countdown of the current timer's length, which
 * later runs Camera$17$1 to start recording. On failure it cancels the pending recording state
 * change and reports the mapped error.
 */
package com.samsung.android.sdk.gear360.device.camera;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.device.data.Location;

final class Camera$17 implements CommandListener {
    Camera$17(final Camera camera, final TimerResponseListener timerResponseListener,
            final Location location) {
        this.camera = camera;
        this.listener = timerResponseListener;
        this.location = location;
    }

    @Override
    public final void onDataReceived(final Object o) {
        // The flag is cleared before processTimerTask is called, so this countdown begins in the
        // uncancelled state.
        this.camera.mIsTimerTaskCanceled = false;
        this.camera.processTimerTask(this.listener, this.camera.mCurrentTimer.getTime(),
                new Camera$17$1(this));
    }

    @Override
    public final void onFailed(final int n, final String s) {
        // The recording controller may be null, so it is cancelled only when one exists.
        if (this.camera.mRecordingStateController != null) {
            this.camera.mRecordingStateController.cancelChangingState();
        }
        if (this.listener != null) {
            this.listener.onFailed(ResponseListener.ErrorCode.convertFrom(n), s);
        }
    }

    /**
     * Camera$17$1 reads the camera, listener and location fields when the countdown fires.
     */
    final Camera camera;
    final TimerResponseListener listener;
    final Location location;
}
