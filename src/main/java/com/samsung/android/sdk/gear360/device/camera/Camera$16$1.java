/*
 * Receives the result of applying a shooting mode that the device announced. It logs a failure
 * with its code and message, and on success tells every registered ShootingModeEventListener about
 * the new mode.
 */
package com.samsung.android.sdk.gear360.device.camera;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.device.data.ShootingMode;
import com.samsung.android.sdk.gear360.util.Debug;

import java.util.Iterator;

final class Camera$16$1 implements ResponseListener {
    Camera$16$1(final Camera$16 this$1, final ShootingMode shootingMode) {
        this.owner = this$1;
        this.shootingMode = shootingMode;
    }

    @Override
    public final void onFailed(final ResponseListener.ErrorCode errorCode, final String s) {
        final StringBuilder append = new StringBuilder().append("Fail setShootingMode : ").append(errorCode).append("-");
        String s2;
        // A null message is logged as an empty string, giving for example "Fail setShootingMode :
        // CODE-".
        if (s == null) {
            s2 = "";
        } else {
            s2 = s;
        }
        Debug.logError(this.owner.camera.TAG, append.append(s2).toString());
    }

    @Override
    public final void onSucceed(final Object o) {
        Debug.logError(this.owner.camera.TAG, "Success setShootingMode : " + (ShootingMode) o);
        // Listeners get the mode captured at construction, not the result object o; null entries
        // are skipped, and a null list means no one is told.
        if (this.owner.camera.mShootingModeEventListenerList != null) {
            final Iterator<ShootingModeEventListener> iterator = this.owner.camera.mShootingModeEventListenerList.iterator();
            while (iterator.hasNext()) {
                final ShootingModeEventListener shootingModeEventListener = iterator.next();
                if (shootingModeEventListener != null) {
                    shootingModeEventListener.onShootingModeChanged(this.shootingMode);
                }
            }
        }
    }

    private Camera$16 owner;
    /**
     * Mode parsed by Camera$16 from the device event.
     */
    private ShootingMode shootingMode;
}
