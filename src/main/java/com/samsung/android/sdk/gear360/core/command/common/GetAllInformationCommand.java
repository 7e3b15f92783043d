package com.samsung.android.sdk.gear360.core.command.common;

import com.samsung.android.sdk.gear360.core.command.AbstractCommand;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.command.SettingInformationParser;
import com.samsung.android.sdk.gear360.core.data.AllInformation;
import com.samsung.android.sdk.gear360.util.Debug;

import java.util.HashMap;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.xml.ActionData;
import org.cybergarage.xml.Node;

/**
 * Represents a command of "GetAllInformation" operation
 */
public class GetAllInformationCommand extends AbstractCommand {
    /**
     * LogTag for easy classification of logs
     */
    private static final String logTag = "GetAllInformationCommand";

    /**
     * Command listener for returning responses
     */
    private CommandListener<AllInformation> listener;

    /**
     * All information
     */
    private AllInformation allInformation;

    /**
     * Constructor {@link GetAllInformationCommand}
     * @param id id of this command
     * @param listener observer of this instance
     */
    public GetAllInformationCommand(CommandId id, CommandListener<AllInformation> listener) {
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
        // The returned map is the whole request; it carries only the action type and no arguments.
        header.put("ActionType", "GetInfomation");

        return header;
    }

    /**
     * It is invoked when a device transmits a response
     * regarding this command. And it provides a parsed data.
     * @param response the parsed response
     */
    @Override
    public void raiseResponse(Object response) {
        // With no listener the response is dropped without being parsed.
        if (listener != null) {
            // Code 150 is used for every failure detected locally while handling a response.
            if (response == null) {
                listener.onFailed(150, "Null response data");
                return;
            }

            try {
                // If the action node carries no user data, the cast yields null and the chained
                // call throws NullPointerException, which the catch below reports as a parsing
                // error.
                Node bodyNode = ((ActionData) ((Action) response).getActionNode().getUserData()).
                                getControlResponse().getBodyNode();
                allInformation = null;

                if (bodyNode != null) {
                    // A new result is created only when a body exists; otherwise the field stays
                    // null.
                    allInformation = new AllInformation();
                    // Only elements two levels below the body are examined; deeper or shallower
                    // elements are never read.
                    for (int i = 0; i < bodyNode.getNNodes(); i++) {
                        Node node = bodyNode.getNode(i);
                        for (int j = 0; j < node.getNNodes(); j++) {
                            Node subNode = node.getNode(j);
                            // If several GETINFORMATIONRESULT elements appear, the last one parsed
                            // wins.
                            if (subNode.getName().equals("GETINFORMATIONRESULT")) {
                                allInformation.setSettingInformation(SettingInformationParser.parseSettingInformation(subNode));

                            } else if (subNode.getName().equals("StreamUrl")) {
                                String format;
                                Node streamUrlNode = subNode;
                                // Each StreamUrl child is matched by element name; names not
                                // listed below are skipped.
                                for (int k = 0; k < streamUrlNode.getNNodes(); k++) {
                                    Node streamUrlSubNode = streamUrlNode.getNode(k);
                                    format = streamUrlSubNode.getName();
                                    switch (format) {
                                        case "QualityHighUrl":
                                            allInformation.setQualityHighUrl(streamUrlSubNode.getValue());
                                            break;
                                        case "QualityRecUrl":
                                            allInformation.setQualityRecUrl(streamUrlSubNode.getValue());
                                            break;
                                        case "QualityBCHighUrl":
                                            allInformation.setQualityBCHighUrl(streamUrlSubNode.getValue());
                                            break;
                                        case "QualityBCRecUrl":
                                            // Read but not stored
                                            streamUrlSubNode.getValue();
                                            break;
                                        case "QualityGearVRUrl":
                                            // Read but not stored
                                            streamUrlSubNode.getValue();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }

                    }
                }
            }  catch (NumberFormatException | NullPointerException e) {
                // Number parsing failures and missing nodes both end here, and no data is
                // delivered.
                Debug.error(logTag, "Parsing error: " + e.toString());
                listener.onFailed(150, "Parsing error");
                return;
            }

            // Reached when the body was null, since a result object is created whenever a body
            // exists.
            if (allInformation == null) {
                listener.onFailed(150, "Null all information");
                return;
            }

            // Delivered even if neither GETINFORMATIONRESULT nor StreamUrl was found; those fields
            // then keep their initial values.
            listener.onDataReceived(allInformation);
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
