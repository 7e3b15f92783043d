/*
 * Validates the file-detail reply for a preview request, then starts the preview download on a new
 * thread. Failures are reported to the load listener.
 */
package com.samsung.android.sdk.gear360.device;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.data.FileDetailData;

import java.util.Locale;

final class FileManager$12$1
        implements CommandListener {
    final FileManager$12 parent;

    FileManager$12$1(FileManager$12 param12) {
        parent = param12;
    }

    @Override
    public final void onDataReceived(Object data) {
        FileDetailData fileDetailData = (FileDetailData) data;
        // A missing reply, or a null or empty file URL, fails with RESPONSE_INVALID before any
        // download starts.
        if ((fileDetailData == null) || (fileDetailData.getFileUrl() == null) || (fileDetailData.getFileUrl().isEmpty())) {
            if (this.parent.listener != null) {
                this.parent.listener.onFailed(ResponseListener.ErrorCode.RESPONSE_INVALID, "FileDetailData is invalid");
            }
            return;
        }
        // Videos are rejected. The URL is lower-cased with the default locale first, so "CLIP.MP4"
        // matches as well.
        if (fileDetailData.getFileUrl().toLowerCase(Locale.getDefault()).contains(".mp4")) {
            if (this.parent.listener != null) {
                this.parent.listener.onFailed(ResponseListener.ErrorCode.REQUEST_INVALID, "video file requested to get image preview");
            }
            return;
        }
        // Power-off blocking for IMAGE_PREVIEW is set before the thread starts, so it is already
        // in place while the download runs.
        this.parent.manager.mPowerOffTimeCheck.setPowerOffBlocked(PowerOffTimeCheck.PowerOffBlocker.IMAGE_PREVIEW, true);
        FileManager$12$1$1 previewTask = new FileManager$12$1$1(this, fileDetailData);
        new Thread(previewTask).start();
    }

    @Override
    public final void onFailed(int errorCode, String message) {
        this.parent.manager.sendFileIdSearchFailedResponse(this.parent.listener, errorCode, message, this.parent.fileId);
    }
}
