/*
 * Reports the result of a database-update command to the listener held by the enclosing
 * precondition check. On failure, the device's integer error code is converted to a
 * ResponseListener.ErrorCode before it is forwarded.
 */
package com.samsung.android.sdk.gear360.device;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.util.Debug;

final class FileManager$1$1
        implements CommandListener {
    private FileManager$1 parent;

    FileManager$1$1(FileManager$1 param1) {
        parent = param1;
    }

    @Override
    public final void onFailed(int errorCode, String message) {
        Debug.logError(FileManager.TAG, "onError code : " + errorCode + " , message : " + message);
        if (parent.listener != null) {
            parent.listener.onFailed(ResponseListener.ErrorCode.convertFrom(errorCode), message);
        }
    }

    @Override
    public final void onDataReceived(Object data) {
        // Any data that arrives is dropped, and success is reported with null.
        if (parent.listener != null) {
            parent.listener.onSucceed(null);
        }
    }
}
