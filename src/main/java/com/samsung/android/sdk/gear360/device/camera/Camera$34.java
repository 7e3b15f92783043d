/*
 * Handles the reply to the stop-streaming command. On success it stops frame stitching, completes
 * any pending preview state change, then asks the camera to switch its operation state to home,
 * and Camera$34$1 takes that reply. On failure it logs the error, cancels the pending preview
 * state change and passes the converted error code to the caller's listener.
 */
package com.samsung.android.sdk.gear360.device.camera;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.data.OperationState;
import com.samsung.android.sdk.gear360.util.Debug;

final class Camera$34 implements CommandListener {
    final Camera camera;
    final ResponseListener listener;

    Camera$34(Camera camera, ResponseListener listener) {
        this.camera = camera;
        this.listener = listener;
    }

    @Override // com.samsung.android.sdk.gear360.core.command.CommandListener
    public final void onDataReceived(Object data) {
        Debug.debug(this.camera.TAG, "Success - " + CommandId.STOP_STREAMING_CAMERA_PHONE);
        this.camera.mFrameStitch.stop();
        if (this.camera.mPreviewStateController != null) {
            this.camera.mPreviewStateController.completeChangingState();
        }
        this.camera.sendOperationStateRequest(new Camera$34$1(this), OperationState.CHANGE_TO_HOME);
    }

    @Override // com.samsung.android.sdk.gear360.core.command.CommandListener
    public final void onFailed(int id, String message) {
        String TAG = this.camera.TAG;
        StringBuilder sb = new StringBuilder();
        sb.append("Fail - ").append(CommandId.STOP_STREAMING_CAMERA_PHONE).append("-");
        // A null message is logged as an empty string, so the log line does not end in the text
        // "null" that StringBuilder would append for a null object.
        Object obj = "";
        if (message != null) {
            obj = message;
        }
        Debug.error(TAG, sb.append(obj).toString());
        if (this.camera.mPreviewStateController != null) {
            this.camera.mPreviewStateController.cancelChangingState();
        }
        if (this.listener != null) {
            // convertFrom maps the raw integer failure id to the public ErrorCode handed to the
            // caller.
            this.listener.onFailed(ResponseListener.ErrorCode.convertFrom(id), message);
        }
    }
}
