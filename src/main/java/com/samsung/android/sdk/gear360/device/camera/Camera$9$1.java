/*
 * Passed to the timer task; its run sends the take-photo request with the listener, command id and
 * location held by Camera$9.
 */
package com.samsung.android.sdk.gear360.device.camera;

final class Camera$9$1 implements Runnable {
    private Camera$9 parent;

    Camera$9$1(Camera$9 parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        this.parent.camera.sendTakePhotoRequest(this.parent.listener, this.parent.id, this.parent.location);
    }
}
