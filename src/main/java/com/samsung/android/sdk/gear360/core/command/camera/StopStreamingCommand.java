/*
 * Sends a StopStreaming request with Quality set to High and treats the reply as success only when
 * it echoes Quality as High. A missing Quality argument, or any other value including null, is
 * reported as failure code 150 with the message "No response". raiseError forwards errors
 * unchanged.
 */
package com.samsung.android.sdk.gear360.core.command.camera;

import com.samsung.android.sdk.gear360.core.command.AbstractCommand;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.core.command.CommandListener;

import java.util.HashMap;
import java.util.Objects;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;

public class StopStreamingCommand extends AbstractCommand
{
    private CommandListener<Void> listener;

    public StopStreamingCommand(CommandId commandId, CommandListener<Void> listener)
    {
        super(commandId);

        this.listener = listener;
    }

    @Override
    public Object getSendData()
    {
        HashMap<String, String> dataSet = new HashMap<>();
        dataSet.put("ActionType", "StopStreaming");
        dataSet.put("Quality", "High");

        return dataSet;
    }

    @Override
    public void raiseResponse(Object response)
    {
        if (listener != null)
        {
            Action action = (Action) response;
            Argument quality = action.getArgument("Quality");

            if (quality != null)
            {
                // With the literal first, a null argument value compares false instead of
                // throwing; "high" in lower case also fails because the comparison is
                // case-sensitive.
                if (Objects.equals("High", quality.getValue()))
                {
                    listener.onDataReceived(null);
                }
                else
                {
                    listener.onFailed(150, "No response");
                }
            }
            else
            {
                listener.onFailed(150, "No response");
            }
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
