/*
 * Shows a non-cancelable dialog that finds Gear 360 cameras through the SDK Discovery, lists them
 * with GearDeviceAdapter and starts a connection through ApplicationV360.cameraManager when a row
 * is tapped. Discovery callbacks update the list, the pull-to-refresh spinner and the title. A tap
 * locks the adapter and the cancel button until onConnected dismisses the dialog, or until
 * onFailed or onDisconnected unlocks it. The hosting activity must implement Delegate and forwards
 * the connection callbacks here; on detach the dialog stops discovery, releases the adapter and
 * notifies the activity.
 */
package com.ixrora.video360editor.ui.activities.settings;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.ixrora.video360editor.ApplicationV360;
import com.ixrora.video360editor.R;
import com.ixrora.video360editor.utils.UtilsAndroid;
import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.device.ConnectionManager;
import com.samsung.android.sdk.gear360.device.Device;
import com.samsung.android.sdk.gear360.device.DeviceInfo;
import com.samsung.android.sdk.gear360.device.Discovery;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for searching and connecting to Gear 360 cameras
 *
 */
public class GearDeviceDialogFragment extends DialogFragment
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, GearDeviceAdapter.Delegate,
                   ConnectionManager.ConnectDeviceListener, ConnectionManager.DisconnectDeviceListener,
                   Discovery.DiscoveryListener {
    /**
     * Checked by getMissingPermissions before the dialog is opened.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE
    };

    private SwipeRefreshLayout refreshLayout;
    private View noDevicesMessage;
    private View cancelButton;
    private View refreshWrapper;
    private TextView titleView;
    private GearDeviceAdapter adapter;
    private Delegate delegate;
    /**
     * Display density read in onCreate, used to turn dp sizes into pixels; for example, 40 dp at
     * density 2.0 is 80 px for the spinner's end position.
     */
    private float density;

    public static GearDeviceDialogFragment newInstance() {
        return new GearDeviceDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        density = getResources().getDisplayMetrics().density;
    }

    @Override
    @SuppressWarnings("deprecation")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_gear_device_list, container, false);

        refreshLayout = view.findViewById(R.id.gear_refresh_layout);
        refreshLayout.setProgressViewEndTarget(true, (int)(40 * density));
        refreshWrapper = view.findViewById(R.id.refresh_wrapper);
        noDevicesMessage = view.findViewById(R.id.no_devices_message);
        titleView = view.findViewById(R.id.dialog_title);
        cancelButton = view.findViewById(R.id.dialog_cancel);
        cancelButton.setOnClickListener(this);
        // The adapter is created only when absent, so a recreated view of the same fragment keeps
        // its list and selection.
        if (adapter == null) {
            adapter = new GearDeviceAdapter(getActivity());
            adapter.setDelegate(this);
        }
        RecyclerView deviceList = view.findViewById(R.id.gear_device_list);
        deviceList.setLayoutManager(new LinearLayoutManager(getActivity()));
        deviceList.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(this);

        setCancelable(false);
        // The view starts in the discovering state and is then reset with an empty list and a
        // stopped discovery, so the title and no-devices message match an empty result until real
        // callbacks arrive.
        showDiscovering(true);
        onAvailableDeviceChanged(new ArrayList<DeviceInfo>());
        onDiscoveryStopped();

        // If the camera manager is already connecting, the list is swapped for its connecting
        // devices and the dialog is locked.
        syncConnectedDevice();

        // A scan starts only when no connection or reconnection is in progress.
        if (!ApplicationV360.cameraManager.isReconnecting() && !ApplicationV360.cameraManager.isConnecting()) {
            ApplicationV360.cameraManager.getGearSdk().getDiscovery().startDiscovery(this);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_cancel) {
            dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Any host that is not a Delegate fails at attach time with a RuntimeException.
        if (context instanceof Delegate) {
            delegate = (Delegate)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement GearDeviceDialogFragment.Delegate");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Window window = getDialog().getWindow();
        if (window != null) {
            window.getAttributes().windowAnimations = R.style.DialogAnimation;
        }
    }

    @Override
    public void onDetach() {
        // stop a discovery that is still running
        if (refreshLayout.b()) {
            ApplicationV360.cameraManager.getGearSdk().getDiscovery().stopDiscovery();
        }

        // Both the camera manager and the host activity learn the dialog is gone; the activity
        // then re-enables its connect button and drops its reference to this dialog.
        ApplicationV360.cameraManager.onDeviceDialogClosed();
        adapter.release();
        delegate.onDialogDetached();
        super.onDetach();
    }

    @Override
    public void onAvailableDeviceChanged(List<DeviceInfo> availableDeviceList) {
        adapter.setDevices(availableDeviceList);
    }

    @Override
    public void onDiscoveryStarted() {
        titleView.setText(R.string.discovering_devices);
        showDiscovering(true);
    }

    @Override
    public void onDiscoveryStopped() {
        // Discovery can stop after the fragment has left its activity; isAdded guards the view and
        // resource access below.
        if (!isAdded()) {
            return;
        }

        showDiscovering(false);
        // The item count includes known devices as well as discovered ones, so the empty message
        // appears only when both are empty.
        if (adapter.getItemCount() < 1) {
            noDevicesMessage.setVisibility(View.VISIBLE);
        }
        // The title changes only while it still reads the discovering text, so a connecting title
        // set by showConnecting is kept.
        if (titleView.getText().equals(getResources().getString(R.string.discovering_devices))) {
            titleView.setText((adapter.getItemCount() < 1) ? R.string.no_device_title : R.string.select_device);
        }
    }

    @Override
    public void onConnected(Device device) {
        cancelButton.setClickable(true);
        dismiss();
    }

    @Override
    public void onDisconnected() {
        // The UI work is posted through UtilsAndroid.runOnUiThread; the adapter null check covers
        // a dialog whose view was never created.
        UtilsAndroid.runOnUiThread(getActivity(), new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.clearSelection();
                }
                UtilsAndroid.showToast(getResources().getString(R.string.camera_connection_lost), true);
                resetConnecting();
                // After unlocking, the dialog locks again if the camera manager has already begun
                // another connection.
                syncConnectedDevice();
            }
        });
    }

    @Override
    public void onFailed(ResponseListener.ErrorCode errorCode,
                         String errorMsg) {
        UtilsAndroid.runOnUiThread(getActivity(), new Runnable() {
            @Override
            public void run() {
                UtilsAndroid.showToast(getResources().getString(R.string.camera_connection_failed), true);
                resetConnecting();
                syncConnectedDevice();
            }
        });
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh restarts discovery with this fragment as the listener, so the callbacks
        // above run again.
        ApplicationV360.cameraManager.getGearSdk().getDiscovery().startDiscovery(this);
    }

    @Override
    public void onDeviceSelected(DeviceInfo device) {
        // The dialog locks itself before asking for the connection, which blocks further taps and
        // cancel until onConnected, onFailed or onDisconnected.
        showConnecting();
        ApplicationV360.cameraManager.connect(device);
    }

    private void showConnecting() {
        adapter.setConnecting(true);
        cancelButton.setClickable(false);
        titleView.setText(R.string.connecting);
    }

    /**
     * Undoes showConnecting and also clears the selected row so its progress view hides.
     */
    private void resetConnecting() {
        adapter.setConnecting(false);
        adapter.clearSelection();
        cancelButton.setClickable(true);
        titleView.setText(R.string.select_device);
    }

    /**
     * The no-devices message is hidden on every state change, and the list gets 60 dp of top
     * padding while the spinner shows; at density 3.0 that is 180 px.
     */
    private void showDiscovering(boolean show) {
        noDevicesMessage.setVisibility(View.GONE);
        refreshLayout.setRefreshing(show);
        refreshWrapper.setPadding(0, show ? (int)(60 * density) : 0, 0, 0);
    }

    /**
     * Returns the permissions not yet granted, in REQUIRED_PERMISSIONS order; an empty array means
     * all four are granted.
     */
    public static String[] getMissingPermissions(Activity context) {
        List<String> missingList = new ArrayList<>();
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missingList.add(permission);
            }
        }
        return missingList.toArray(new String[missingList.size()]);
    }

    /**
     * Acts only while a connection is in progress; otherwise the list and controls are left as
     * they are.
     */
    private void syncConnectedDevice() {
        if (ApplicationV360.cameraManager.isConnecting()) {
            adapter.setDevices(ApplicationV360.cameraManager.getConnectingDeviceList());
            showConnecting();
        }
    }

    /**
     * Implemented by the host activity, which learns through onDialogDetached that the dialog has
     * closed.
     */
    public interface Delegate {
        void onDialogDetached();
    }
}
