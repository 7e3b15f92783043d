/*
 * Second step of fetching an image for a file id. Once the preceding step succeeds, it asks the
 * camera for that file's details, and the reply handler continues with the image download. Errors
 * from the preceding step are logged and forwarded unchanged.
 */
package com.samsung.android.sdk.gear360.device;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.util.Debug;

final class FileManager$10
        implements ResponseListener {
    final FileManager manager;
    final ResponseListener listener;
    final String fileId;

    FileManager$10(FileManager paramFileManager, ResponseListener paramResponseListener, String paramString) {
        manager = paramFileManager;
        listener = paramResponseListener;
        fileId = paramString;
    }

    @Override
    public final void onSucceed(Object data) {
        // The success data is ignored; only fileId keys the detail command.
        this.manager.mConnectionManager.sendMessage(this.manager.mCommandFactory.createCommand(CommandId.FILE_DETAIL_INFORMATION_PHONE_CAMERA, new FileManager$10$1(this), this.fileId));
    }

    @Override
    public final void onFailed(ResponseListener.ErrorCode errorCode, String message) {
        Debug.logError(FileManager.TAG, "onError code : " + errorCode + " , message : " + message);
        if (this.listener != null) {
            this.listener.onFailed(errorCode, message);
        }
    }
}
