package com.samsung.android.sdk.gear360.core.command.common;

import com.samsung.android.sdk.gear360.core.command.AbstractCommand;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.command.SettingInformationParser;
import com.samsung.android.sdk.gear360.core.data.SupportedSetting;
import com.samsung.android.sdk.gear360.util.Debug;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.xml.ActionData;
import org.cybergarage.xml.Node;

/**
 * Represents a command of "GetSupportedList()" operation
 */
public class GetSupportedListCommand extends AbstractCommand {
    /**
     * LogTag for easy classification of logs
     */
    private static final String logTag = "GetSupportedListCommand";

    /**
     * Command listener for returning responses
     */
    private CommandListener<Map<SupportedSetting, List<String>>> listener;

    /**
     * Supported setting
     */
    private Map<SupportedSetting, List<String>> supportedSettings;

    /**
     * Constructor {@link GetSupportedListCommand}
     * @param id id of this command
     * @param listener observer of this instance
     */
    public GetSupportedListCommand(CommandId id, CommandListener<Map<SupportedSetting, List<String>>> listener) {
        super(id);
        this.listener = listener;
    }

    /**
     * The method made send data of this command.
     * @return returns send data
     */
    @Override
    public Object getSendData() {
        HashMap<String, String> header = new HashMap<>();
        // Same action type as GetSettingInformationCommand; only the parsing of
        // DevicesSettingsResult differs here.
        header.put("ActionType", "X_GetSettingInformation");

        return header;
    }

    /**
     * It is invoked when a device transmits a response
     * regarding this command. And it provides a parsed data.
     * @param response the parsed response
     */
    @Override
    public void raiseResponse(Object response) {
        if (listener != null) {
            // No separate null check: a null response throws NullPointerException at the chained
            // call and is reported as a parsing error.
            try {
                Node bodyNode = ((ActionData) ((Action) response).getActionNode().getUserData()).
                        getControlResponse().getBodyNode();
                supportedSettings = null;

                if (bodyNode != null) {
                    for (int i = 0; i < bodyNode.getNNodes(); i++) {
                        Node node = bodyNode.getNode(i);
                        for (int j = 0; j < node.getNNodes(); j++) {
                            Node subNode = node.getNode(j);
                            if (subNode.getName().equals("DevicesSettingsResult")) {
                                // The last DevicesSettingsResult wins, and the field is reset
                                // for each response.
                                supportedSettings = SettingInformationParser.parseSupportedSettings(subNode);
                            }
                        }

                    }
                }
                // Reported as a parsing error when no matching element was found.
                if (supportedSettings == null) {
                    listener.onFailed(150, "Parsing error");
                    return;
                }
                listener.onDataReceived(supportedSettings);
            } catch (NumberFormatException | NullPointerException e) {
                // onDataReceived runs inside the try, so these two exception types thrown by the
                // listener also land here, followed by onFailed.
                Debug.error(logTag, "Parsing error: " + e.toString());
                listener.onFailed(150, "Parsing error");
            }
        }
    }

    /**
     * returns an error of this command.
     * @param error error value
     * @param message error message
     */
    @Override
    public void raiseError(int error, String message) {
        if (listener != null) {
            listener.onFailed(error, message);
        }
    }
}
