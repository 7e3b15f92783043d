package com.samsung.android.sdk.gear360.core.command.common;

import com.samsung.android.sdk.gear360.core.command.AbstractCommand;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.command.SettingInformationParser;
import com.samsung.android.sdk.gear360.core.data.SettingInformation;
import com.samsung.android.sdk.gear360.util.Debug;

import java.util.HashMap;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.xml.ActionData;
import org.cybergarage.xml.Node;

/**
 * Represents a command of "GetSettingInformation()" operation
 */
public class GetSettingInformationCommand extends AbstractCommand {
    /**
     * LogTag for easy classification of logs
     */
    private final String logTag = this.getClass().getSimpleName();

    /**
     * Command listener for returning responses
     */
    private CommandListener<SettingInformation> listener;

    /**
     * Setting information
     */
    private SettingInformation settingInformation;

    /**
     * Constructor {@link GetSettingInformationCommand}
     * @param id id of this command
     * @param listener observer of this instance
     */
    public GetSettingInformationCommand(CommandId id, CommandListener<SettingInformation> listener) {
        super(id);
        this.listener = listener;
    }

    /**
     * The method made send data of this command.
     * @return returns send data
     */
    @Override
    public Object getSendData() {
        HashMap <String, String> header = new HashMap<String, String>();
        // The request carries only the action type, with no arguments.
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
            if (response == null) {
                listener.onFailed(150, "Null response data");
                return;
            }

            try {
                // If the action node carries no user data, the cast yields null and the chained
                // call throws NullPointerException, which is caught below.
                Node bodyNode = ((ActionData) ((Action) response).getActionNode().getUserData()).
                        getControlResponse().getBodyNode();
                settingInformation = null;

                if (bodyNode != null) {
                    for (int i = 0; i < bodyNode.getNNodes(); i++) {
                        Node node = bodyNode.getNode(i);
                        for (int j = 0; j < node.getNNodes(); j++) {
                            Node subNode = node.getNode(j);
                            if (subNode.getName().equals("DevicesSettingsResult")) {
                                // If several DevicesSettingsResult elements appear, the last one
                                // wins. The field is reset for each response.
                                settingInformation = SettingInformationParser.parseSettingInformation(subNode);
                            }
                        }

                    }
                }
            } catch (NumberFormatException | NullPointerException e) {
                // Number parsing failures and missing nodes both end here, and no data is
                // delivered.
                Debug.error(logTag, "Parsing error: " + e.toString());
                listener.onFailed(150, "Parsing error");
                return;
            }

            // Covers both a missing body and a body with no DevicesSettingsResult element.
            if (settingInformation == null) {
                listener.onFailed(150, "Null setting information");
                return;
            }

            listener.onDataReceived(settingInformation);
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
