/*
 * Logs the result of an operation state request, at info level on success and at error level with
 * the code and message on failure. In both cases it then calls onSucceed on the owner's listener
 * with a null result.
 */
package com.samsung.android.sdk.gear360.device.camera;

import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.util.Debug;

final class Camera$34$1 implements CommandListener {
    Camera$34$1(final Camera$34 this$1) {
        this.owner = this$1;
    }

    @Override
    public final void onDataReceived(final Object o) {
        Debug.logInfo(this.owner.camera.TAG, "Succeeded to sendOperationStateRequest()");
        // A null listener means that only the log line is written.
        if (this.owner.listener != null) {
            this.owner.listener.onSucceed(null);
        }
    }

    @Override
    public final void onFailed(final int n, final String s) {
        Debug.logError(this.owner.camera.TAG, "Failed to sendOperationStateRequest(). Code: " + n + " message: " + s);
        if (this.owner.listener != null) {
            this.owner.listener.onSucceed(null);
        }
    }

    /**
     * Outer object whose camera TAG and listener both callbacks read.
     */
    private Camera$34 owner;
}
