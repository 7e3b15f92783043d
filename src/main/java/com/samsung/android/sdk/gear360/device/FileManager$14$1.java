/*
 * Checks the file-detail reply for a copy request against the destination file name, then starts
 * the copy on a new thread. Each rejection is logged and reported to the copy listener.
 */
package com.samsung.android.sdk.gear360.device;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.data.FileDetailData;
import com.samsung.android.sdk.gear360.util.Debug;

import java.io.File;
import java.util.Locale;

final class FileManager$14$1
        implements CommandListener {
    final FileManager$14 parent;

    FileManager$14$1(FileManager$14 param14) {
        parent = param14;
    }

    @Override
    public final void onDataReceived(Object data) {
        FileDetailData fileDetailData = (FileDetailData) data;
        // Only the last path element is compared; for example, "/sdcard/DCIM/a.mp4" gives "a.mp4".
        String outputFileName = new File(this.parent.destinationPath).getName();
        String sourceUrl = fileDetailData.getFileUrl();

        Debug.logDebug(FileManager.TAG, "(copyFile) sourceUrl : " + sourceUrl + " ,destinationFilePath : " + this.parent.destinationPath);
        Debug.logDebug(FileManager.TAG, "(copyFile) outputFileName : " + outputFileName);
        // A null or empty source URL fails with FILE_NOT_FOUND.
        if ((sourceUrl == null) || (sourceUrl.isEmpty())) {
            Debug.logError(FileManager.TAG, "original file url is invalid");
            if (this.parent.listener != null) {
                this.parent.listener.onFailed(ResponseListener.ErrorCode.FILE_NOT_FOUND, "original file url is null");
            }
            return;
        }
        // Both names are lower-cased with the default locale. A destination "out.MP4" with a
        // source ending in ".jpg" is rejected, while matching or unrecognised extensions pass.
        if ((outputFileName.toLowerCase(Locale.getDefault()).contains(".mp4")) && (sourceUrl.toLowerCase(Locale.getDefault()).contains(".jpg"))) {
            Debug.logError(FileManager.TAG, "image can't convert to video file");
            if (this.parent.listener != null) {
                this.parent.listener.onFailed(ResponseListener.ErrorCode.REQUEST_INVALID, "image can't convert to video file");
            }
            return;
        }
        // The reverse case, a video source copied into an image name, is rejected the same way.
        if ((outputFileName.toLowerCase(Locale.getDefault()).contains(".jpg")) && (sourceUrl.toLowerCase(Locale.getDefault()).contains(".mp4"))) {
            Debug.logError(FileManager.TAG, "video can't convert to image file");
            if (this.parent.listener != null) {
                this.parent.listener.onFailed(ResponseListener.ErrorCode.REQUEST_INVALID, "video can't convert to image file");
            }
            return;
        }
        // FILE_COPY power-off blocking is set before the thread starts, so it is in place for the
        // whole copy.
        this.parent.manager.mPowerOffTimeCheck.setPowerOffBlocked(PowerOffTimeCheck.PowerOffBlocker.FILE_COPY, true);
        FileManager$14$1$1 fileCopyTask = new FileManager$14$1$1(this, fileDetailData);
        new Thread(fileCopyTask).start();
    }

    @Override
    public final void onFailed(int errorCode, String message) {
        // Errors from the detail lookup go through sendFileIdSearchFailedResponse with the
        // requested file id.
        this.parent.manager.sendFileIdSearchFailedResponse(this.parent.listener, errorCode, message, this.parent.fileId);
    }
}
