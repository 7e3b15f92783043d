/*
 * First step of a file-detail query. Once the preceding step succeeds, it requests the details for
 * fileId, and the reply handler builds the result for the listener. Failures of the preceding step
 * are logged and forwarded.
 */
package com.samsung.android.sdk.gear360.device;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.util.Debug;

final class FileManager$15
        implements ResponseListener {
    final FileManager manager;
    final ResponseListener listener;
    final String fileId;

    FileManager$15(FileManager paramFileManager, ResponseListener paramResponseListener, String paramString) {
        manager = paramFileManager;
        listener = paramResponseListener;
        fileId = paramString;
    }

    @Override
    public final void onSucceed(Object data) {
        // The success data from the preceding step is discarded; the command needs only the file
        // id.
        this.manager.mConnectionManager.sendMessage(this.manager.mCommandFactory
                .createCommand(CommandId.FILE_DETAIL_INFORMATION_PHONE_CAMERA, new FileManager$15$1(this), this.fileId));
    }

    @Override
    public final void onFailed(ResponseListener.ErrorCode errorCode, String message) {
        Debug.logError(FileManager.TAG, "onError code : " + errorCode + " , message : " + message);
        if (this.listener != null) {
            this.listener.onFailed(errorCode, message);
        }
    }
}
