/*
 * Sends an X_TimerlOperation request whose OperationValue, START or STOP, is chosen from the
 * command id, and treats any reply as success. raiseResponse ignores the response content and
 * calls onDataReceived with null, so the Integer listener never receives a number; failures arrive
 * only through raiseError.
 */
package com.samsung.android.sdk.gear360.core.command.camera;

import com.samsung.android.sdk.gear360.core.command.AbstractCommand;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.data.TimerOperation;

import java.util.HashMap;

/**
 * Handles the X_TimerlOperation action by UPnP.
 *
 */
public class TimerOperationCommand extends AbstractCommand
{
    private static final String logTag = TimerOperationCommand.class.getSimpleName();
    private CommandListener<Integer> listener;

    public TimerOperationCommand(CommandId commandId, CommandListener<Integer> listener)
    {
        super(commandId);

        this.listener = listener;
    }

    @Override
    public Object getSendData()
    {
        HashMap<String, Object> dataSet = new HashMap<>();
        dataSet.put("ActionType", "X_TimerlOperation");

        // For a command id other than START_TIMER_REQUEST_PHONE_CAMERA or
        // STOP_TIMER_REQUEST_PHONE_CAMERA, the map holds only ActionType.
        if (mCommandId == CommandId.START_TIMER_REQUEST_PHONE_CAMERA)
        {
            dataSet.put("OperationValue", TimerOperation.START.getValue());
        }
        else if(mCommandId == CommandId.STOP_TIMER_REQUEST_PHONE_CAMERA)
        {
            dataSet.put("OperationValue", TimerOperation.STOP.getValue());
        }

        return dataSet;
    }

    @Override
    public void raiseResponse(Object response)
    {
        if (listener != null)
        {
            // The response object is never cast or read, so no reply content can make this path
            // fail.
            listener.onDataReceived(null);
        }
    }

    @Override
    public void raiseError(int errorId, String errorMessage)
    {
        if (listener != null)
        {
            listener.onFailed(errorId, errorMessage);
        }
    }
}
