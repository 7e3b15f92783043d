/*
 * Handles the reply to an all-information request and starts live preview stitching from it.
 * onDataReceived takes the recording preview URL while the camera is recording and the plain
 * preview URL otherwise. It then reads the stitching parameter and whether the mode name starts
 * with "Dual", and hands the URL, surface, parameter and a Camera$12$1 listener to the camera's
 * shared FrameStitch. A bad URL and a failed request both cancel the camera's pending preview
 * state change before the caller's listener is told. Camera$12$1 reads the camera and listener
 * fields, which are package-visible for that reason.
 */
package com.samsung.android.sdk.gear360.device.camera;

import android.view.Surface;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.data.AllInformation;
import com.samsung.android.sdk.gear360.core.data.SettingInformation;
import com.samsung.android.sdk.gear360.core.state.RecordingState;
import com.samsung.android.sdk.gear360.util.Debug;

import java.net.MalformedURLException;
import java.net.URL;

final class Camera$12 implements CommandListener {

    /**
     * b is the caller's wish for dual stitching, and surface is where stitched frames are drawn.
     */
    Camera$12(final Camera camera, final ResponseListener responseListener,
            final boolean b, final Surface surface) {
        this.camera = camera;
        this.listener = responseListener;
        this.dualMode = b;
        this.previewSurface = surface;
    }

    @Override
    public final void onDataReceived(final Object o) {
        final AllInformation allInformation = (AllInformation) o;
        Debug.logDebug(this.camera.TAG, "Success - " + CommandId.ALL_INFO_REQUEST_PHONE_CAMERA);
        URL url = null;
        String string = null;
        boolean b = false;
        try {
            String urlString;
            // While recording, the preview comes from the recording preview URL, so the stream is
            // chosen from the current state at reply time.
            if (this.camera.mStateManager.getRecordingState() == RecordingState.RECORDING) {
                urlString = allInformation.getRecordingPreviewUrl();
            } else {
                urlString = allInformation.getPreviewUrl();
            }
            // new URL throws MalformedURLException for a string it cannot parse, and the catch
            // below handles it before any setting is read.
            url = new URL(urlString);
            // Without setting information the stitching parameter stays null and dual mode stays
            // off.
            if (allInformation.getSettingInformation() != null) {
                final String parameter = allInformation.getSettingInformation().getStitchingParameter();
                final SettingInformation settingInformation = allInformation.getSettingInformation();
                string = parameter;
                if (settingInformation.getModeName() != null) {
                    // For example, a mode name "Dual Lens" sets b, while "Single" or a null name
                    // leaves it false.
                    if (allInformation.getSettingInformation().getModeName().startsWith("Dual")) {
                        b = true;
                    }
                }
            }
        }
        catch (MalformedURLException ex) {
            Debug.logException(this.camera.TAG, ex.getMessage(), ex);
            if (this.camera.mPreviewStateController != null) {
                this.camera.mPreviewStateController.cancelChangingState();
            }
            if (this.listener != null) {
                this.listener.onFailed(ResponseListener.ErrorCode.REQUEST_INVALID, ex.toString());
            }
            return;
        }
        // Dual stitching needs both flags: a caller flag of true with device mode "Single" gives
        // false.
        this.camera.mFrameStitch.setDualMode(b && this.dualMode);
        // The result of the preview is reported later by Camera$12$1, not by this method.
        this.camera.mFrameStitch.startStitch(url,
                true,
                this.previewSurface,
                string,
                new Camera$12$1(this));
    }

    @Override
    public final void onFailed(final int n, final String s) {
        if (this.camera.mPreviewStateController != null) {
            this.camera.mPreviewStateController.cancelChangingState();
        }
        if (this.listener != null) {
            // The numeric command error is mapped to a ResponseListener.ErrorCode before it
            // reaches the caller.
            this.listener.onFailed(ResponseListener.ErrorCode.convertFrom(n), s);
        }
    }

    private boolean dualMode;
    final Camera camera;
    private Surface previewSurface;
    final ResponseListener listener;
}
