/*
 * Handles the file-detail reply for one file id by requesting the image at the URL given in the
 * reply. Failures go through sendFileIdSearchFailedResponse with that id.
 */
package com.samsung.android.sdk.gear360.device;

import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.data.FileDetailData;

final class FileManager$10$1
        implements CommandListener {
    private FileManager$10 parent;

    FileManager$10$1(FileManager$10 param10) {
        parent = param10;
    }

    @Override
    public final void onDataReceived(Object data) {
        FileDetailData fileDetailData = (FileDetailData) data;
        // The received data is treated as a FileDetailData.
        parent.manager.getImage(parent.listener, fileDetailData.getImageUrl());
    }

    @Override
    public final void onFailed(int errorCode, String message) {
        parent.manager.sendFileIdSearchFailedResponse(parent.listener, errorCode, message, parent.fileId);
    }
}
