/*
 * Finds nearby Bluetooth devices whose names mark them as supported, and lists already bonded ones
 * that pass the same name check. startDiscovery registers a broadcast receiver for discovery
 * start, device found and discovery finished, then starts adapter discovery. The receiver builds a
 * de-duplicated list and reports it to the listener after each new entry. When discovery finishes,
 * it clears the list, tells the listener and unregisters itself. stopDiscovery either cancels
 * discovery, so that the finish broadcast does the teardown, or unregisters directly.
 */
package com.samsung.android.sdk.gear360.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.samsung.android.sdk.gear360.util.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * This class handles the discovery of Gear 360 devices for an Android device.
 * It manages start, stop of a discovery and provides a discovered device list.
 */
public final class Discovery {
    /**
     * With a null context no receiver is registered, so discovery produces no callbacks.
     */
    private final Context mContext;
    private static final String TAG = "Discovery";

    private DiscoveryListener mDiscoveryListener;
    /**
     * Null outside a discovery run. The same instance is passed to the listener on every change,
     * so it grows across callbacks.
     */
    private ArrayList<DeviceInfo> mAvailableDeviceInfoList;

    private Discovery(Context context) {
        mContext = context;
    }

    /**
     * Get the paired Gear 360 list of current Android device.
     * Get the bonded devices of the current Bluetooth device and verify are valid Gear 360 Devices.
     *
     * @return the paired Gear 360 Device list.
     */
    public List<DeviceInfo> getPairedDeviceInfoList() {
        Debug.log(TAG, "getPairedDeviceInfoList()");
        // Empty rather than null when there is no adapter or no bonded devices.
        List<DeviceInfo> pairedDeviceInfoList = new ArrayList<>();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDeviceSet = bluetoothAdapter.getBondedDevices();
            if (pairedDeviceSet != null) {
                for (BluetoothDevice device : pairedDeviceSet) {
                    if (isSupportedDevice(device.getName())) {
                        pairedDeviceInfoList.add(new DeviceInfo(device.getName(), device.getAddress()));
                    }
                }
            }
        }
        return pairedDeviceInfoList;
    }

    /**
     * Start the discovery for peer devices. Devices will be filtered for Gear 360 devices only.
     * The adapter discovery is started only if it is not already discovering.
     * The results can be delivered by the listener.
     *
     * @param listener listener for discovered devices
     */
    public void startDiscovery(DiscoveryListener listener) {
        Debug.log(TAG, "startDiscovery()");
        mDiscoveryListener = listener;

        // Registered before discovery starts so the ACTION_DISCOVERY_STARTED broadcast is not
        // missed.
        registerBluetoothDeviceDiscoveryReceiver();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            unregisterBluetoothDeviceDiscoveryReceiver();
        } else if (!bluetoothAdapter.isDiscovering()) {
            // If the adapter refuses to start, the receiver is removed and the listener gets no
            // callbacks.
            if (!bluetoothAdapter.startDiscovery()) {
                unregisterBluetoothDeviceDiscoveryReceiver();
            }
        } else if (mAvailableDeviceInfoList == null) {
            mAvailableDeviceInfoList = new ArrayList<>();
        }
    }

    /**
     * Stops the discovery.
     */
    public void stopDiscovery() {
        // While discovery is running, the receiver is unregistered when ACTION_DISCOVERY_FINISHED
        // arrives.
        Debug.log(TAG, "stopDiscovery()");

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            // Cancelling produces ACTION_DISCOVERY_FINISHED, which notifies the listener before
            // unregistering.
            bluetoothAdapter.cancelDiscovery();
        } else {
            unregisterBluetoothDeviceDiscoveryReceiver();
        }
    }

    public interface DiscoveryListener {
        void onDiscoveryStarted();

        void onDiscoveryStopped();

        void onAvailableDeviceChanged(List<DeviceInfo> availableDeviceInfoList);
    }

    /**
     * At most one receiver is held; null when none is registered.
     */
    private BroadcastReceiver mBluetoothDeviceDiscoveryReceiver;

    private void registerBluetoothDeviceDiscoveryReceiver() {
        // Dropping any previous receiver first means repeated startDiscovery calls never leave two
        // receivers delivering duplicate events.
        unregisterBluetoothDeviceDiscoveryReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        mBluetoothDeviceDiscoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Debug.log(TAG, "mBluetoothDeviceDiscoveryReceiver.onReceive(). action = " + intent.getAction());
                switch (intent.getAction()) {
                    case BluetoothAdapter.ACTION_DISCOVERY_STARTED: {
                        mAvailableDeviceInfoList = new ArrayList<>();
                        if (mDiscoveryListener != null) {
                            mDiscoveryListener.onDiscoveryStarted();
                        }
                        break;
                    }

                    case BluetoothDevice.ACTION_FOUND: {
                        BluetoothDevice foundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (foundDevice == null) {
                            return;
                        }

                        Debug.log(TAG, "foundDevice name = " + foundDevice.getName() + ", address = " + foundDevice.getAddress());

                        if (!isSupportedDevice(foundDevice.getName())) {
                            return;
                        }

                        DeviceInfo deviceInfo = new DeviceInfo(foundDevice.getName(), foundDevice.getAddress());
                        // The listener is told only when a new entry was added; repeated found
                        // broadcasts for the same device stay silent.
                        if (addAvailableDeviceInfo(deviceInfo)) {
                            if (mDiscoveryListener != null) {
                                mDiscoveryListener.onAvailableDeviceChanged(mAvailableDeviceInfoList);
                            }
                        }
                        break;
                    }

                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED: {
                        // Nulling the list makes addAvailableDeviceInfo reject late found
                        // broadcasts.
                        mAvailableDeviceInfoList = null;

                        if (mDiscoveryListener != null) {
                            mDiscoveryListener.onDiscoveryStopped();
                        }

                        unregisterBluetoothDeviceDiscoveryReceiver();
                        break;
                    }
                }
            }
        };

        if (mContext != null) {
            mContext.registerReceiver(mBluetoothDeviceDiscoveryReceiver, filter);
        }
    }

    private void unregisterBluetoothDeviceDiscoveryReceiver() {
        if (mContext != null && mBluetoothDeviceDiscoveryReceiver != null) {
            mContext.unregisterReceiver(mBluetoothDeviceDiscoveryReceiver);
            mBluetoothDeviceDiscoveryReceiver = null;
        }
    }

    /**
     * Returns false when no run is active or the entry is a duplicate. Both name and address must
     * match: the same address under a new name counts as a new entry.
     */
    private boolean addAvailableDeviceInfo(DeviceInfo deviceInfo) {
        if (mAvailableDeviceInfoList == null || deviceInfo == null) {
            return false;
        }

        for (DeviceInfo item : mAvailableDeviceInfoList) {
            if (item != null && item.getName().equals(deviceInfo.getName()) && item.getAddress().equals(deviceInfo.getAddress())) {
                return false;
            }
        }

        mAvailableDeviceInfoList.add(deviceInfo);
        return true;
    }

    private boolean isSupportedDevice(String deviceName) {
        // A substring match on the name against two SupportDevice values; a null name, as an
        // unnamed device reports, is never supported.
        return deviceName != null &&
                (deviceName.contains(SupportDevice.GEAR_360.getValue()) ||
                        deviceName.contains(SupportDevice.GLOBE.getValue()));
    }
}
