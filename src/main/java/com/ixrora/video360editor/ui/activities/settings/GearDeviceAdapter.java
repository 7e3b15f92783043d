/*
 * Feeds a RecyclerView with camera DeviceInfo entries and tracks one selected row, which shows a
 * progress view while a connection is attempted. setDevices rebuilds the list from the camera
 * manager's known devices followed by the discovered ones. A tap on a row stores its position in
 * selectedPosition and reports the device to the Delegate, unless setConnecting(true) has locked
 * selection. Binding shows the progress view only on the row at selectedPosition, so
 * clearSelection, setSelectedDevice and release work by resetting or moving that index.
 */
package com.ixrora.video360editor.ui.activities.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrora.video360editor.ApplicationV360;
import com.ixrora.video360editor.R;
import com.samsung.android.sdk.gear360.device.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter class used for the Gear 360 camera list.
 */

class GearDeviceAdapter extends RecyclerView.Adapter<GearDeviceAdapter.DeviceViewHolder> {
    /**
     * Receives the device of a tapped row; GearDeviceDialogFragment implements it and starts a
     * connection from it.
     */
    public interface Delegate {
        void onDeviceSelected(DeviceInfo info);
    }

    class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;
        TextView addressView;
        View progressView;

        private DeviceViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.device_name);
            addressView = itemView.findViewById(R.id.device_address);
            progressView = itemView.findViewById(R.id.connection_progress);

            itemView.setOnClickListener(this);
        }

        /**
         * Compares this row's position with the adapter's selectedPosition; it is called from
         * binding and right after a tap.
         */
        void updateProgress(int position) {
            progressView.setVisibility((selectedPosition == position) ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View view) {
            // Taps are ignored while a connection is under way, so the selection cannot move off
            // the device being connected.
            if (!connecting) {
                // position of this holder in the list
                int newIndex = e();
                int oldIndex = selectedPosition;

                selectedPosition = newIndex;

                // -1 means there was no earlier selection.
                if (oldIndex > -1) {
                    // refresh the previously selected row
                    GearDeviceAdapter.this.c(oldIndex);
                }

                // The bound check skips positions past the current list; with no delegate the
                // index is still stored but nothing is reported.
                if (newIndex < devices.size() && delegate != null) {
                    delegate.onDeviceSelected(devices.get(newIndex));
                    // The tapped row is updated at once instead of waiting for a rebind, so its
                    // progress view appears immediately.
                    updateProgress(newIndex);
                }
            }
        }
    }

    private LayoutInflater inflater;
    private List<DeviceInfo> devices;
    private Delegate delegate = null;
    private boolean connecting = false;
    /**
     * Index into devices of the row showing progress, or -1 for none.
     */
    private int selectedPosition = -1;

    GearDeviceAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        devices = new ArrayList<>();
    }

    @Override
    public GearDeviceAdapter.DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_device_list, parent, false);
        return new GearDeviceAdapter.DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GearDeviceAdapter.DeviceViewHolder holder, int position) {
        DeviceInfo item = devices.get(position);
        holder.nameView.setText(item.getName());
        holder.addressView.setText(item.getAddress());
        holder.updateProgress(position);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The selection is cleared first because an old index would point at a different device after
     * the rebuild. Example: known devices [A] and discovered [B, C] give rows A, B, C.
     */
    void setDevices(List<DeviceInfo> list) {
        clearSelection();
        devices.clear();
        if (ApplicationV360.cameraManager.hasKnownDevices()) {
            devices.addAll(ApplicationV360.cameraManager.getKnownDevices());
        }
        devices.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * The selection ends at the device's index if the list contains it (matched by equals),
     * otherwise at -1.
     */
    void setSelectedDevice(DeviceInfo device) {
        int oldIndex = selectedPosition;
        selectedPosition = -1;
        // refresh the previously selected row
        c(oldIndex);

        if (devices.contains(device)) {
            selectedPosition = devices.indexOf(device);
            c(selectedPosition);
        }
    }

    void clearSelection() {
        if (selectedPosition > -1) {
            int oldIndex = selectedPosition;
            selectedPosition = -1;
            c(oldIndex);
        }
    }

    /**
     * Drops the delegate and inflater so the adapter holds no references once the dialog is gone;
     * no rows may be created after this.
     */
    void release() {
        delegate = null;
        inflater = null;
        clearSelection();
    }

    /**
     * The dialog sets this when it starts connecting and clears it on failure or disconnect.
     */
    void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }
}
