/*
 * Sends an X_ShotOnly request, optionally carrying the location string as GPSINFO, and reports the
 * reply to the listener as a TakePhotoResult. Reply handling matches TakePhotoCommand: AVAILSHOTS
 * is stored, RemainRecTime and FileCount only have to parse, and the first field that fails ends
 * the call with onFailed code 150. Only the ActionType value differs from TakePhotoCommand.
 */
package com.samsung.android.sdk.gear360.core.command.camera;

import com.samsung.android.sdk.gear360.core.command.AbstractCommand;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.data.Location;
import com.samsung.android.sdk.gear360.core.data.TakePhotoResult;
import com.samsung.android.sdk.gear360.util.Debug;

import java.util.HashMap;

import org.cybergarage.upnp.Action;

/**
 * Handles the X_ShotOnly action by UPnP.
 */
public class TakePhotoOnlyCommand extends AbstractCommand
{
    private static final String logTag = TakePhotoOnlyCommand.class.getSimpleName();
    private CommandListener<TakePhotoResult> listener;
    private Location location;

    public TakePhotoOnlyCommand(CommandId commandId, CommandListener<TakePhotoResult> listener, Object... data)
    {
        super(commandId);

        this.listener = listener;

        // data[0] must exist; passing null there is accepted and simply omits GPSINFO from
        // getSendData.
        location = (Location) data[0];
    }

    @Override
    public Object getSendData()
    {
        HashMap<String, String> dataSet = new HashMap<>();
        dataSet.put("ActionType", "X_ShotOnly");

        if (location != null)
        {
            // The GPSINFO text is whatever Location.toString returns when the map is built, not at
            // construction.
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

            TakePhotoResult takePhotoResult = new TakePhotoResult();

            action.getArgumentValue("AFSHOTRESULT");

            int availShots;
            try
            {
                // A null or non-numeric AVAILSHOTS such as "-" throws NumberFormatException, logs
                // a warning, and fails the command before RemainRecTime or FileCount are checked.
                availShots = Integer.parseInt( action.getArgumentValue("AVAILSHOTS") );
            }
            catch (NumberFormatException e)
            {
                Debug.logWarning(logTag, "Fail to parse AVAILSHOTS. AVAILSHOTS = " + action.getArgumentValue("AVAILSHOTS"));
                listener.onFailed(150, "Fail to parse AVAILSHOTS. AVAILSHOTS = " + action.getArgumentValue("AVAILSHOTS"));
                return;
            }
            takePhotoResult.setAvailableShots(availShots);

            // The following values are only validated, not stored
            try
            {
                // Checked in the order RemainRecTime then FileCount; if both are malformed, only
                // the RemainRecTime failure is reported.
                Integer.parseInt( action.getArgumentValue("RemainRecTime") );
            }
            catch (NumberFormatException e)
            {
                Debug.logError(logTag, "Fail to parse RemainRecTime. RemainRecTime = " + action.getArgumentValue("RemainRecTime"));
                listener.onFailed(150, "Fail to parse RemainRecTime. RemainRecTime = " + action.getArgumentValue("RemainRecTime"));
                return;
            }

            try
            {
                Integer.parseInt( action.getArgumentValue("FileCount") );
            }
            catch (NumberFormatException e)
            {
                Debug.logError(logTag, "Fail to parse FileCount. FileCount = " + action.getArgumentValue("FileCount"));
                listener.onFailed(150, "Fail to parse FileCount. FileCount = " + action.getArgumentValue("FileCount"));
                return;
            }

            // The listener gets exactly one callback per reply: this one or a single onFailed.
            listener.onDataReceived(takePhotoResult);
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
