/*
 * Builds X_IntervalShot requests that start or stop a time-lapse, picking the operation from the
 * command id, and maps the camera's reply to a RecordingResult. getSendData adds GPSINFO when a
 * location exists, plus an OperationValue of START or STOP for the two time-lapse command ids.
 * raiseResponse stores RemainRecTime and requires AVAILSHOTS and FileCount to parse, failing with
 * code 150 on the first bad field.
 */
package com.samsung.android.sdk.gear360.core.command.camera;

import com.samsung.android.sdk.gear360.core.command.AbstractCommand;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.data.Location;
import com.samsung.android.sdk.gear360.core.data.RecordingResult;
import com.samsung.android.sdk.gear360.core.data.TimeLapseOperation;
import com.samsung.android.sdk.gear360.util.Debug;

import java.util.HashMap;

import org.cybergarage.upnp.Action;

public class TimeLapseOperationCommand extends AbstractCommand
{
    private final static String logTag = TimeLapseOperationCommand.class.getSimpleName();
    private CommandListener<RecordingResult> listener;
    private Location location;

    public TimeLapseOperationCommand(CommandId commandId, CommandListener<RecordingResult> listener, Object... data)
    {
        super(commandId);

        this.listener = listener;

        // The length check makes the location optional: a command can be built with no extra
        // arguments, leaving location null and GPSINFO out.
        if (data.length > 0)
        {
            location = (Location) data[0];
        }
    }

    @Override
    public Object getSendData()
    {
        // Values are typed Object so the OperationValue from TimeLapseOperation.getValue can be
        // stored as returned, without converting it to a string.
        HashMap<String, Object> dataSet = new HashMap<>();
        dataSet.put("ActionType", "X_IntervalShot");

        if (location != null)
        {
            dataSet.put("GPSINFO", location.toString());
        }

        // Any command id other than these two leaves OperationValue out of the map, so the request
        // carries only ActionType and possibly GPSINFO.
        if (mCommandId == CommandId.START_TIME_LAPSE_REQUEST_PHONE_CAMERA)
        {
            dataSet.put("OperationValue", TimeLapseOperation.START.getValue());
        }
        else if(mCommandId == CommandId.STOP_TIME_LAPSE_REQUEST_PHONE_CAMERA)
        {
            dataSet.put("OperationValue", TimeLapseOperation.STOP.getValue());
        }

        return dataSet;
    }

    @Override
    public void raiseResponse(Object response)
    {
        if (listener != null)
        {
            Action action = (Action) response;

            RecordingResult recordingResult = new RecordingResult();

            int remainRecTime;
            try
            {
                // For example "600" stores 600; a null or non-numeric value throws
                // NumberFormatException and the listener only gets onFailed.
                remainRecTime = Integer.parseInt(action.getArgumentValue("RemainRecTime"));
            }
            catch (NumberFormatException e)
            {
                Debug.logError(logTag, "Fail to parse RemainRecTime. RemainRecTime = " + action.getArgumentValue("RemainRecTime"));
                listener.onFailed(150, "Fail to parse RemainRecTime. RemainRecTime = " + action.getArgumentValue("RemainRecTime"));
                return;
            }
            recordingResult.setRemainRecTime(remainRecTime);

            // The following values are only validated, not stored
            try
            {
                // Parsed only to reject a malformed AVAILSHOTS; a failure here discards the
                // RemainRecTime already stored in recordingResult.
                Integer.parseInt( action.getArgumentValue("AVAILSHOTS") );
            }
            catch (NumberFormatException e)
            {
                Debug.logError(logTag, "Fail to parse AVAILSHOTS. AVAILSHOTS = " + action.getArgumentValue("AVAILSHOTS"));
                listener.onFailed(150, "Fail to parse AVAILSHOTS. AVAILSHOTS = " + action.getArgumentValue("AVAILSHOTS"));
                return;
            }

            action.getArgumentValue("FileURL");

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


            // Reached only after RemainRecTime, AVAILSHOTS and FileCount all parsed.
            listener.onDataReceived(recordingResult);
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
