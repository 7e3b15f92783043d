/*
 * First step of a preview load for one file id. After the preceding step succeeds, it sends a
 * file-detail command whose reply handler validates the file and starts the preview download.
 * Failures of the preceding step are logged and passed to the load listener.
 */
package com.samsung.android.sdk.gear360.device;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.util.Debug;

final class FileManager$12
        implements ResponseListener {
    final FileManager manager;
    final FileManager.LoadResponseListener listener;
    final String fileId;

    FileManager$12(FileManager paramFileManager, FileManager.LoadResponseListener paramLoadResponseListener, String paramString) {
        manager = paramFileManager;
        listener = paramLoadResponseListener;
        fileId = paramString;
    }

    @Override
    public final void onSucceed(Object data) {
        // The success data is not used; the command carries only fileId.
        this.manager.mConnectionManager.sendMessage(this.manager.mCommandFactory.createCommand(CommandId.FILE_DETAIL_INFORMATION_PHONE_CAMERA, new FileManager$12$1(this), this.fileId));
    }

    @Override
    public final void onFailed(ResponseListener.ErrorCode errorCode, String message) {
        Debug.logError(FileManager.TAG, "onError code : " + errorCode + " , message : " + message);
        if (this.listener != null) {
            this.listener.onFailed(errorCode, message);
        }
    }
}
