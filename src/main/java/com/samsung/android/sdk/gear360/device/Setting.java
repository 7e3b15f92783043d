/*
 * Exposes the camera's beep volume, LED indicator and auto power off time as asynchronous calls,
 * and relays camera-pushed changes of beep volume and power off time to registered listeners. Each
 * setter first moves the shared state manager into SETTING, then fetches the supported values from
 * the provider, checks the requested value against them, sends a change command through the
 * connection manager, and moves back to IDLE in each callback branch before answering the caller.
 * Getters send a setting-information query and convert one field of the reply, without touching
 * the state manager. Event listeners live in synchronized lists, and one device event handler per
 * setting is created and registered lazily on the first add and unregistered once its list becomes
 * empty.
 */
package com.samsung.android.sdk.gear360.device;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.ResponseListener.ErrorCode;
import com.samsung.android.sdk.gear360.core.command.CommandFactory;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.connection.ConnectionManager;
import com.samsung.android.sdk.gear360.core.connection.event.DeviceEventListener;
import com.samsung.android.sdk.gear360.core.data.SettingInformation;
import com.samsung.android.sdk.gear360.core.data.SupportedSetting;
import com.samsung.android.sdk.gear360.core.state.StateManager;
import com.samsung.android.sdk.gear360.device.data.AutoPowerOffTime;
import com.samsung.android.sdk.gear360.device.data.BeepVolume;
import com.samsung.android.sdk.gear360.util.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.samsung.android.sdk.gear360.core.command.CommandId.AUTO_POWER_OFF_CHANGE_REQUEST_PHONE_CAMERA;
import static com.samsung.android.sdk.gear360.core.command.CommandId.AUTO_POWER_OFF_UPDATE_CAMERA_PHONE;
import static com.samsung.android.sdk.gear360.core.command.CommandId.BEEP_STATUS_CHANGE_REQUEST_PHONE_CAMERA;
import static com.samsung.android.sdk.gear360.core.command.CommandId.BEEP_STATUS_CHANGE_UPDATE_CAMERA_PHONE;
import static com.samsung.android.sdk.gear360.core.command.CommandId.GET_SETTING_INFORMATION_PHONE_CAMERA;
import static com.samsung.android.sdk.gear360.core.command.CommandId.LED_STATUS_CHANGE_REQUEST_PHONE_CAMERA;
import static com.samsung.android.sdk.gear360.core.state.SettingsState.IDLE;
import static com.samsung.android.sdk.gear360.core.state.SettingsState.SETTING;

public class Setting {
    /**
     * These two strings are used twice for the LED: they are looked up in the supported list to
     * validate the request, and the chosen one is sent as the command argument.
     */
    private static final String ON = "On";
    private static final String OFF = "Off";

    /**
     * Built from the runtime class, so a subclass instance logs under its own simple name rather
     * than under Setting.
     */
    final String TAG = this.getClass().getSimpleName();

    /**
     * Builds every outgoing command together with the CommandListener that receives its reply or
     * error.
     */
    final CommandFactory mCommandFactory;
    /**
     * Shared with other callers; the setters rely on its changeState throwing
     * IllegalStateException to refuse a new setting request when the move to SETTING is not
     * allowed.
     */
    final StateManager mStateManager;
    /**
     * Used to send commands and to register device event handlers; the register and unregister
     * helpers tolerate it being null, but the setters and getters call it directly.
     */
    final ConnectionManager mConnectionManager;
    /**
     * Answers with the raw supported strings for one SupportedSetting key, which the
     * supported-list methods convert to typed values.
     */
    private final SupportedListProvider mSupportedListProvider;
    /**
     * refreshAutoPowerOffTime forwards to this object and does nothing else.
     */
    private PowerOffTimeCheck mPowerOffTimeCheck;

    /**
     * Null means no handler is registered with the connection manager; non-null means one is, so
     * the register helper uses it as its guard against double registration.
     */
    private DeviceEventListener mBeepVolumeEventHandler;
    private DeviceEventListener mAutoPowerOffEventHandler;
    /**
     * Synchronized because adds and removes may come from different threads than event delivery;
     * dispatch still iterates over a copy, because iterating a synchronized list is not itself
     * atomic.
     */
    private List<BeepVolumeEventListener> mBeepVolumeEventListenerList;
    private List<AutoPowerOffTimeEventListener> mAutoPowerOffTimeEventListenerList;

