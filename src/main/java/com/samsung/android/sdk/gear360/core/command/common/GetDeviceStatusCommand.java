package com.samsung.android.sdk.gear360.core.command.common;

import com.samsung.android.sdk.gear360.core.command.AbstractCommand;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.data.OperationState;
import com.samsung.android.sdk.gear360.util.Debug;

import java.util.HashMap;

import org.cybergarage.upnp.Action;

/**
 * Represents a command of "GetDeviceStatus" operation
 */
public class GetDeviceStatusCommand extends AbstractCommand {
    /**
     * LogTag for easy classification of logs
     */
    private static final String logTag = "GetDeviceStatusCommand";

    /**
     * Command listener for returning responses
     */
    private CommandListener<Void> listener;

    /**
     * Operated state
     */
    private OperationState operationState;

    /**
     * Constructor {@link GetDeviceStatusCommand }
     * @param id id of this command
     * @param listener observer of this instance
     * @param args extra properties
     */
    public GetDeviceStatusCommand(CommandId id, CommandListener<Void> listener, Object... args) {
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
        HashMap <String, String> header = new HashMap<String, String>();
        header.put("ActionType", "X_GetDeviceStatus");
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

            // No null check or catch: a null response throws NullPointerException, and a missing
            // or non-numeric ErrorCodeValue throws NumberFormatException to the caller.
            int status = Integer.parseInt(((Action) response).getArgumentValue("ErrorCodeValue"));
            // The status is recorded before the listener is told, for success and failure alike.
            updateDeviceStatus(status);

            // Only 100 counts as success; any other value is passed on as the failure code.
            if (status == 100) {
                listener.onDataReceived(null);
            } else {
                Debug.error(logTag, "GetDeviceStatusCommand returns error : " + status);
                listener.onFailed(status, "GetDeviceStatusCommand failed");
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
