/*
 * Relays the events of a running frame extractor to the StreamReceiver held by Camera$36, along
 * with the optical calibration captured when the stream was set up. A start event completes the
 * pending preview state change. Video, audio and motion frames are forwarded only while a receiver
 * is set. On stop it moves the preview state back to IDLE when still previewing, or completes a
 * change already in progress, before telling the receiver.
 */
package com.samsung.android.sdk.gear360.device.camera;

import android.media.MediaFormat;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.state.PreviewState;
import com.samsung.android.sdk.gear360.core.stitching.common.FrameExtractor;
import com.samsung.android.sdk.gear360.device.data.MotionInfo;
import com.samsung.android.sdk.gear360.device.data.OpticalCalibration;

final class Camera$36$1 implements FrameExtractor.FrameListener {
    private Camera$36 parent;

    /**
     * Focal length and optical center read from the device, handed to the receiver once, together
     * with the stream formats.
     */
    private OpticalCalibration calibration;

    Camera$36$1(Camera$36 parent, OpticalCalibration calibration) {
        this.parent = parent;
        this.calibration = calibration;
    }

    @Override
    public final void onStarted(MediaFormat videoFormat, MediaFormat audioFormat, long thumbnail) {
        if (this.parent.camera.mPreviewStateController != null) {
            this.parent.camera.mPreviewStateController.completeChangingState();
        }
        if (this.parent.receiver != null) {
            this.parent.receiver.onStarted(videoFormat, audioFormat, this.calibration);
        }
    }

    @Override
    public final void onFrameVideo(long pts, boolean isKeyFrame, boolean isLastFrame, byte[] buffer) {
        if (this.parent.receiver != null) {
            this.parent.receiver.onVideoReceived(pts, isKeyFrame, isLastFrame, buffer);
        }
    }

    @Override
    public final void onFrameAudio(long pts, byte[] buffer) {
        if (this.parent.receiver != null) {
            this.parent.receiver.onAudioReceived(pts, buffer);
        }
    }

    @Override
    public final void onFrameMotion(long pts, FrameExtractor.MotionInfo motionInfo) {
        if (this.parent.receiver != null && motionInfo != null) {
            // The extractor's angles are remapped: Y becomes pitch, X becomes yaw and Z becomes
            // roll.
            MotionInfo motion = new MotionInfo();
            motion.setPitch(motionInfo.getAngleY());
            motion.setYaw(motionInfo.getAngleX());
            motion.setRoll(motionInfo.getAngleZ());
            this.parent.receiver.onMotionReceived(pts, motion);
        }
    }

    @Override
    public final void onStopped() {
        // If the move to IDLE throws, the receiver gets STATE_IMPROPER instead of onStopped and
        // the method returns early. A state other than PREVIEWING or CHANGING is left as it is.
        if (this.parent.camera.mStateManager.getState() == PreviewState.PREVIEWING) {
            try {
                // The new controller replaces the one shared on Camera before it is completed.
                this.parent.camera.mPreviewStateController = this.parent.camera.mStateManager.changeState(PreviewState.IDLE);
                this.parent.camera.mPreviewStateController.completeChangingState();
            } catch (IllegalStateException es) {
                if (this.parent.receiver != null) {
                    this.parent.receiver.onError(ResponseListener.ErrorCode.STATE_IMPROPER, es.getMessage());
                    return;
                }
                return;
            }
        } else if (this.parent.camera.mStateManager.getState() == PreviewState.CHANGING) {
            this.parent.camera.mPreviewStateController.completeChangingState();
        }
        if (this.parent.receiver != null) {
            this.parent.receiver.onStopped();
        }
    }
}
