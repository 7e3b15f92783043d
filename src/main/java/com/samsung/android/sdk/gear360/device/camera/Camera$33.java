/*
 * Handles the all-information reply for a raw preview and starts frame extraction rather than
 * stitching. It builds a URL from the plain preview URL, whatever the recording state, and reads
 * the two coefficient arrays, the stitching parameter and the dual flag from the setting
 * information. It wraps the coefficients in an OpticalCalibration and calls
 * FrameStitch.startExtract with the requested size and frame rate. Errors reach the
 * PreviewReceiver's onError after the pending preview state change is cancelled.
 */
package com.samsung.android.sdk.gear360.device.camera;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.data.AllInformation;
import com.samsung.android.sdk.gear360.device.data.OpticalCalibration;
import com.samsung.android.sdk.gear360.util.Debug;

import java.net.MalformedURLException;
import java.net.URL;

final class Camera$33 implements CommandListener {
    /**
     * b asks for dual mode; n, n2 and n3 are the width, height and frame rate passed to
     * startExtract.
     */
    Camera$33(final Camera camera,
            final PreviewReceiver previewReceiver,
            final boolean b,
            final int n,
            final int n2,
            final int n3) {
        this.camera = camera;
        this.receiver = previewReceiver;
        this.dualMode = b;
        this.videoWidth = n;
        this.videoHeight = n2;
        this.frameRate = n3;
    }

    @Override
    public final void onDataReceived(final Object o) {
        final AllInformation allInformation = (AllInformation) o;
        Debug.logDebug(this.camera.TAG, "Success - " + CommandId.ALL_INFO_REQUEST_PHONE_CAMERA);
        URL url = null;
        double[] ltCoeffs = null;
        double[] rbCoeffs = null;
        String string = null;
        boolean b = false;
        try {
            // A preview URL that cannot be parsed throws here and ends in the catch below, before
            // any setting is read.
            url = new URL(allInformation.getPreviewUrl());
            // Without setting information, both coefficient arrays and the parameter stay null and
            // are passed on as nulls.
            if (allInformation.getSettingInformation() != null) {
                ltCoeffs = allInformation.getSettingInformation().getLtCoefficients();
                rbCoeffs = allInformation.getSettingInformation().getRbCoefficients();
                string = allInformation.getSettingInformation().getStitchingParameter();
                if (allInformation.getSettingInformation().getModeName() != null) {
                    // For example, "Dual Lens" gives true, while "Single" or a null mode name
                    // leaves b false.
                    b = allInformation.getSettingInformation().getModeName().startsWith("Dual");
                }
            }
        }
        catch (MalformedURLException ex) {
            Debug.logException(this.camera.TAG, ex.getMessage(), ex);
            if (this.camera.mPreviewStateController != null) {
                this.camera.mPreviewStateController.cancelChangingState();
            }
            if (this.receiver != null) {
                this.receiver.onError(ResponseListener.ErrorCode.REQUEST_INVALID, ex.toString());
            }
            return;
        }
        // The calibration is built once here and handed to Camera$33$1, which gives it to the
        // receiver on start.
        final OpticalCalibration opticalCalibration = new OpticalCalibration(ltCoeffs, rbCoeffs);
        // Both flags must be true: a device in dual mode still extracts single if the caller
        // passed false.
        this.camera.mFrameStitch.setDualMode(b && this.dualMode);
        this.camera.mFrameStitch.startExtract(this.videoWidth, this.videoHeight, this.frameRate, url, true, string, new Camera$33$1(this, opticalCalibration));
    }

    @Override
    public final void onFailed(final int n, final String s) {
        if (this.camera.mPreviewStateController != null) {
            this.camera.mPreviewStateController.cancelChangingState();
        }
        if (this.receiver != null) {
            // The numeric command error is mapped to a ResponseListener.ErrorCode for the
            // receiver.
            this.receiver.onError(ResponseListener.ErrorCode.convertFrom(n), s);
        }
    }

    private boolean dualMode;
    private int frameRate;
    final Camera camera;
    final PreviewReceiver receiver;
    private int videoHeight;
    private int videoWidth;
}
