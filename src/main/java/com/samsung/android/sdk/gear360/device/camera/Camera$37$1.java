/*
 * Takes the reply to the switch-to-home request sent after a stream is stopped. Whether that
 * request succeeds or fails, it logs the outcome, completes the pending preview state change and
 * calls the caller's listener onSucceed with null, so stopping the stream is reported the same way
 * in both cases.
 */
package com.samsung.android.sdk.gear360.device.camera;

import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.util.Debug;

final class Camera$37$1 implements CommandListener {
    private Camera$37 parent;

    Camera$37$1(Camera$37 parent) {
        this.parent = parent;
    }

    @Override // com.samsung.android.sdk.gear360.core.command.CommandListener
    public final void onFailed(int id, String message) {
        // The failure is only logged here; its code and message do not reach the listener.
        Debug.error(this.parent.camera.TAG, "Failed to sendOperationStateRequest(). Code: " + id + " message: " + message);
        if (this.parent.camera.mPreviewStateController != null) {
            this.parent.camera.mPreviewStateController.completeChangingState();
        }
        if (this.parent.listener != null) {
            this.parent.listener.onSucceed(null);
        }
    }

    @Override // com.samsung.android.sdk.gear360.core.command.CommandListener
    public final void onDataReceived(Object data) {
        Debug.info(this.parent.camera.TAG, "Succeeded to sendOperationStateRequest()");
        if (this.parent.camera.mPreviewStateController != null) {
            this.parent.camera.mPreviewStateController.completeChangingState();
        }
        if (this.parent.listener != null) {
            this.parent.listener.onSucceed(null);
        }
    }
}
