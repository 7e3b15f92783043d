/*
 * Listens for the one device event that reports a shooting mode change from the camera. It
 * converts the event's first payload item to a ShootingMode and applies it through
 * Camera.setShootingMode, and Camera$16$1 handles the outcome of that call.
 */
package com.samsung.android.sdk.gear360.device.camera;

import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.core.connection.event.DeviceEventListener;
import com.samsung.android.sdk.gear360.device.data.ShootingMode;
import com.samsung.android.sdk.gear360.util.Debug;

final class Camera$16 implements DeviceEventListener {
    Camera$16(final Camera camera) {
        this.camera = camera;
    }

    @Override
    public final int[] getInterestEventIdList() {
        // Only SHOOTING_MODE_UPDATE_CAMERA_PHONE is registered, so the returned array holds
        // exactly one id.
        final int value = CommandId.SHOOTING_MODE_UPDATE_CAMERA_PHONE.getValue();
        final int[] array = new int[1];
        final int n = 0;
        array[n] = value;
        return array;
    }

    @Override
    public final void onEventReceived(final int n, final Object... array) {
        // Any other event id is ignored without logging.
        if (n == CommandId.SHOOTING_MODE_UPDATE_CAMERA_PHONE.getValue()) {
            // A missing or empty payload is logged and dropped.
            if (array == null || array.length == 0) {
                Debug.logError(this.camera.TAG, CommandId.SHOOTING_MODE_UPDATE_CAMERA_PHONE + " event data is invalid");
                return;
            }
            // The first item is cast to String; any later items are ignored.
            final String s = (String) array[0];
            Debug.logDebug(this.camera.TAG, CommandId.SHOOTING_MODE_UPDATE_CAMERA_PHONE + " event data : " + s);
            final ShootingMode shootingMode;
            try {
                // A mode string that convertFrom rejects with IllegalArgumentException is logged,
                // and the mode is left unchanged.
                shootingMode = ShootingMode.convertFrom(s);
            } catch (final IllegalArgumentException ex) {
                Debug.logError(this.camera.TAG, CommandId.SHOOTING_MODE_UPDATE_CAMERA_PHONE + " onEventReceived : " + ex.toString());
                return;
            }
            this.camera.setShootingMode(new Camera$16$1(this, shootingMode), shootingMode);
        }
    }

    final Camera camera;
}
