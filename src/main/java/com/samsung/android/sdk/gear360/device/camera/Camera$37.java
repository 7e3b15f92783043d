/*
 * Handles the reply to the stop-streaming command. Success stops frame stitching and requests the
 * switch to home, leaving the pending preview state change open until Camera$37$1 gets that reply.
 * Failure logs the command and message, cancels the pending change and passes the converted error
 * code to the caller's listener.
 */
package com.samsung.android.sdk.gear360.device.camera;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.data.OperationState;
import com.samsung.android.sdk.gear360.util.Debug;

final class Camera$37 implements CommandListener {
    final Camera camera;
    final ResponseListener listener;

    Camera$37(Camera camera, ResponseListener listener) {
        this.camera = camera;
        this.listener = listener;
    }

    @Override // com.samsung.android.sdk.gear360.core.command.CommandListener
    public final void onDataReceived(Object data) {
        Debug.debug(this.camera.TAG, "Success - " + CommandId.STOP_STREAMING_CAMERA_PHONE);
        this.camera.mFrameStitch.stop();
        // The preview state change is not completed here; Camera$37$1 completes it once the home
        // request answers, on success or failure.
        this.camera.sendOperationStateRequest(new Camera$37$1(this), OperationState.CHANGE_TO_HOME);
    }

    @Override // com.samsung.android.sdk.gear360.core.command.CommandListener
    public final void onFailed(int id, String message) {
        String str = this.camera.TAG;
        StringBuilder sb = new StringBuilder();
        sb.append("Fail - ").append(CommandId.STOP_STREAMING_CAMERA_PHONE).append("-");
        // A null message is logged as empty text.
        Object obj = "";
        if (message != null) {
            obj = message;
        }
        Debug.error(str, sb.append(obj).toString());
        if (this.camera.mPreviewStateController != null) {
            this.camera.mPreviewStateController.cancelChangingState();
        }
        if (this.listener != null) {
            this.listener.onFailed(ResponseListener.ErrorCode.convertFrom(id), message);
        }
    }
}
