/*
 * Handles the device's reply to an operation-mode change. It first settles the state controller's
 * pending change. For ML it then refreshes the file database before answering, and other valid
 * targets are answered at once.
 */
package com.samsung.android.sdk.gear360.device;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.state.OperationState;
import com.samsung.android.sdk.gear360.core.state.StateController;
import com.samsung.android.sdk.gear360.util.Debug;

final class FileManager$3$1
        implements CommandListener {
    final FileManager$3 parent;
    private StateController controller;

    FileManager$3$1(FileManager$3 param3, StateController paramStateController) {
        parent = param3;
        controller = paramStateController;
    }

    @Override
    public final void onDataReceived(Object message) {
        // The controller is told the change completed before any listener is called; a null
        // controller is skipped.
        if (this.controller != null) {
            this.controller.completeChangingState();
        }
        // Success for ML waits until updateDataBase finishes, and the nested handler reports the
        // result.
        if (this.parent.requestState.equals(OperationState.ML)) {
            this.parent.manager.updateDataBase(new FileManager$3$1$1(this));
            return;
        }
        if (this.parent.requestState.equals(OperationState.RVF)) {
            if (this.parent.listener != null) {
                this.parent.listener.onSucceed(null);
            }
        } else if (this.parent.requestState.equals(OperationState.HOME)) {
            if (this.parent.listener != null) {
                this.parent.listener.onSucceed(null);
            }
        } else if (this.parent.listener != null) {
            this.parent.listener.onFailed(ResponseListener.ErrorCode.REQUEST_INVALID, "invalid operationState");
        }
    }

    @Override
    public final void onFailed(int errorCode, String message) {
        Debug.logError(FileManager.TAG, "onError code : " + errorCode + " , message : " + message);
        // On failure the pending change is cancelled rather than completed, and then the converted
        // error is forwarded.
        if (this.controller != null) {
            this.controller.cancelChangingState();
        }
        if (this.parent.listener != null)
            this.parent.listener.onFailed(ResponseListener.ErrorCode.convertFrom(errorCode), message);
    }
}
