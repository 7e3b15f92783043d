/*
 * This is the last link of the delete-all chain. It forwards the database update's outcome to the
 * listener held by FileManager$8, reached through two parent links, and converts integer failure
 * codes to ErrorCode.
 */
package com.samsung.android.sdk.gear360.device;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.command.CommandListener;

/**
 * Class that handles the result of the database update after deleting all files
 * 
 */
final class FileManager$8$1$1 implements CommandListener {
    private FileManager$8$1 parent;

    FileManager$8$1$1(FileManager$8$1 parent) {
        this.parent = parent;
    }

    @Override
    public final void onFailed(int code, String message) {
        if (this.parent.parent.listener != null) {
            this.parent.parent.listener.onFailed(ResponseListener.ErrorCode.convertFrom(code), message);
        }

    }

    @Override
    public final void onDataReceived(Object data) {
        if (this.parent.parent.listener != null) {
            // Success passes null, because the update produces no result value for the caller.
            this.parent.parent.listener.onSucceed(null);
        }

    }
}