    /**
     * The listener lists are created here and never replaced, so the add and remove methods can
     * rely on them being non-null.
     */
    protected Setting(ConnectionManager connectionManager, CommandFactory commandFactory,
                      SupportedListProvider supportedListProvider, StateManager stateManager,
                      PowerOffTimeCheck checker) {
        this.mConnectionManager = connectionManager;
        this.mCommandFactory = commandFactory;
        this.mSupportedListProvider = supportedListProvider;
        this.mStateManager = stateManager;
        this.mPowerOffTimeCheck = checker;

        this.mAutoPowerOffTimeEventListenerList = Collections.synchronizedList(new ArrayList<AutoPowerOffTimeEventListener>());
        this.mBeepVolumeEventListenerList = Collections.synchronizedList(new ArrayList<BeepVolumeEventListener>());
    }

    /**
     * A listener already present is not added again, so each listener gets one callback per event.
     * The register call runs every time but only has an effect when no handler exists yet.
     */
    public void addAutoPowerOffTimeEventListener(AutoPowerOffTimeEventListener eventListener) {
        if (!mAutoPowerOffTimeEventListenerList.contains(eventListener)) {
            mAutoPowerOffTimeEventListenerList.add(eventListener);
        }

        registerAutoPowerOffEventListener();
    }

    /**
     * The device handler is dropped only once the last listener is gone, so removing one of
     * several listeners keeps events flowing to the rest.
     */
    public void removeAutoPowerOffTimeEventListener(AutoPowerOffTimeEventListener eventListener) {
        if (mAutoPowerOffTimeEventListenerList.contains(eventListener)) {
            mAutoPowerOffTimeEventListenerList.remove(eventListener);
        }

        if (mAutoPowerOffTimeEventListenerList.isEmpty()) {
            unregisterAutoPowerOffEventListener();
        }
    }

    /**
     * Same pattern as the power off listener: duplicates are ignored and the shared handler is
     * registered on demand.
     */
    public void addBeepVolumeEventListener(BeepVolumeEventListener eventListener) {
        if (!mBeepVolumeEventListenerList.contains(eventListener)) {
            mBeepVolumeEventListenerList.add(eventListener);
        }

        registerBeepVolumeEventListener();
    }

    /**
     * Removing an absent listener still runs the empty check, so calling this on an empty list
     * unregisters the handler harmlessly.
     */
    public void removeBeepVolumeEventListener(BeepVolumeEventListener eventListener) {
        if (mBeepVolumeEventListenerList.contains(eventListener)) {
            mBeepVolumeEventListenerList.remove(eventListener);
        }

        if (mBeepVolumeEventListenerList.isEmpty()) {
            unregisterBeepVolumeEventListener();
        }
    }

    /**
     * Unregisters both handlers whether or not the lists held anything; the unregister helpers
     * accept an already-null handler.
     */
    public void removeAllEventListener() {
        if (!mAutoPowerOffTimeEventListenerList.isEmpty()) {
            mAutoPowerOffTimeEventListenerList.clear();
        }
        if (!mBeepVolumeEventListenerList.isEmpty()) {
            mBeepVolumeEventListenerList.clear();
        }

        unregisterAutoPowerOffEventListener();
        unregisterBeepVolumeEventListener();
    }

