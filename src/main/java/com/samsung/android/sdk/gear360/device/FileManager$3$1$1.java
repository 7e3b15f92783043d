/*
 * Reports the result of the database update that follows a switch into ML mode. The result goes to
 * the listener of the mode-change request that started it, with integer error codes converted on
 * failure.
 */
package com.samsung.android.sdk.gear360.device;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.util.Debug;

final class FileManager$3$1$1
        implements CommandListener {
    private FileManager$3$1 parent;

    FileManager$3$1$1(FileManager$3$1 param1) {
        parent = param1;
    }

    @Override
    public final void onFailed(int errorCode, String message) {
        Debug.logError(FileManager.TAG, "onError code : " + errorCode + " , message : " + message);
        if (parent.parent.listener != null) {
            parent.parent.listener.onFailed(ResponseListener.ErrorCode.convertFrom(errorCode), message);
        }
    }

    @Override
    public final void onDataReceived(Object data) {
        // Whatever the update returns, success is reported with null.
        if (parent.parent.listener != null)
            parent.parent.listener.onSucceed(null);
    }
}
