/*
 * First step of an operation-state change: it takes the reply to a changeable-status query and, on
 * success, sends the operation-state request with the target state, and Camera$7$1 handles that
 * reply. The controller and listener are shared with Camera$7$1 through package fields, so one
 * pending state change spans both requests. If the status query fails, the change is cancelled and
 * the failure is passed on without a second request.
 */
package com.samsung.android.sdk.gear360.device.camera;

import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.data.OperationState;
import com.samsung.android.sdk.gear360.core.state.StateController;
import com.samsung.android.sdk.gear360.util.Debug;

final class Camera$7 implements CommandListener {
    final Camera camera;
    final StateController controller;
    final CommandListener listener;
    /**
     * The target state, sent as the argument of the second command.
     */
    private OperationState state;

    Camera$7(Camera camera, StateController controller, CommandListener listener, OperationState operationState) {
        this.camera = camera;
        this.controller = controller;
        this.listener = listener;
        this.state = operationState;
    }

    @Override // com.samsung.android.sdk.gear360.core.command.CommandListener
    public final void onFailed(int id, String message) {
        String str = this.camera.TAG;
        StringBuilder sb = new StringBuilder();
        sb.append("Fail - ").append(CommandId.GET_CHANGEABLE_STATUS_PHONE_CAMERA).append("-");
        Object obj = "";
        if (message != null) {
            obj = message;
        }
        Debug.error(str, sb.append(obj).toString());
        if (this.controller != null) {
            this.controller.cancelChangingState();
        }
        if (this.listener != null) {
            this.listener.onFailed(id, message);
        }
    }

    @Override // com.samsung.android.sdk.gear360.core.command.CommandListener
    public final void onDataReceived(Object data) {
        Debug.debug(this.camera.TAG, "Success - " + CommandId.GET_CHANGEABLE_STATUS_PHONE_CAMERA);
        // The controller stays pending here; only Camera$7$1 completes or cancels it.
        this.camera.mConnectionManager.sendMessage(this.camera.mCommandFactory.createCommand(CommandId.OPERATION_STATE_REQUEST_PHONE_CAMERA, new Camera$7$1(this), this.state));
    }
}
