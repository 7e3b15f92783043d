/*
 * Handles the all-information reply requested before a phone preview stream starts. From that
 * reply it reads the manifest URL, the lens calibration, a kit version string and the model name.
 * It then configures the shared frame stitcher and starts it with the requested size and frame
 * rate, passing a Camera$36$1 to relay frames. A bad URL or a failed request cancels the pending
 * preview state change and reports an error to the receiver.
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

final class Camera$36 implements CommandListener {
    final Camera camera;

    final StreamReceiver receiver;

    /**
     * Whether the caller asked for dual stitching; it takes effect only when the device model also
     * supports it.
     */
    private boolean dual;

    private int width;

    private int height;

    private int frameRate;

    Camera$36(Camera camera, StreamReceiver receiver, boolean dual, int width, int height, int frameRate) {
        this.camera = camera;
        this.receiver = receiver;
        this.dual = dual;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    @Override
    public final void onDataReceived(Object data) {
        AllInformation all = (AllInformation) data;
        Debug.debug(this.camera.TAG, "Success - " + CommandId.ALL_INFO_REQUEST_PHONE_CAMERA);
        try {
            // A malformed manifest URL jumps to the catch below before the stitcher is touched.
            URL manifestURL = new URL(all.getManifestUrl());
            double[] focalLength = null;
            double[] opticalCenter = null;
            String droidKitVersion = null;
            boolean dualModel = false;
            // Without setting information, the calibration arrays and the version stay null and
            // the model counts as single.
            if (all.getSettingInformation() != null) {
                focalLength = all.getSettingInformation().getFocalLength();
                opticalCenter = all.getSettingInformation().getOpticalCenter();
                droidKitVersion = all.getSettingInformation().getDroidKitVersion();
                // Example: a model name starting with "Dual" sets dualModel to true; any other
                // name, or no name, leaves it false.
                if (all.getSettingInformation().getModelName() != null && all.getSettingInformation().getModelName().startsWith("Dual")) {
                    dualModel = true;
                }
            }
            final OpticalCalibration opticalCalibration = new OpticalCalibration(focalLength, opticalCenter);
            // dual stitching only when both the device model and the request allow it
            this.camera.mFrameStitch.setDual(dualModel && this.dual);
            this.camera.mFrameStitch.start(this.width, this.height, this.frameRate, manifestURL, true, droidKitVersion, new Camera$36$1(this, opticalCalibration));
        } catch (MalformedURLException e) {
            Debug.error(this.camera.TAG, e.getMessage(), e);
            if (this.camera.mPreviewStateController != null) {
                this.camera.mPreviewStateController.cancelChangingState();
            }
            if (this.receiver != null) {
                // e.toString() is sent, so the message includes the exception class name.
                this.receiver.onError(ResponseListener.ErrorCode.REQUEST_INVALID, e.toString());
            }
        }
    }

    @Override
    public final void onFailed(int id, String message) {
        if (this.camera.mPreviewStateController != null) {
            this.camera.mPreviewStateController.cancelChangingState();
        }
        if (this.receiver != null) {
            this.receiver.onError(ResponseListener.ErrorCode.convertFrom(id), message);
        }
    }
}
