/*
 * Fetches from the camera the option values each setting supports, and keeps them in a
 * synchronized map keyed by SupportedSetting. getSupportedList answers from the map when it holds
 * anything, and otherwise requests the whole list first. refresh requests the list without a
 * listener, and clearCache empties the map so that the next lookup asks the camera again. Each
 * successful reply replaces the map's contents as a whole.
 */
package com.samsung.android.sdk.gear360.device;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.core.command.CommandFactory;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.connection.ConnectionManager;
import com.samsung.android.sdk.gear360.core.data.SupportedSetting;
import com.samsung.android.sdk.gear360.util.Debug;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class informs you of the supported option values in the camera.
 * This class provides different lists of options for a parameter in camera.
 *
 */
public class SupportedListProvider {
    private final String tag = SupportedListProvider.class.getSimpleName();

    private final ConnectionManager connectionManager;
    private final CommandFactory commandFactory;
    /**
     * An empty map means nothing is loaded yet. Any entry counts as loaded, so a setting missing
     * from the map is not fetched again.
     */
    private Map<SupportedSetting, List<String>> settingsCache;

    public SupportedListProvider(ConnectionManager connectionManager,
            CommandFactory commandFactory) {
        this.connectionManager = connectionManager;
        this.commandFactory = commandFactory;
        this.settingsCache = Collections.synchronizedMap(new HashMap<SupportedSetting, List<String>>());
    }

    public final void refresh() {
        // No listener is given, so a failed refresh is only logged.
        requestSupportedList(null);
    }

    public final void clearCache() {
        if (!settingsCache.isEmpty())
            settingsCache.clear();
    }

    public final void getSupportedList(final ResponseListener<List<String>> listener, final SupportedSetting setting) {
        // In both branches the listener gets null when the setting is absent from the loaded map,
        // as Map.get returns.
        if (settingsCache.isEmpty()) {
            requestSupportedList(new ResponseListener<Void>() {
                @Override
                public final void onFailed(ErrorCode errorCode, String errorMsg) {
                    if (listener != null)
                        listener.onFailed(errorCode, errorMsg);
                }

                @Override
                public final void onSucceed(Void result) {
                    if (listener != null)
                        listener.onSucceed(settingsCache.get(setting));
                }
            });
        } else {
            if (listener != null)
                listener.onSucceed(settingsCache.get(setting));
        }
    }
    
    private void requestSupportedList(final ResponseListener<Void> listener) {
        // Without a connection manager no request is sent, and the listener, if there is one, gets
        // UNKNOWN.
        if (connectionManager != null) {
            connectionManager.sendMessage(commandFactory.createCommand(CommandId.GET_SUPPORTED_LIST_PHONE_CAMERA, new CommandListener() {
                @Override
                public final void onFailed(int errorCode, String errorMsg) {
                    Debug.debug(tag, "Fail - " + CommandId.GET_SUPPORTED_LIST_PHONE_CAMERA);

                    if (listener != null)
                        listener.onFailed(ResponseListener.ErrorCode.convertFrom(errorCode), errorMsg);
                }

                @Override
                public final void onDataReceived(Object data) {
                    // The reply is cast to the full settings map. A null reply is reported as
                    // RESPONSE_INVALID and leaves the cache unchanged.
                    Map<SupportedSetting, List<String>> result = (Map<SupportedSetting, List<String>>) data;
                    if (result == null) {
                        if (listener != null)
                            listener.onFailed(ResponseListener.ErrorCode.RESPONSE_INVALID, "Setting information is invalid");

                        return;
                    }

                    Debug.info(tag, "Success - " + CommandId.GET_SUPPORTED_LIST_PHONE_CAMERA);
                    // Clearing before putAll drops settings absent from the new reply instead of
                    // keeping their old values.
                    if (!settingsCache.isEmpty())
                        settingsCache.clear();

                    settingsCache.putAll(result);
                    if (listener != null)
                        listener.onSucceed(null);
                }
            }));
        } else {
            if (listener != null)
                listener.onFailed(ResponseListener.ErrorCode.UNKNOWN, "Connection manager is invalid");
        }
    }
}
