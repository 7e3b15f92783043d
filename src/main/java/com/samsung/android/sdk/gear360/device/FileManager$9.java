/*
 * After a preceding step succeeds, requests the details of the file named by fileId, and
 * FileManager$9$1 then fetches the image at the returned path. A failure of the preceding step is
 * logged and passed to the caller's listener unchanged.
 */
package com.samsung.android.sdk.gear360.device;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.util.Debug;

/**
 * Class that requests the file details and then the image
 *
 */
final class FileManager$9 implements ResponseListener {
    final FileManager manager;
    final ResponseListener listener;
    final String fileId;

    FileManager$9(FileManager manager, ResponseListener listener, String fileId) {
        this.manager = manager;
        this.listener = listener;
        this.fileId = fileId;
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
        // fileId is the only argument of the detail command, and the reply handler also uses it in
        // failure reports.
        this.manager.mConnectionManager.sendMessage(this.manager.mCommandFactory.createCommand(CommandId.FILE_DETAIL_INFORMATION_PHONE_CAMERA,
                new FileManager$9$1(this), this.fileId));
    }
}
