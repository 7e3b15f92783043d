/*
 * Sends the delete-all command once a preceding step succeeds, and passes a failure of that step
 * to the caller's listener unchanged. The chain continues in FileManager$8$1 and
 * FileManager$8$1$1, which read manager and listener from this object through their parent fields.
 */
package com.samsung.android.sdk.gear360.device;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.util.Debug;

/**
 * Class that handles the request for deleting all files
 * 
 */
final class FileManager$8 implements ResponseListener {
    final FileManager manager;
    final ResponseListener listener;

    FileManager$8(FileManager manager, ResponseListener listener) {
        this.manager = manager;
        this.listener = listener;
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
        // Apart from its reply handler, the command is created with no arguments.
        this.manager.mConnectionManager.sendMessage(this.manager.mCommandFactory.createCommand(CommandId.FILE_DELETE_ALL_REQUEST_PHONE_CAMERA,
                new FileManager$8$1(this)));
    }
}
