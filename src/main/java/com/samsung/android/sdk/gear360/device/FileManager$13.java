/*
 * Starts the latest-thumbnail lookup once the preceding step succeeds by sending the
 * all-information request, whose handler picks the newest file path. Errors from the preceding
 * step are logged and passed on.
 */
package com.samsung.android.sdk.gear360.device;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.util.Debug;

final class FileManager$13
        implements ResponseListener {
    final FileManager manager;
    final ResponseListener listener;

    FileManager$13(FileManager paramFileManager, ResponseListener paramResponseListener) {
        manager = paramFileManager;
        listener = paramResponseListener;
    }

    @Override
    public final void onSucceed(Object data) {
        // Unlike the per-file flows, this command takes no file id, and the success data is
        // ignored.
        this.manager.mConnectionManager.sendMessage(this.manager.mCommandFactory.createCommand(CommandId.ALL_INFO_REQUEST_PHONE_CAMERA, new FileManager$13$1(this)));
    }

    @Override
    public final void onFailed(ResponseListener.ErrorCode errorCode, String message) {
        Debug.logError(FileManager.TAG, "onError code : " + errorCode + " , message : " + message);
        if (this.listener != null) {
            this.listener.onFailed(errorCode, message);
        }
    }
}