    /**
     * Creates the handler only when none exists, so repeated adds do not stack several handlers
     * that would each notify every listener.
     */
    private void registerAutoPowerOffEventListener() {
        if (mConnectionManager != null && mAutoPowerOffEventHandler == null) {
            mAutoPowerOffEventHandler = new DeviceEventListener() {
                @Override
                public final int[] getInterestEventIdList() {
                    // The handler subscribes to this single event id, so the connection manager
                    // only routes power off updates to it.
                    int[] events = {
                            AUTO_POWER_OFF_UPDATE_CAMERA_PHONE.getValue(),
                    };

                    return events;
                }

                @Override
                public final void onEventReceived(int eventId, Object... eventData) {
                    // The id is checked again before any data is touched, so other event ids are
                    // ignored here.
                    if (eventId == AUTO_POWER_OFF_UPDATE_CAMERA_PHONE.getValue()) {
                        // An event with no payload is logged and dropped; listeners are not
                        // called.
                        if (eventData == null || eventData.length <= 0) {
                            Debug.error(TAG, "registerDeviceEventListener(): " + "AUTO_POWER_OFF_UPDATE_CAMERA_PHONE - Invalid eventData");
                            return;
                        }

                        // The first payload element is taken as the string form of the power off
                        // setting.
                        String autoPowerOffValue = (String) eventData[0];
                        AutoPowerOffTime autoPowerOffTime;
                        // A string that AutoPowerOffTime cannot convert is logged and the event is
                        // discarded, so listeners only ever receive converted values.
                        try {
                            autoPowerOffTime = AutoPowerOffTime.convertFrom(autoPowerOffValue);
                        } catch (IllegalArgumentException e) {
                            Debug.error(TAG, "registerDeviceEventListener(): " + "AUTO_POWER_OFF_UPDATE_CAMERA_PHONE - " + e.toString());
                            return;
                        }

                        // Iterating over a snapshot lets a listener add or remove listeners from
                        // inside its callback without a ConcurrentModificationException; null
                        // entries added through the public add method are skipped.
                        for (AutoPowerOffTimeEventListener eventListener : new ArrayList<>(mAutoPowerOffTimeEventListenerList)) {
                            if (eventListener != null) {
                                eventListener.onAutoPowerOffTimeChanged(autoPowerOffTime);
                            }
                        }
                    }
                }
            };

            // From here on the connection manager delivers matching events to this handler until
            // the unregister helper removes it.
            mConnectionManager.registerEventListener(mAutoPowerOffEventHandler);
        }
    }

    /**
     * Mirrors the power off registration for beep volume events, with its own handler field and
     * listener list.
     */
    private void registerBeepVolumeEventListener() {
        if (mConnectionManager != null && mBeepVolumeEventHandler == null) {
            mBeepVolumeEventHandler = new DeviceEventListener() {
                @Override
                public final int[] getInterestEventIdList() {
                    int[] events = {
                            BEEP_STATUS_CHANGE_UPDATE_CAMERA_PHONE.getValue(),
                    };

                    return events;
                }

                @Override
                public final void onEventReceived(int eventId, Object... eventData) {
                    // Only the beep status update id is acted on; any other id passed to this
                    // handler is ignored.
                    if (eventId == BEEP_STATUS_CHANGE_UPDATE_CAMERA_PHONE.getValue()) {
                        if (eventData == null || eventData.length <= 0) {
                            Debug.error(TAG, "registerDeviceEventListener(): " + "BEEP_STATUS_CHANGE_UPDATE_CAMERA_PHONE - Invalid eventData");
                            return;
                        }

                        String beepVoiceValue = (String) eventData[0];
                        BeepVolume beepVolume;
                        try {
                            // Conversion failures are logged and the event is dropped without
                            // notifying listeners.
                            beepVolume = BeepVolume.convertFrom(beepVoiceValue);
                        } catch (IllegalArgumentException e) {
                            Debug.error(TAG, "registerDeviceEventListener(): " + "BEEP_STATUS_CHANGE_UPDATE_CAMERA_PHONE - " + e.toString());
                            return;
                        }

                        // Snapshot iteration, as in the power off handler, so listeners may change
                        // the list during dispatch.
                        for (BeepVolumeEventListener eventListener : new ArrayList<>(mBeepVolumeEventListenerList)) {
                            if (eventListener != null) {
                                eventListener.onBeepVolumeChanged(beepVolume);
                            }
                        }
                    }
                }
            };

            mConnectionManager.registerEventListener(mBeepVolumeEventHandler);
        }
    }

    /**
     * The field is cleared even when the connection manager is null, so a later add always builds
     * and registers a fresh handler.
     */
    private void unregisterAutoPowerOffEventListener() {
        if (mConnectionManager != null && mAutoPowerOffEventHandler != null) {
            mConnectionManager.unregisterEventListener(mAutoPowerOffEventHandler);
        }

        mAutoPowerOffEventHandler = null;
    }

    private void unregisterBeepVolumeEventListener() {
        if (mConnectionManager != null && mBeepVolumeEventHandler != null) {
            mConnectionManager.unregisterEventListener(mBeepVolumeEventHandler);
        }

        mBeepVolumeEventHandler = null;
    }

    /**
     * Has no result or callback here; any effect comes from the check object given to the
     * constructor.
     */
    public void refreshAutoPowerOffTime() {
        mPowerOffTimeCheck.onTimeUpdated();
    }

