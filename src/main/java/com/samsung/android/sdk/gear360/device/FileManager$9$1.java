/*
 * Handles the reply to the file-detail command. It passes the detail's image path and the original
 * listener to the manager's getImage, and reports a failure together with the file ID.
 */
package com.samsung.android.sdk.gear360.device;

import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.data.FileDetailData;

final class FileManager$9$1 implements CommandListener {
    private FileManager$9 parent;

    FileManager$9$1(FileManager$9 parent) {
        this.parent = parent;
    }

    @Override
    public final void onDataReceived(Object data) {
        // Any reply data that is not a FileDetailData throws ClassCastException here.
        FileDetailData detail = (FileDetailData) data;
        this.parent.manager.getImage(this.parent.listener, detail.getImagePath());
    }

    @Override
    public final void onFailed(int code, String message) {
        this.parent.manager.sendFileIdSearchFailedResponse(this.parent.listener, code, message, this.parent.fileId);
    }
}
