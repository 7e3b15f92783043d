/*
 * Relays the frame extractor's callbacks for a raw preview started by Camera$33 to the caller's
 * PreviewReceiver, keeping the camera's preview state in step. Video frames pass straight through,
 * and audio and motion frames are dropped. On start it completes the pending preview state change
 * and gives the receiver the first MediaFormat together with the calibration. On stop it moves a
 * PREVIEWING preview to IDLE, or completes a change still under way, and then tells the receiver
 * it stopped.
 */
package com.samsung.android.sdk.gear360.device.camera;

import android.media.MediaFormat;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.state.PreviewState;
import com.samsung.android.sdk.gear360.core.stitching.common.FrameExtractor;
import com.samsung.android.sdk.gear360.device.data.OpticalCalibration;

final class Camera$33$1 implements FrameExtractor.FrameListener {
    Camera$33$1(final Camera$33 this$1, final OpticalCalibration calibration) {
        this.owner = this$1;
        this.calibration = calibration;
    }

    @Override
    public final void onFrameAudio(final long n, final byte[] array) {
    }

    @Override
    public final void onFrameMotion(final long n, final FrameExtractor.MotionInfo motionInfo) {
    }

    @Override
    public final void onFrameVideo(final long n, final boolean b, final boolean b2, final byte[] array) {
        // The frame time, the two flags and the bytes are forwarded unchanged; with no receiver,
        // frames are dropped.
        if (this.owner.receiver != null) {
            this.owner.receiver.onVideoReceived(n, b, b2, array);
        }
    }

    @Override
    public final void onStarted(final MediaFormat mediaFormat, final MediaFormat mediaFormat2, final long n) {
        if (this.owner.camera.mPreviewStateController != null) {
            this.owner.camera.mPreviewStateController.completeChangingState();
        }
        if (this.owner.receiver != null) {
            this.owner.receiver.onStarted(mediaFormat, this.calibration);
        }
    }

    @Override
    public final void onStopped() {
        // When stopping while previewing, a new IDLE controller replaces the stored one; if the
        // change throws IllegalStateException, the receiver gets STATE_IMPROPER and onStopped is
        // not called.
        if (this.owner.camera.mStateManager.getPreviewState() == PreviewState.PREVIEWING) {
            try {
                this.owner.camera.mPreviewStateController = this.owner.camera.mStateManager.changePreviewState(PreviewState.IDLE);
                this.owner.camera.mPreviewStateController.completeChangingState();
            }
            catch (IllegalStateException ex) {
                if (this.owner.receiver != null) {
                    this.owner.receiver.onError(ResponseListener.ErrorCode.STATE_IMPROPER, ex.getMessage());
                }
                return;
            }
        }
        else if (this.owner.camera.mStateManager.getPreviewState() == PreviewState.CHANGING) {
            // A preview already mid-change is completed with the controller stored for that
            // change.
            this.owner.camera.mPreviewStateController.completeChangingState();
        }
        // The receiver hears onStopped only after the preview state has been settled.
        if (this.owner.receiver != null) {
            this.owner.receiver.onStopped();
        }
    }

    private Camera$33 owner;
    /**
     * Lens coefficients from the device settings, built by Camera$33 before extraction starts.
     */
    private OpticalCalibration calibration;
}
