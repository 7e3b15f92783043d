/*
 * Takes the reply to the operation-state request sent by Camera$7 and closes the state change that
 * this two-step sequence began. Success completes the parent's controller and forwards the reply
 * data. Failure logs the command and message, cancels the controller and forwards the raw id and
 * message unchanged.
 */
package com.samsung.android.sdk.gear360.device.camera;

import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.util.Debug;

final class Camera$7$1 implements CommandListener {
    private Camera$7 parent;

    Camera$7$1(Camera$7 parent) {
        this.parent = parent;
    }

    @Override // com.samsung.android.sdk.gear360.core.command.CommandListener
    public final void onDataReceived(Object data) {
        Debug.debug(this.parent.camera.TAG, "Success - " + CommandId.OPERATION_STATE_REQUEST_PHONE_CAMERA);
        if (this.parent.controller != null) {
            this.parent.controller.completeChangingState();
        }
        if (this.parent.listener != null) {
            // The reply object is passed through without being read here.
            this.parent.listener.onDataReceived(data);
        }
    }

    @Override // com.samsung.android.sdk.gear360.core.command.CommandListener
    public final void onFailed(int id, String message) {
        String str = this.parent.camera.TAG;
        StringBuilder sb = new StringBuilder();
        sb.append("Fail - ").append(CommandId.OPERATION_STATE_REQUEST_PHONE_CAMERA).append("-");
        Object obj = "";
        if (message != null) {
            obj = message;
        }
        Debug.error(str, sb.append(obj).toString());
        if (this.parent.controller != null) {
            this.parent.controller.cancelChangingState();
        }
        if (this.parent.listener != null) {
            // The id is not converted to an ErrorCode, because the wrapped listener is a
            // CommandListener.
            this.parent.listener.onFailed(id, message);
        }
    }
}
