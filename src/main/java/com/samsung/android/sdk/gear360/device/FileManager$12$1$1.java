/*
 * Runs the preview-image request for a file's URL on its own thread, so the download does not run
 * on the thread that delivered the file-detail reply.
 */
package com.samsung.android.sdk.gear360.device;

import com.samsung.android.sdk.gear360.core.data.FileDetailData;

final class FileManager$12$1$1
        implements Runnable {
    private FileManager$12$1 parent;
    private FileDetailData data;

    FileManager$12$1$1(FileManager$12$1 param1, FileDetailData paramFileDetailData) {
        parent = param1;
        data = paramFileDetailData;
    }

    @Override
    public final void run() {
        parent.parent.manager.requestPreviewImage(parent.parent.listener, data.getFileUrl());
    }
}
