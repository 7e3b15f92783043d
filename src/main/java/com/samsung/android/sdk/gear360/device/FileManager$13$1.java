/*
 * Reads the latest file path from the camera's full information reply and fetches that file's
 * thumbnail. When the device sits idle in remote viewfinder mode, it is first switched back to
 * HOME.
 */
package com.samsung.android.sdk.gear360.device;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.data.AllInformation;
import com.samsung.android.sdk.gear360.core.state.OperationState;
import com.samsung.android.sdk.gear360.core.state.PreviewState;
import com.samsung.android.sdk.gear360.core.state.RecordingState;
import com.samsung.android.sdk.gear360.util.Debug;

final class FileManager$13$1
        implements CommandListener {
    final FileManager$13 parent;

    FileManager$13$1(FileManager$13 param13) {
        parent = param13;
    }

    @Override
    public final void onDataReceived(Object data) {
        AllInformation allInformation = (AllInformation) data;
        // The reply is treated as AllInformation with its camera information present.
        String path = allInformation.getCameraInformation().getLatestFilePath();
        if (this.parent.manager.mStateManager != null) {
            // An idle remote viewfinder is switched to HOME before fetching the thumbnail
            if ((this.parent.manager.mStateManager.getOperationState().equals(OperationState.RVF)) && (this.parent.manager.mStateManager.getPreviewState().equals(PreviewState.IDLE)) && (this.parent.manager.mStateManager.getRecordingState().equals(RecordingState.IDLE))) {
                // All three checks must hold: RVF mode, preview IDLE and recording IDLE. For
                // example, RVF with recording active skips the switch and fetches directly.
                this.parent.manager.changeOperationMode(new FileManager$13$1$1(this, path), OperationState.HOME);
                return;
            }
            this.parent.manager.getLatestThumbnail(this.parent.listener, path);
            return;
        }
        // Without a state manager no mode can be checked, so the thumbnail is fetched right away.
        this.parent.manager.getLatestThumbnail(this.parent.listener, path);
    }


    @Override
    public final void onFailed(int errorCode, String message) {
        // Failures of the information request are logged, and their integer code is converted
        // before forwarding.
        Debug.logError(FileManager.TAG, "onError code : " + errorCode + " , message : " + message);
        if (this.parent.listener != null) {
            this.parent.listener.onFailed(ResponseListener.ErrorCode.convertFrom(errorCode), message);
        }
    }
}
