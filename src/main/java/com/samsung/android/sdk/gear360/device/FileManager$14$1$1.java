/*
 * Performs the file copy on its own thread. It passes the source URL from the file-detail reply
 * together with the destination path and flag kept by the copy request.
 */
package com.samsung.android.sdk.gear360.device;

import com.samsung.android.sdk.gear360.core.data.FileDetailData;

final class FileManager$14$1$1
        implements Runnable {
    private FileManager$14$1 parent;
    private FileDetailData fileDetailData;

    FileManager$14$1$1(FileManager$14$1 param1, FileDetailData paramFileDetailData) {
        parent = param1;
        fileDetailData = paramFileDetailData;
    }

    @Override
    public final void run() {
        parent.parent.manager.requestCopyFile(parent.parent.listener, fileDetailData.getFileUrl(), parent.parent.destinationPath, parent.parent.flag);
    }
}
