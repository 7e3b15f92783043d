/*
 * Runs after a preceding step reports through this ResponseListener. A failure is logged and
 * passed to the caller's listener unchanged. Success sends the delete-by-ID command with fileIndex
 * and the list's string form. FileManager$7$1 then handles the camera's reply, and
 * FileManager$7$1$1 handles the database update that follows.
 */
package com.samsung.android.sdk.gear360.device;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.util.Debug;

import java.util.List;

/**
 * Class that handles the request for deleting the files of the list
 * 
 */
final class FileManager$7 implements ResponseListener {
    final FileManager manager;
    final ResponseListener listener;
    final List list;
    private int fileIndex;

    FileManager$7(FileManager manager, ResponseListener listener, List list, int fileIndex) {
        this.manager = manager;
        this.listener = listener;
        this.list = list;
        this.fileIndex = fileIndex;
    }

    @Override
    public final void onFailed(ResponseListener.ErrorCode code, String message) {
        Debug.debug(FileManager.TAG, "onError code : " + code + " , message : " + message);
        if (this.listener != null) {
            this.listener.onFailed(code, message);
        }

    }

    @Override
    public final void onSucceed(Object result) {
        // The list goes into the command as its toString() text, not as the List object itself.
        this.manager.mConnectionManager.sendMessage(this.manager.mCommandFactory.createCommand(CommandId.FILE_DELETE_BY_ID_REQUEST_PHONE_CAMERA,
                new FileManager$7$1(this), Integer.valueOf(this.fileIndex), this.list.toString()));
    }
}
