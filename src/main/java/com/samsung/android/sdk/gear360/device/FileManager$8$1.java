/*
 * Handles the camera's reply to the delete-all command. A failure is logged and forwarded with its
 * code converted to ErrorCode. Success starts a database update, whose result FileManager$8$1$1
 * reports.
 */
package com.samsung.android.sdk.gear360.device;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.util.Debug;

/**
 * Class that handles the result of the all file delete request
 * 
 */
final class FileManager$8$1 implements CommandListener {
    final FileManager$8 parent;

    FileManager$8$1(FileManager$8 parent) {
        this.parent = parent;
    }

    @Override
    public final void onFailed(int code, String message) {
        Debug.debug(FileManager.TAG, "onError code : " + code + " , message : " + message);
        if (this.parent.listener != null) {
            this.parent.listener.onFailed(ResponseListener.ErrorCode.convertFrom(code), message);
        }

    }

    @Override
    public final void onDataReceived(Object data) {
        // The caller's listener is not told of success here; it hears only after the update
        // completes.
        this.parent.manager.updateDataBase(new FileManager$8$1$1(this));
    }
}
