/*
 * Carries the stitching callbacks for a preview started by Camera$12 and keeps the owning camera's
 * preview state and the caller's ResponseListener in step with them. A start completes the pending
 * preview state change and reports success with a null result. A failure cancels the pending
 * change and reports UNKNOWN with the exception text. A finish returns a PREVIEWING preview to
 * IDLE, or completes a change still under way.
 */
package com.samsung.android.sdk.gear360.device.camera;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.state.PreviewState;
import com.samsung.android.sdk.gear360.core.stitching.common.FrameStitch;

final class Camera$12$1 implements FrameStitch.StitchListener {
    Camera$12$1(final Camera$12 this$1) {
        this.owner = this$1;
    }

    @Override
    public final void onFailed(final Exception ex) {
        // The controller can be null, so it is cancelled only when one is stored on the camera.
        if (this.owner.camera.mPreviewStateController != null) {
            this.owner.camera.mPreviewStateController.cancelChangingState();
        }
        if (this.owner.listener != null) {
            this.owner.listener.onFailed(ResponseListener.ErrorCode.UNKNOWN, ex.toString());
        }
    }

    @Override
    public final void onFinished() {
        // When stitching ends while previewing, a new IDLE controller is stored on the camera and
        // completed at once; if the state manager refuses with IllegalStateException, the caller
        // gets STATE_IMPROPER instead.
        if (this.owner.camera.mStateManager.getPreviewState() == PreviewState.PREVIEWING) {
            try {
                this.owner.camera.mPreviewStateController = this.owner.camera.mStateManager.changePreviewState(PreviewState.IDLE);
                this.owner.camera.mPreviewStateController.completeChangingState();
            }
            catch (IllegalStateException ex) {
                if (this.owner.listener != null) {
                    this.owner.listener.onFailed(ResponseListener.ErrorCode.STATE_IMPROPER, ex.getMessage());
                }
            }
        }
        else if (this.owner.camera.mStateManager.getPreviewState() == PreviewState.CHANGING) {
            this.owner.camera.mPreviewStateController.completeChangingState();
        }
    }

    @Override
    public final void onStarted(final long n) {
        if (this.owner.camera.mPreviewStateController != null) {
            this.owner.camera.mPreviewStateController.completeChangingState();
        }
        if (this.owner.listener != null) {
            this.owner.listener.onSucceed(null);
        }
    }

    /**
     * Outer listener; all three callbacks read its camera, the shared preview controller and the
     * caller's listener through it.
     */
    private Camera$12 owner;
}
