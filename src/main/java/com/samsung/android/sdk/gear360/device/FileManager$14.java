/*
 * Holds the parameters of one copy request. After the preceding step succeeds, it asks the camera
 * for the file's details so the reply handler can check and copy the file. Failures of the
 * preceding step are logged and forwarded.
 */
package com.samsung.android.sdk.gear360.device;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.util.Debug;

final class FileManager$14
        implements ResponseListener {
    final FileManager manager;
    /**
     * Full local target path; its file name decides which extension checks apply.
     */
    final String destinationPath;
    final FileManager.CopyResponseListener listener;
    /**
     * The copy task passes this to requestCopyFile unchanged.
     */
    final boolean flag;
    final String fileId;

    FileManager$14(FileManager paramFileManager, String paramString, FileManager.CopyResponseListener paramCopyResponseListener, boolean paramBoolean, String paramString1) {
        manager = paramFileManager;
        destinationPath = paramString;
        listener = paramCopyResponseListener;
        flag = paramBoolean;
        fileId = paramString1;
    }

    @Override
    public final void onSucceed(Object data) {
        // The success data is ignored; fileId alone selects the file.
        this.manager.mConnectionManager.sendMessage(this.manager.mCommandFactory.createCommand(CommandId.FILE_DETAIL_INFORMATION_PHONE_CAMERA, new FileManager$14$1(this), this.fileId));
    }

    @Override
    public final void onFailed(ResponseListener.ErrorCode errorCode, String message) {
        Debug.logError(FileManager.TAG, "onError code : " + errorCode + " , message : " + message);
        if (this.listener != null) {
            this.listener.onFailed(errorCode, message);
        }
    }
}
