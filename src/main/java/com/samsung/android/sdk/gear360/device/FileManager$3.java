/*
 * Handles the outcome of a preceding request step for an operation-state query. A failure goes
 * straight to the caller's listener. Success obtains a state controller for the requested state
 * and then sends the operation-state command to the camera. The camera's reply is handled by
 * FileManager$3$1, which receives this object and that controller.
 */
package com.samsung.android.sdk.gear360.device;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.state.OperationState;
import com.samsung.android.sdk.gear360.core.state.StateController;
import com.samsung.android.sdk.gear360.util.Debug;

/**
 * Class that handles the request for checking the operation state
 */
final class FileManager$3 implements CommandListener {
    final FileManager manager;
    final OperationState requestState;
    final ResponseListener listener;
    /**
     * This is the data-package OperationState, not the state-package one in requestState, and it
     * is sent as the command's payload.
     */
    private com.samsung.android.sdk.gear360.core.data.OperationState state;

    FileManager$3(FileManager manager, OperationState requestState, ResponseListener listener,
            com.samsung.android.sdk.gear360.core.data.OperationState state) {
        this.manager = manager;
        this.requestState = requestState;
        this.listener = listener;
        this.state = state;
    }

    @Override
    public final void onFailed(int code, String message) {
        Debug.debug(FileManager.TAG, "onError code : " + code + " , message : " + message);
        if (this.listener != null) {
            // The raw integer code is mapped to a ResponseListener.ErrorCode before it is
            // forwarded.
            this.listener.onFailed(ResponseListener.ErrorCode.convertFrom(code), message);
        }

    }

    @Override
    public final void onDataReceived(Object data) {
        StateController controller = null;
        // With no state manager, controller stays null and the command is still sent with a null
        // controller.
        if (this.manager.mStateManager != null) {
            try {
                controller = this.manager.mStateManager.obtainController(this.requestState);
            } catch (IllegalStateException e) {
                if (this.listener != null) {
                    // A state that cannot be entered ends the request here as STATE_IMPROPER, so
                    // no command is sent.
                    this.listener.onFailed(ResponseListener.ErrorCode.STATE_IMPROPER, e.toString());
                }
                return;
            }
        }

        this.manager.mConnectionManager.sendMessage(this.manager.mCommandFactory.createCommand(CommandId.OPERATION_STATE_REQUEST_PHONE_CAMERA,
                new FileManager$3$1(this, controller), this.state));
    }
}
