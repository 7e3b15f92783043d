/*
 * Runs when the timer countdown ends and sends the real start-time-lapse request with the owner's
 * listener and location.
 */
package com.samsung.android.sdk.gear360.device.camera;

final class Camera$20$1 implements Runnable {
    Camera$20$1(final Camera$20 this$1) {
        this.owner = this$1;
    }

    @Override
    public final void run() {
        this.owner.camera.sendStartTimeLapseRequest(this.owner.listener, this.owner.location);
    }

    private Camera$20 owner;
}
