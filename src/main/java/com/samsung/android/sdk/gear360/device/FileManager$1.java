/*
 * Checks the preconditions for a file operation once the memory-card state arrives. The card must
 * be EXTERNAL, and the device must already be in the requested operation mode or be switched into
 * it. When the mode already matches, the file database can be refreshed before success goes to the
 * wrapped listener. Each rejection is reported to that listener with an error code.
 */
package com.samsung.android.sdk.gear360.device;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.data.RemainingStorageInformation;
import com.samsung.android.sdk.gear360.core.state.OperationState;
import com.samsung.android.sdk.gear360.util.Debug;

final class FileManager$1
        implements ResponseListener {
    private FileManager manager;
    final ResponseListener listener;
    private OperationState state;
    /**
     * When true, a matching mode calls updateDataBase before success is reported.
     */
    private boolean updateDB;

    FileManager$1(FileManager paramFileManager, ResponseListener paramResponseListener, OperationState paramOperationState, boolean paramBoolean) {
        manager = paramFileManager;
        listener = paramResponseListener;
        state = paramOperationState;
        updateDB = paramBoolean;
    }

    @Override
    public final void onSucceed(Object data) {
        // A null result means there is no card state to check, so it is reported as STORAGE_ERROR.
        if (data == null) {
            if (this.listener != null) {
                this.listener.onFailed(ResponseListener.ErrorCode.STORAGE_ERROR, "CardState is null");
            }
            return;
        }
        RemainingStorageInformation.CardState cardState = (RemainingStorageInformation.CardState) data;
        if (RemainingStorageInformation.CardState.EXTERNAL.equals(cardState)) {
            // HOME is assumed when there is no state manager, so a HOME request then passes
            // without asking the device.
            OperationState currentOperationState = OperationState.HOME;
            if (this.manager.mStateManager != null) {
                currentOperationState = this.manager.mStateManager.getOperationState();
                Debug.logDebug(FileManager.TAG, "checkPrecondition current : " + currentOperationState + ", request : " + this.state);
            }
            // The requested state must be non-null here. For example, an ML request while the
            // device is in RVF goes to the switch below. An ML request while it is already in ML
            // succeeds or updates the database.
            if (this.state.equals(currentOperationState)) {
                if (this.updateDB) {
                    this.manager.updateDataBase(new FileManager$1$1(this));
                } else if (this.listener != null) {
                    this.listener.onSucceed(null);
                }
            } else {
                // Only ML and RVF may be requested as a mode change
                switch (this.state) {
                    case ML:
                        break;
                    case RVF:
                        break;
                    // Any other differing request, HOME included, fails with REQUEST_INVALID; for
                    // example, asking for HOME while the device is in RVF is rejected here.
                    default:
                        Debug.logError(FileManager.TAG, "Invalid request for changeOperationMode : " + this.state);
                        if (this.listener != null) {
                            this.listener.onFailed(ResponseListener.ErrorCode.REQUEST_INVALID, "Invalid request for changeOperationMode");
                        }
                        return;
                }
                // The wrapped listener is handed to changeOperationMode, and this class reports
                // nothing more on this path.
                this.manager.changeOperationMode(this.listener, this.state);
            }
        } else if (this.listener != null) {
            // Any card state other than EXTERNAL fails with STORAGE_ERROR, and the message names
            // that state.
            this.listener.onFailed(ResponseListener.ErrorCode.STORAGE_ERROR, "CardState is : " + cardState);
        }
    }

    @Override
    public final void onFailed(ResponseListener.ErrorCode errorCode, String message) {
        // Errors from the card-state query are logged and passed through unchanged.
        Debug.logError(FileManager.TAG, "onError code : " + errorCode + " , message : " + message);
        if (this.listener != null) {
            this.listener.onFailed(errorCode, message);
        }
    }
}
