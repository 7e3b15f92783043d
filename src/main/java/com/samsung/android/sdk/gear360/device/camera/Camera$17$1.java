/*
 * Runs when the timer countdown ends and sends the real start-recording request with the owner's
 * listener and location.
 */
package com.samsung.android.sdk.gear360.device.camera;

final class Camera$17$1 implements Runnable {
    Camera$17$1(final Camera$17 this$1) {
        this.owner = this$1;
    }

    @Override
    public final void run() {
        this.owner.camera.sendStartRecordingVideoRequest(this.owner.listener, this.owner.location);
    }

    private Camera$17 owner;
}
