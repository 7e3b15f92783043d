package com.samsung.android.sdk.gear360.device;

import android.content.Context;

import com.samsung.android.sdk.gear360.ResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The class creates a Gear 360 device for a remote GearDevice.
 * It also connects the mobile device with the remote GearDevice.
 * The device instance can be get through ConnectDeviceListener.onConnected() method when the connection is successful.
 */
public final class ConnectionManager {
    private final static String TAG = "ConnectionManager";
    private final Context mContext;
    private final String mAppID = "com.samsung.android.sdk.gear360";
    private final String mAppVersion = "";
    /**
     * Holds the addresses with a connect in flight. It is synchronized because the response
     * callbacks remove entries while connectDevice() checks and adds them.
     */
    private List<String> mConnectingDevices;

    ConnectionManager(Context context) {
        mContext = context;
        mConnectingDevices = Collections.synchronizedList(new ArrayList<String>());
    }

    /**
     * This method tries establishing connection to a remote GearDevice.
     *
     * @param connectListener - The listener will be called in different cases :
     *                        - if successful when remote GearDevice is connected,
     *                        - if failure calls ConnectDeviceListener.onFailed() with error description
     * @param deviceInfo      - The remote GearDevice that we want to connect with
     */
    public void connectDevice(final ConnectDeviceListener connectListener, final DeviceInfo deviceInfo) {
        // A null deviceInfo is ignored without any callback.
        if (deviceInfo == null) return;

        // A second connect to the same address fails with REQUEST_DUPLICATE until the first
        // attempt reports success or failure.
        if (mConnectingDevices.contains(deviceInfo.getAddress())) {
            if (connectListener != null)
                connectListener.onFailed(ResponseListener.ErrorCode.REQUEST_DUPLICATE, "Already connecting...");
            return;
        }
        try {
            final GearDevice gearDevice = new GearDevice(mContext, deviceInfo.getName(), deviceInfo.getAddress(), mAppID, mAppVersion);
            // The address is recorded only after the GearDevice constructor succeeds. A
            // constructor IllegalArgumentException therefore leaves no entry and is reported as
            // UNKNOWN.
            mConnectingDevices.add(deviceInfo.getAddress());
            gearDevice.connect(new ResponseListener() {
                @Override
                public void onSucceed(Object data) {
                    // The listener runs before the address is removed, so a connect to the same
                    // address from inside onConnected() is still rejected as a duplicate.
                    if (connectListener != null) connectListener.onConnected(gearDevice);
                    mConnectingDevices.remove(deviceInfo.getAddress());
                }

                @Override
                public void onFailed(ErrorCode errorCode, String errorMessage) {
                    if (connectListener != null) connectListener.onFailed(errorCode, errorMessage);
                    mConnectingDevices.remove(deviceInfo.getAddress());
                }
            });
        }
        catch (IllegalArgumentException e) {
            if (connectListener != null)
                connectListener.onFailed(ResponseListener.ErrorCode.UNKNOWN, e.toString());
        }
    }

    /**
     * This method disconnects the connection to a remote GearDevice.
     *
     * @param disconnectListener - The listener will be called in different cases
     *                           - if successful if remote GearDevice is disconnected,
     *                           - if failure calls DisconnectListener.onFailed() with error description
     * @param device             - The remoe GearDevice to disconnect
     */
    public void disconnectDevice(final DisconnectDeviceListener disconnectListener, final Device device) {
        // A null device gets no callback. Only GearDevice instances are disconnected, and other
        // Device types return silently after the connection check.
        if (device == null) return;

        if (!device.isConnected()) {
            if (disconnectListener != null)
                disconnectListener.onFailed(ResponseListener.ErrorCode.REQUEST_INVALID, "Not connected...");
            return;
        }
        if (device instanceof GearDevice) {
            GearDevice gearDevice = (GearDevice) device;
            gearDevice.disconnect(new ResponseListener() {
                @Override
                public void onSucceed(Object data) {
                    if (disconnectListener != null) disconnectListener.onDisconnected();
                }

                @Override
                public void onFailed(ErrorCode errorCode, String errorMessage) {
                    if (disconnectListener != null)
                        disconnectListener.onFailed(errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * The listener interface for receiving the connection end to end status of a remote GearDevice.
     */
    public interface ConnectDeviceListener {
        /**
         * A receiver interface which is called when the connection established successfully.
         *
         * @param device - The newly a remote Gear 360 device instance,
         *               and it can be used for send command to the remote device instance.
         */
        void onConnected(Device device);

        /**
         * A receiver interface which is called when the connection fails or not established.
         *
         * @param errorCode - The code represent the error
         */
        void onFailed(ResponseListener.ErrorCode errorCode, String errorMsg);
    }

    /**
     * The listener interface for receiving the end to end disconnection status of a Remote GearDevice.
     */
    public interface DisconnectDeviceListener {
        /**
         * A receiver interface which is called when the connection removed when the connection is successful.
         */
        void onDisconnected();

        /**
         * A receiver interface which is called when the disconnection fails.
         *
         * @param errorCode - The code represent the error
         */
        void onFailed(ResponseListener.ErrorCode errorCode, String message);
    }
}
