/*
 * Runs the settings screen: storage location choice, an encoder switch, contact links, and a Gear
 * 360 connect or disconnect button with a status line. Connecting first checks the permissions
 * listed by GearDeviceDialogFragment and then opens that dialog. The activity implements the SDK
 * connect, disconnect and status listeners; each callback refreshes the status text, re-enables
 * the button and passes the event to the dialog if it is open. A Timer-driven dot animation marks
 * passing states such as disconnecting or reconnecting until setStatus or onDestroy cancels it.
 */
package com.ixrora.video360editor.ui.activities.settings;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.ixrora.video360editor.ApplicationV360;
import com.ixrora.video360editor.R;
import com.ixrora.video360editor.config.ConfigPersistentSettings;
import com.ixrora.video360editor.ui.PopupManager;
import com.ixrora.video360editor.ui.activities.main.MainActivity;
import com.ixrora.video360editor.utils.UtilsAnalytics;
import com.ixrora.video360editor.utils.UtilsAndroid;
import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.device.ConnectionManager;
import com.samsung.android.sdk.gear360.device.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Settings activity used to configure the storage location,
 * connect to the camera, and give general info and feedback
 * methods.
 *
 */
public class SettingsActivity extends AppCompatActivity
        implements View.OnClickListener, AdapterView.OnItemSelectedListener,
                   PopupManager.Handler, GearDeviceDialogFragment.Delegate,
        ConnectionManager.ConnectDeviceListener, ConnectionManager.DisconnectDeviceListener,
        Device.ConnectionStatusListener
{
    private TextView statusView;
    private View connectButton;
    private String internalLabel;
    private String externalLabel;
    Spinner storageSpinner;
    /**
     * Set while the device dialog is open and cleared in onDialogDetached; callbacks reach the
     * dialog only while it is non-null.
     */
    private GearDeviceDialogFragment deviceDialog = null;
    /**
     * Timer driving the dot animation, or null; starting a new animation cancels the old one, so
     * only one runs at a time.
     */
    private Timer statusTimer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Toolbar title and home button
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.a(getResources().getString(R.string.settings));
            actionBar.b(true);
            actionBar.a(true);
        }

        internalLabel = getResources().getString(R.string.storage_internal);
        externalLabel = getResources().getString(R.string.storage_external);
        statusView = (TextView)findViewById(R.id.gear360_status);
        // A camera that is already connected shows the connected status at once; otherwise the
        // layout's own text stays.
        if (ApplicationV360.cameraManager.getConnectedDevice() != null) {
            updateConnectionStatus(true);
        }
        connectButton = findViewById(R.id.connect_gear360);
        storageSpinner = (Spinner)findViewById(R.id.storage_spinner);

        // Storage spinner config
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.storage_options, R.layout.dark_spinner_item);
        adapter.setDropDownViewResource(R.layout.dark_spinner_dropdown_item);
        storageSpinner.setAdapter(adapter);
        storageSpinner.setOnItemSelectedListener(this);
        // Each label's spinner index comes from the order of the resource array. If its first
        // entry is the external label, internal is 1 and external 0; otherwise internal is 0 and
        // external 1. Example: options [external, internal] give internal 1, external 0.
        int internal = (getResources().getStringArray(R.array.storage_options)[0].equals(externalLabel)) ? 1 : 0;
        int external = (internal == 0) ? 1 : 0;
        storageSpinner.setSelection((ConfigPersistentSettings.isExternalStorageSelected()) ? external : internal);

        // Below Lollipop the storage row is hidden, though the spinner above is still set from the
        // stored setting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.storage_line_item).setVisibility(View.GONE);
        }

        ((TextView)findViewById(R.id.settings_version_name)).setText("2.0.11");

        Switch encoderSetting = (Switch) findViewById(R.id.encoder_setting);
        // A negative stored value hides the switch, 1 shows it checked, and any other value shows
        // it unchecked; toggling stores 1 or 0.
        int encoderPlatform = ConfigPersistentSettings.getEncoderPlatform();
        if (encoderPlatform < 0) {
            findViewById(R.id.encoder_layout).setVisibility(View.GONE);
        } else if (encoderPlatform == 1) {
            encoderSetting.setChecked(true);
        }
        encoderSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ConfigPersistentSettings.setEncoderPlatform(isChecked ? 1 : 0);
            }
        });


        findViewById(R.id.contact_facebook).setOnClickListener(this);
        findViewById(R.id.contact_twitter).setOnClickListener(this);
        findViewById(R.id.contact_web).setOnClickListener(this);
        findViewById(R.id.contact_youtube).setOnClickListener(this);
        findViewById(R.id.contact_email).setOnClickListener(this);
        connectButton.setOnClickListener(this);

        // Hide the camera config if the camera SDK is unavailable
        if (ApplicationV360.cameraManager.getGearSdk() == null) {
            findViewById(R.id.connect_gear360).setVisibility(View.GONE);
        } else if (ApplicationV360.cameraManager.isReconnecting()) {
            startStatusAnimation(R.string.reconnecting);
        }
    }

    /**
     * Sends an email to the contact address.
     */
    private void sendEmail() {
        UtilsAndroid.composeEmail(this, getResources().getString(R.string.contact_email), null, null);
    }

    /**
     * Open an URL from the list of available web & social addresses.
     * @param urlRes    the resource to convert to string and open
     */
    private void openUrl(int urlRes) {
        UtilsAndroid.openLink(this, urlRes);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The choice is matched by its label text, not its position, and a label matching neither
        // leaves the setting as it was. The analytics event is logged on every call.
        String selected = parent.getItemAtPosition(position).toString();

        if (selected.equals(internalLabel)) {
            ConfigPersistentSettings.setExternalStorageSelected(false);
        } else if (selected.equals(externalLabel)) {
            ConfigPersistentSettings.setExternalStorageSelected(true);
        }

        UtilsAnalytics.logChangedSaveLocation();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

    /**
     * The button is disabled first. Each branch re-enables it itself or leaves that to
     * refreshConnectionStatus or onDialogDetached.
     */
    private void onConnectClicked() {
        connectButton.setClickable(false);
        if (ApplicationV360.cameraManager.getConnectedDevice() != null) {
            // With a camera connected, the button disconnects it; the dots run until the
            // disconnect callback calls setStatus through refreshConnectionStatus.
            startStatusAnimation(R.string.disconnecting);
            ApplicationV360.cameraManager.disconnect(ApplicationV360.cameraManager.getConnectedDevice());
        } else {
            String[] missing = GearDeviceDialogFragment.getMissingPermissions(this);
            if (missing.length > 0) {
                // Collects the missing permissions for which shouldShowRequestPermissionRationale
                // returns false.
                List<String> ungrantable = new ArrayList<>();
                for (String permission : missing) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(SettingsActivity.this, permission)) {
                        ungrantable.add(permission);
                    }
                }

                // An empty list shows the DialogUngrantable popup, whose positive button opens the
                // system page for this app. Otherwise those permissions are requested with code
                // 1000 and the answer arrives in onRequestPermissionsResult.
                if (ungrantable.size() < 1) {
                    // A popup notifies the user that the permissions cannot be granted.
                    PopupManager.showPopup(this, "DialogUngrantable", true,
                            R.drawable.ic_popup_oops,
                            R.string.camera_permissions_ungrantable_title,
                            R.string.camera_permissions_ungrantable_desc,
                            R.string.settings);
                    connectButton.setClickable(true);
                } else {
                    ActivityCompat.requestPermissions(this, ungrantable.toArray(new String[ungrantable.size()]), 1000);
                    connectButton.setClickable(true);
                }
            } else {
                // With nothing missing the dialog opens, and the button stays disabled until the
                // dialog detaches.
                deviceDialog = GearDeviceDialogFragment.newInstance();
                deviceDialog.show(getFragmentManager(), "DeviceListDialog");
            }
        }
    }

    /**
     * Connected shows the connected text in the green colour resource; otherwise the disconnected
     * text is shown in orange.
     */
    private void updateConnectionStatus(boolean connected) {
        setStatus((connected) ? R.string.connect_status_connected : R.string.connect_status_disconnected,
                  (connected) ? R.color.theme_sharalike_green : R.color.v360_orange);
    }

    /**
     * Setting a fixed status also stops any running dot animation, so the timer no longer replaces
     * this text.
     */
    private void setStatus(int resId, int colorRes) {
        statusView.setText(resId);
        // text colour from the colour resource
        statusView.setTextColor(ResourcesCompat.b(getResources(), colorRes, null));
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
    }

    /**
     * frame cycles 1, 2, 3, 1 and so on, because (frame % 3) + 1 maps 0 to 1 and 3 back to 1. The
     * text is padded to three characters with dots and then spaces, so frame 2 appends two dots
     * and one space and the width never changes. Ticks run every 300 ms on the Timer's thread, and
     * the text is set on the UI thread.
     */
    private void startStatusAnimation(final int resId) {
        if (statusTimer != null) {
            statusTimer.cancel();
        }

        statusView.setTextColor(ResourcesCompat.b(getResources(), R.color.white_trans_60, null));
        statusTimer = new Timer();
        statusTimer.scheduleAtFixedRate(new TimerTask() {
            int frame = 0;

            @Override
            public void run() {
                frame = (frame % 3) + 1;
                StringBuilder sb = new StringBuilder(getResources().getString(resId));

                for (int i = 0; i < 3; ++i) {
                    if (i < frame) {
                        sb.append(".");
                    } else {
                        sb.append(" ");
                    }
                }

                final String text = sb.toString();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A tick that is already queued skips the update once the activity is
                        // finishing.
                        if (!isFinishing()) {
                            statusView.setText(text);
                        }
                    }
                });
            };
        }, 0, 300);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Request code 1000 matches the request made in onConnectClicked. Any denied result ends
        // with a toast; only when all are granted does the connect flow run again and check the
        // permissions anew.
        if (requestCode == 1000) {
            for (int grant : grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    UtilsAndroid.showToast(getResources().getString(R.string.missing_required_connect_permissions), true);
                    return;
                }
            }
            onConnectClicked();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contact_facebook:
                UtilsAndroid.openFacebook(this);
                break;
            case R.id.contact_twitter:
                openUrl(R.string.twitter_url);
                break;
            case R.id.contact_web:
                openUrl(R.string.web_url);
                break;
            case R.id.contact_youtube:
                openUrl(R.string.youtube_url);
                break;
            case R.id.contact_email:
                sendEmail();
                break;
            case R.id.connect_gear360:
                onConnectClicked();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        // Every item is reported as handled, whether or not it is the home button.
        return true;
    }

    @Override
    public void onBackPressed() {
        // When the screen was not started for a result, MainActivity is started before this
        // activity finishes.
        if (getCallingActivity() == null) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling here stops the Timer thread, which would otherwise keep ticking after the
        // activity is destroyed.
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
    }

    /**
     * Reads the live connection state from the camera manager rather than from a callback
     * argument, and posts to the UI thread so any caller thread can use it.
     */
    private void refreshConnectionStatus() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateConnectionStatus((ApplicationV360.cameraManager.getConnectedDevice() != null));
                connectButton.setClickable(true);
            }
        });
    }

    /**
     * Forwards the connection callbacks to open dialogs
     */

    @Override
    public void onDisconnected() {
        // Status and button are refreshed first; the open dialog then clears its selection, shows
        // a toast and unlocks.
        refreshConnectionStatus();
        if (deviceDialog != null) {
            deviceDialog.onDisconnected();
        }
    }

    @Override
    public void onConnected(Device device) {
        refreshConnectionStatus();
        if (deviceDialog != null) {
            // The dialog receives the camera manager's connected device, not the callback's
            // argument.
            deviceDialog.onConnected(ApplicationV360.cameraManager.getConnectedDevice());
        }
    }

    @Override
    public void onFailed(ResponseListener.ErrorCode errorCode, String errorMsg) {
        refreshConnectionStatus();
        if (deviceDialog != null) {
            deviceDialog.onFailed(errorCode, errorMsg);
        }
    }

    @Override
    public void onDialogDetached() {
        // While a connection or reconnection is still running after the dialog closes, the status
        // is left for that callback to set; the button is re-enabled in either case.
        if (!ApplicationV360.cameraManager.isReconnecting() && !ApplicationV360.cameraManager.isConnecting()) {
            refreshConnectionStatus();
        }
        connectButton.setClickable(true);
        deviceDialog = null;
    }

    @Override
    public void onClosed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped once the activity is finishing; otherwise the status is refreshed and a
                // connection-lost toast is shown.
                if (!isFinishing()) {
                    refreshConnectionStatus();
                    UtilsAndroid.showToastResource(R.string.camera_connection_lost, true);
                }
            }
        });
    }

    /*
     * PopupManager.Handler interface
     */

    @Override
    public void onPopupPositive(String tag, DialogFragment dialog) {
        // Only the DialogUngrantable popup acts on the positive button: it opens the app details
        // settings page for a package URI built from getPackageName().
        if (tag.equals("DialogUngrantable")) {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent, 0);
            dialog.dismiss();
        }
    }

    @Override
    public void onPopupNegative(String tag, DialogFragment dialog) {
        // Negative and dismiss close the popup whatever its tag.
        dialog.dismiss();
    }

    @Override
    public void onPopupDismissed(String tag, DialogFragment dialog) {
        dialog.dismiss();
    }
}
