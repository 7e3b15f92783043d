/*
 * Continues a latest-thumbnail request after the device was asked to return to HOME. The thumbnail
 * for the given path is fetched whether the mode change succeeded or failed.
 */
package com.samsung.android.sdk.gear360.device;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.util.Debug;

final class FileManager$13$1$1
        implements ResponseListener {
    private FileManager$13$1 parent;
    private String path;

    FileManager$13$1$1(FileManager$13$1 param1, String paramString) {
        parent = param1;
        path = paramString;
    }

    @Override
    public final void onSucceed(Object data) {
        Debug.logDebug(FileManager.TAG, "operationMode changed to HOME");

        parent.parent.manager.getLatestThumbnail(parent.parent.listener, this.path);
    }

    @Override
    public final void onFailed(ResponseListener.ErrorCode errorCode, String message) {
        Debug.logError(FileManager.TAG, "onError code : " + errorCode + " , message : " + message);
        // A failed switch is only logged, and the thumbnail request still goes ahead with the same
        // path.
        parent.parent.manager.getLatestThumbnail(parent.parent.listener, this.path);
    }
}
