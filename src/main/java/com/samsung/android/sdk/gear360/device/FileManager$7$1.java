/*
 * Handles the camera's reply to the delete-by-ID command. Success starts a database update. A
 * failure is reported through the manager, with the file list's string form as context.
 */
package com.samsung.android.sdk.gear360.device;

import com.samsung.android.sdk.gear360.core.command.CommandListener;

/**
 * Class that handles the result of the file delete request
 * 
 */
final class FileManager$7$1 implements CommandListener {
    final FileManager$7 parent;

    FileManager$7$1(FileManager$7 parent) {
        this.parent = parent;
    }

    @Override
    public final void onFailed(int code, String message) {
        this.parent.manager.sendFileIdSearchFailedResponse(this.parent.listener, code, message, this.parent.list.toString());
    }

    @Override
    public final void onDataReceived(Object data) {
        this.parent.manager.updateDataBase(new FileManager$7$1$1(this));
    }
}