    /**
     * A null volume is rejected before the state changes, so no state transition has to be undone.
     * Otherwise the order is: enter SETTING, load the supported list, validate, send, and return
     * to IDLE in whichever callback ends the request.
     */
    public void setBeepVolume(final ResponseListener<Void> listener, final BeepVolume beepVolume) {
        if (beepVolume == null) {
            if (listener != null) {
                listener.onFailed(ErrorCode.REQUEST_INVALID, "beepVolume is null");
            }

            return;
        }

        // If the state manager refuses the move, the caller gets STATE_IMPROPER with its message
        // and nothing is sent to the camera.
        try {
            mStateManager.changeState(SETTING);
        } catch (IllegalStateException e) {
            if (listener != null) {
                listener.onFailed(ErrorCode.STATE_IMPROPER, e.getMessage());
            }

            return;
        }

        // The requested volume must appear in the converted supported list; for example, if the
        // camera reports three volumes and the request is none of them, the command is never sent.
        getSupportedBeepVolumeList(new ResponseListener<List<BeepVolume>>() {
            @Override
            public void onSucceed(List<BeepVolume> beepVolumeList) {
                Debug.info(TAG, "Success getSupportedBeepVolumeList()");

                // check whether beep volume is valid
                if (beepVolumeList == null || !beepVolumeList.contains(beepVolume)) {
                    // IDLE is restored before the caller is told, so the caller can start another
                    // setting request from inside its failure callback.
                    mStateManager.changeState(IDLE);

                    if (listener != null) {
                        listener.onFailed(ErrorCode.REQUEST_INVALID, "beep volume is invalid");
                    }

                    return;
                }

                // The command carries the volume's value string; the reply payload is ignored and
                // success is reported with a null result.
                mConnectionManager.sendMessage(mCommandFactory.createCommand(
                        BEEP_STATUS_CHANGE_REQUEST_PHONE_CAMERA,
                        new CommandListener() {
                            @Override
                            public void onDataReceived(Object data) {
                                Debug.info(TAG, "Succeed BEEP_STATUS_CHANGE_REQUEST_PHONE_CAMERA");
                                mStateManager.changeState(IDLE);
                                if (listener != null) {
                                    listener.onSucceed(null);
                                }
                            }

                            @Override
                            public void onFailed(int errorCode, String errorMessage) {
                                Debug.error(TAG, "Failed BEEP_STATUS_CHANGE_REQUEST_PHONE_CAMERA. Code: " + errorCode + " Message: " + (errorMessage != null ? errorMessage : ""));
                                mStateManager.changeState(IDLE);
                                if (listener != null) {
                                    // The integer code from the command layer is mapped to the
                                    // public ErrorCode before it is passed on.
                                    listener.onFailed(ErrorCode.convertFrom(errorCode), errorMessage);
                                }
                            }
                        },
                        beepVolume.getValue()));
            }

            @Override
            public void onFailed(ErrorCode errorCode, String errorMessage) {
                Debug.error(TAG, "Failed getSupportedBeepVolumeList(). Code: " + errorCode + " Message: " + (errorMessage != null ? errorMessage : ""));
                // This branch also covers a supported list that could not be converted, which
                // arrives here as RESPONSE_INVALID, so the state is reset in that case too.
                mStateManager.changeState(IDLE);
                if (listener != null) {
                    listener.onFailed(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * A read-only query that leaves the state manager untouched, so it can run while a setting
     * change is in progress.
     */
    public void getBeepVolume(final ResponseListener<BeepVolume> listener) {
        mConnectionManager.sendMessage(mCommandFactory.createCommand(
                GET_SETTING_INFORMATION_PHONE_CAMERA,
                new CommandListener() {
                    @Override
                    public void onDataReceived(Object data) {
                        // The reply of the setting-information command is taken to be a
                        // SettingInformation; only its beep level is used here.
                        SettingInformation settingInformation = (SettingInformation) data;
                        Debug.info(TAG, "Success GET_SETTING_INFORMATION_PHONE_CAMERA. Beep level: " + settingInformation.getBeepLevel());

                        BeepVolume beepVolume;
                        try {
                            // A beep level that cannot be converted is reported as
                            // RESPONSE_INVALID instead of a success with no value.
                            beepVolume = BeepVolume.convertFrom(settingInformation.getBeepLevel());
                        } catch (IllegalArgumentException e) {
                            if (listener != null) {
                                listener.onFailed(ErrorCode.RESPONSE_INVALID, "getBeepVolume(): " + e.toString());
                            }

                            return;
                        }

                        if (listener != null) {
                            listener.onSucceed(beepVolume);
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMessage) {
                        Debug.error(TAG, "Failed GET_SETTING_INFORMATION_PHONE_CAMERA. Code: " + errorCode + " Message: " + (errorMessage != null ? errorMessage : ""));
                        if (listener != null) {
                            listener.onFailed(ErrorCode.convertFrom(errorCode), errorMessage);
                        }
                    }
                }));
    }

    /**
     * Converts each supported string to a BeepVolume in order. A null list from the provider
     * yields an empty list with success, while a single unconvertible entry fails the whole call,
     * so no partial list is returned: with three strings where the second fails, the caller gets
     * onFailed and never sees the first value.
     */
    public void getSupportedBeepVolumeList(final ResponseListener<List<BeepVolume>> listener) {
        mSupportedListProvider.getSupportedList(
                new ResponseListener<List<String>>() {
                    @Override
                    public void onSucceed(List<String> supportedList) {
                        List<BeepVolume> beepVolumeList = new ArrayList<>();
                        if (supportedList != null) {
                            try {
                                for (String beepVolumeValue : supportedList) {
                                    beepVolumeList.add(BeepVolume.convertFrom(beepVolumeValue));
                                }
                            } catch (IllegalArgumentException e) {
                                if (listener != null) {
                                    listener.onFailed(ErrorCode.RESPONSE_INVALID, "getSupportedBeepVolumeList(): " + e.toString());
                                }

                                return;
                            }

                        }

                        if (listener != null) {
                            listener.onSucceed(beepVolumeList);
                        }
                    }

                    @Override
                    public void onFailed(ErrorCode errorCode, String errorMessage) {
                        Debug.error(TAG, "Failed GET_SETTING_INFORMATION_PHONE_CAMERA. Code: " + errorCode + " Message: " + (errorMessage != null ? errorMessage : ""));
                        if (listener != null) {
                            listener.onFailed(errorCode, errorMessage);
                        }
                    }
                },
                SupportedSetting.BEEP_VOLUME);
    }

    /**
     * A boolean cannot be null, so the state change is the first step; the supported list for
     * LED_INDICATOR is then used to validate the request.
     */
    public void setLedEnabled(final ResponseListener<Void> listener, final boolean enabled) {
        try {
            mStateManager.changeState(SETTING);
        } catch (IllegalStateException e) {
            if (listener != null) {
                listener.onFailed(ErrorCode.STATE_IMPROPER, e.getMessage());
            }

            return;
        }

        mSupportedListProvider.getSupportedList(new ResponseListener<List<String>>() {
            @Override
            public void onSucceed(List<String> supportedList) {
                Debug.info(TAG, "Success getSupportedList()");

                // check whether value is valid
                if (supportedList == null || !supportedList.contains(enabled ? ON : OFF)) {
                    // For example, enabling the LED requires the supported list to contain the
                    // string On, and disabling it requires Off; a missing entry or a null list
                    // ends the request here with REQUEST_INVALID.
                    mStateManager.changeState(IDLE);

                    if (listener != null) {
                        listener.onFailed(ErrorCode.REQUEST_INVALID, "LED value is invalid");
                    }

                    return;
                }

                // The same On or Off string that passed validation is sent as the command
                // argument.
                mConnectionManager.sendMessage(mCommandFactory.createCommand(
                        LED_STATUS_CHANGE_REQUEST_PHONE_CAMERA,
                        new CommandListener() {
                            @Override
                            public void onDataReceived(Object data) {
                                Debug.info(TAG, "Succeed LED_STATUS_CHANGE_REQUEST_PHONE_CAMERA");
                                mStateManager.changeState(IDLE);
                                if (listener != null) {
                                    listener.onSucceed(null);
                                }
                            }

                            @Override
                            public void onFailed(int errorCode, String errorMessage) {
                                Debug.error(TAG, "Failed LED_STATUS_CHANGE_REQUEST_PHONE_CAMERA. Code: " + errorCode + " Message: " + (errorMessage != null ? errorMessage : ""));
                                mStateManager.changeState(IDLE);
                                if (listener != null) {
                                    listener.onFailed(ErrorCode.convertFrom(errorCode), errorMessage);
                                }
                            }
                        },
                        enabled ? ON : OFF));
            }

            @Override
            public void onFailed(ErrorCode errorCode, String errorMessage) {
                Debug.error(TAG, "Failed getSupportedList(). Code: " + errorCode + " Message: " + (errorMessage != null ? errorMessage : ""));
                // A provider failure also releases the SETTING state before the error is passed on
                // unchanged.
                mStateManager.changeState(IDLE);

                if (listener != null) {
                    listener.onFailed(errorCode, errorMessage);
                }
            }
        }, SupportedSetting.LED_INDICATOR);
    }

    /**
     * Reads the LED flag straight from the setting-information reply; unlike the other getters
     * there is no conversion step that can fail.
     */
    public void isLedEnabled(final ResponseListener<Boolean> listener) {
        mConnectionManager.sendMessage(mCommandFactory.createCommand(
                GET_SETTING_INFORMATION_PHONE_CAMERA,
                new CommandListener() {
                    @Override
                    public void onDataReceived(Object data) {
                        SettingInformation settingInformation = (SettingInformation) data;
                        Debug.info(TAG, "Success GET_SETTING_INFORMATION_PHONE_CAMERA. LED status: " + settingInformation.isLedEnabled());
                        if (listener != null) {
                            listener.onSucceed(settingInformation.isLedEnabled());
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMessage) {
                        Debug.error(TAG, "Failed GET_SETTING_INFORMATION_PHONE_CAMERA. Code: " + errorCode + " Message: " + (errorMessage != null ? errorMessage : ""));
                        if (listener != null) {
                            listener.onFailed(ErrorCode.convertFrom(errorCode), errorMessage);
                        }
                    }
                }));
    }

    /**
     * Follows the same sequence as setBeepVolume: null check, enter SETTING, validate against the
     * converted supported list, send, then back to IDLE in whichever callback finishes.
     */
    public void setAutoPowerOffTime(final ResponseListener<Void> listener, final AutoPowerOffTime autoPowerOffTime) {
        if (autoPowerOffTime == null) {
            if (listener != null) {
                listener.onFailed(ErrorCode.REQUEST_INVALID, "Auto power off time is null");
            }

            return;
        }

        try {
            // A refused state change is reported as STATE_IMPROPER and leaves the supported list
            // unrequested.
            mStateManager.changeState(SETTING);
        } catch (IllegalStateException e) {
            if (listener != null) {
                listener.onFailed(ErrorCode.STATE_IMPROPER, e.getMessage());
            }

            return;
        }

        getSupportedAutoPowerOffTimeList(new ResponseListener<List<AutoPowerOffTime>>() {
            @Override
            public void onSucceed(List<AutoPowerOffTime> autoPowerOffTimeList) {
                Debug.info(TAG, "Success getSupportedAutoPowerOffTimeList()");

                // check whether auto power off time is valid
                if (autoPowerOffTimeList == null || !autoPowerOffTimeList.contains(autoPowerOffTime)) {
                    // A null list or a value not in the list returns to IDLE before
                    // REQUEST_INVALID is reported.
                    mStateManager.changeState(IDLE);

                    if (listener != null) {
                        listener.onFailed(ErrorCode.REQUEST_INVALID, "Auto power off value is invalid");
                    }

                    return;
                }

                // The argument sent is the enum-like value's getName(), whereas the beep command
                // sends getValue().
                mConnectionManager.sendMessage(mCommandFactory.createCommand(
                        AUTO_POWER_OFF_CHANGE_REQUEST_PHONE_CAMERA,
                        new CommandListener() {
                            @Override
                            public void onDataReceived(Object data) {
                                Debug.info(TAG, "Succeed AUTO_POWER_OFF_CHANGE_REQUEST_PHONE_CAMERA");
                                mStateManager.changeState(IDLE);
                                if (listener != null) {
                                    listener.onSucceed(null);
                                }
                            }

                            @Override
                            public void onFailed(int errorCode, String errorMessage) {
                                Debug.error(TAG, "Failed AUTO_POWER_OFF_CHANGE_REQUEST_PHONE_CAMERA. Code: " + errorCode + " Message: " + (errorMessage != null ? errorMessage : ""));
                                // Command failures reset the state to IDLE just as success does,
                                // so a failed request does not block later settings.
                                mStateManager.changeState(IDLE);
                                if (listener != null) {
                                    listener.onFailed(ErrorCode.convertFrom(errorCode), errorMessage);
                                }
                            }
                        },
                        autoPowerOffTime.getName()));
            }

            @Override
            public void onFailed(ErrorCode errorCode, String errorMessage) {
                Debug.error(TAG, "Failed getSupportedAutoPowerOffTimeList(). Code: " + errorCode + " Message: " + (errorMessage != null ? errorMessage : ""));
                mStateManager.changeState(IDLE);
                if (listener != null) {
                    listener.onFailed(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Reads the auto power off option from the setting-information reply and converts it; an
     * unconvertible option yields RESPONSE_INVALID.
     */
    public void getAutoPowerOffTime(final ResponseListener<AutoPowerOffTime> listener) {
        mConnectionManager.sendMessage(mCommandFactory.createCommand(
                GET_SETTING_INFORMATION_PHONE_CAMERA,
                new CommandListener() {
                    @Override
                    public void onDataReceived(Object data) {
                        SettingInformation settingInformation = (SettingInformation) data;
                        Debug.info(TAG, "Success GET_SETTING_INFORMATION_PHONE_CAMERA. Auto power off option: " + settingInformation.getAutoPowerOffOption());

                        AutoPowerOffTime autoPowerOffTime;
                        try {
                            autoPowerOffTime = AutoPowerOffTime.convertFrom(settingInformation.getAutoPowerOffOption());
                        } catch (IllegalArgumentException e) {
                            if (listener != null) {
                                listener.onFailed(ErrorCode.RESPONSE_INVALID, "getAutoPowerOffTime(): " + e.toString());
                            }

                            return;
                        }

                        if (listener != null) {
                            listener.onSucceed(autoPowerOffTime);
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMessage) {
                        Debug.error(TAG, "Failed GET_SETTING_INFORMATION_PHONE_CAMERA. Code: " + errorCode + " Message: " + (errorMessage != null ? errorMessage : ""));
                        if (listener != null) {
                            listener.onFailed(ErrorCode.convertFrom(errorCode), errorMessage);
                        }
                    }
                }));
    }

    /**
     * Same conversion rules as the beep volume list: null gives an empty list with success, and
     * any unconvertible entry fails the whole call with RESPONSE_INVALID.
     */
    public void getSupportedAutoPowerOffTimeList(final ResponseListener<List<AutoPowerOffTime>> listener) {
        mSupportedListProvider.getSupportedList(
                new ResponseListener<List<String>>() {
                    @Override
                    public void onSucceed(List<String> supportedList) {
                        List<AutoPowerOffTime> autoPowerOffTimeList = new ArrayList<>();
                        if (supportedList != null) {
                            try {
                                for (String autoPowerOffTimeValue : supportedList) {
                                    autoPowerOffTimeList.add(AutoPowerOffTime.convertFrom(autoPowerOffTimeValue));
                                }
                            } catch (IllegalArgumentException e) {
                                if (listener != null) {
                                    listener.onFailed(ErrorCode.RESPONSE_INVALID, "getSupportedAutoPowerOffTimeList(): " + e.toString());
                                }

                                return;
                            }
                        }

                        if (listener != null) {
                            listener.onSucceed(autoPowerOffTimeList);
                        }
                    }

                    @Override
                    public void onFailed(ErrorCode errorCode, String errorMessage) {
                        Debug.error(TAG, "Failed GET_SETTING_INFORMATION_PHONE_CAMERA. Code: " + errorCode + " Message: " + (errorMessage != null ? errorMessage : ""));
                        if (listener != null) {
                            listener.onFailed(errorCode, errorMessage);
                        }
                    }
                },
                SupportedSetting.AUTO_POWER_OFF_TIME);
    }

    /**
     * Called once per received beep status update for each registered non-null listener, with the
     * already-converted volume.
     */
    public interface BeepVolumeEventListener {
        void onBeepVolumeChanged(BeepVolume volume);
    }

    /**
     * Called once per received power off update for each registered non-null listener, with the
     * already-converted time.
     */
    public interface AutoPowerOffTimeEventListener {
        void onAutoPowerOffTimeChanged(AutoPowerOffTime time);
    }
}
