/*
 * Builds the StartRecord request map, optionally tagged with a GPS location, and turns the
 * camera's reply into a remaining-recording-time integer for the listener. getSendData builds the
 * outgoing map from the location captured at construction. raiseResponse reads RemainRecTime from
 * the reply Action and reports either the parsed number or a failure with code 150. raiseError
 * forwards errors unchanged.
 */
package com.samsung.android.sdk.gear360.core.command.camera;

import com.samsung.android.sdk.gear360.core.command.AbstractCommand;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.data.Location;
import com.samsung.android.sdk.gear360.util.Debug;

import java.util.HashMap;

import org.cybergarage.upnp.Action;

/**
 * Handles the StartRecord action by UPnP.
 *
 */
public class StartRecordingVideoCommand extends AbstractCommand
{
    private static final String logTag = StartRecordingVideoCommand.class.getSimpleName();
    private CommandListener<Integer> listener;
    private Location location;

    public StartRecordingVideoCommand(CommandId commandId, CommandListener<Integer> listener, Object... data)
    {
        super(commandId);

        this.listener = listener;

        // data must hold at least one element, or this throws ArrayIndexOutOfBoundsException; a
        // null first element is allowed and just leaves GPSINFO out of the request.
        location = (Location) data[0];
    }

    @Override
    public Object getSendData()
    {
        HashMap<String, String> dataSet = new HashMap<>();
        dataSet.put("ActionType", "StartRecord");

        if (location != null)
        {
            dataSet.put("GPSINFO", location.toString());
        }
        return dataSet;
    }

    @Override
    public void raiseResponse(Object response)
    {
        if (listener != null)
        {
            Action action = (Action) response;

            int remainRecTime;
            try
            {
                // Integer.parseInt throws NumberFormatException for null as well as for
                // non-numeric text, so a value such as "12a" falls into the catch, while "3600"
                // gives 3600.
                remainRecTime = Integer.parseInt( action.getArgumentValue("RemainRecTime") );
            }
            catch (NumberFormatException e)
            {
                Debug.logError(logTag, "Fail to parse RemainRecTime. RemainRecTime = " + action.getArgumentValue("RemainRecTime"));
                listener.onFailed(150, "Fail to parse RemainRecTime. RemainRecTime = " + action.getArgumentValue("RemainRecTime"));
                return;
            }

            listener.onDataReceived(remainRecTime);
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
