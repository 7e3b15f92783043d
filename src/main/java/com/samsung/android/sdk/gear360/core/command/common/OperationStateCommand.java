package com.samsung.android.sdk.gear360.core.command.common;

import com.samsung.android.sdk.gear360.core.command.AbstractCommand;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.data.OperationState;

import java.util.HashMap;

import org.cybergarage.upnp.Action;

/**
 * Represents a command of "SetOperationState" operation
 */
public class OperationStateCommand extends AbstractCommand {
    /**
     * Command listener for returning responses
     */
    private CommandListener<Void> listener;

    /**
     * Operated state
     */
    private OperationState operationState;

    /**
     * Constructor {@link OperationStateCommand }
     * @param id id of this command
     * @param listener observer of this instance
     * @param args extra properties
     */
    public OperationStateCommand(CommandId id, CommandListener<Void> listener, Object... args) {
        super(id);
        // args must hold at least one element, and the first must be an OperationState; otherwise
        // construction throws.
        this.operationState = (OperationState) args[0];
        this.listener = listener;
    }

    /**
     * The method made send data of this command.
     * @return returns send data
     */
    @Override
    public Object getSendData() {
        HashMap<String, String> header = new HashMap<>();
        header.put("ActionType", "SetOperationState");
        // The state given at construction is sent as StateEvent; a null state throws
        // NullPointerException here.
        header.put("StateEvent", operationState.getValue());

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
            // A null response throws NullPointerException on the next line, and nothing here
            // catches it.
            Action action = (Action) response;
            action.getArgumentValue("ChargingStatus");
            action.getArgumentValue("DeviceName");

            // Success is reported without checking any returned value; the payload is always null.
            listener.onDataReceived(null);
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
