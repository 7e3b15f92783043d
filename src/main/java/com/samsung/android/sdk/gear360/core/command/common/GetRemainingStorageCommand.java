package com.samsung.android.sdk.gear360.core.command.common;

import com.samsung.android.sdk.gear360.core.command.AbstractCommand;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.data.RemainingStorageInformation;
import com.samsung.android.sdk.gear360.util.Debug;

import java.util.HashMap;

import org.cybergarage.upnp.Action;

/**
 * Represents a command of "GetRemainingStorage" operation
 */
public class GetRemainingStorageCommand extends AbstractCommand {
    /**
     * LogTag for easy classification of logs
     */
    private final String logTag = this.getClass().getSimpleName();

    /**
     * Command listener for returning responses
     */
    private CommandListener<RemainingStorageInformation> listener;

    /**
     * Constructor {@link GetRemainingStorageCommand}
     * @param id id of this command
     * @param listener observer of this instance
     */
    public GetRemainingStorageCommand(CommandId id, CommandListener<RemainingStorageInformation> listener) {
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
        header.put("ActionType", "X_GetRemainStorageInfo");

        return header;
    }

    /**
     * It is invoked when a device transmits a response
     * regarding this command. And it provides a parsed data.
     * @param response the parsed response
     */
    @Override
    public void raiseResponse(Object response) {
        // Unlike the other commands in this package, a missing listener is logged rather than
        // silently ignored.
        if (listener != null) {
            if (response == null) {
                listener.onFailed(150, "Null response data");
                return;
            }

            Action action = (Action) response;
            int remainRecTime;
            int availShot;
            RemainingStorageInformation.CardState cardState;

            // A missing argument makes parseInt receive null, which also throws
            // NumberFormatException and is reported as a parsing error.
            try {
                remainRecTime = Integer.parseInt(action.getArgumentValue("RemainRecTime"));
                availShot = Integer.parseInt(action.getArgumentValue("AVAILSHOTS"));
            } catch (NumberFormatException e) {
                Debug.error(logTag, "Parsing error: " + e.toString());
                listener.onFailed(150, "Parsing error");
                return;
            }

            // An unrecognised card status value is signalled by IllegalArgumentException and
            // reported with the same code 150.
            try {
                cardState = RemainingStorageInformation.CardState.convertFrom(action.getArgumentValue("CardStatusValue"));
            } catch (IllegalArgumentException e) {
                Debug.error(logTag, "Converting error: " + e.toString());
                listener.onFailed(150, "Converting error");
                return;
            }

            // Only reached once both counts and the card state have been read.
            listener.onDataReceived(new RemainingStorageInformation(remainRecTime, availShot, cardState));
        } else {
            Debug.error(logTag, "Null listener");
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
