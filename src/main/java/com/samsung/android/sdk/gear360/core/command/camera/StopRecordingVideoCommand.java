/*
 * Sends a StopRecord request and converts the camera's reply into a RecordingResult carrying the
 * remaining recording time. raiseResponse first parses RemainRecTime into the result. It then
 * checks that AVAILSHOTS, StopRecTime and FileCount also parse as integers, in that order. The
 * first one that fails stops processing and reports onFailed with code 150, so each reply yields
 * either one onFailed or one onDataReceived. raiseError passes errors straight to the listener.
 */
package com.samsung.android.sdk.gear360.core.command.camera;

import com.samsung.android.sdk.gear360.core.command.AbstractCommand;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.data.RecordingResult;
import com.samsung.android.sdk.gear360.util.Debug;

import java.util.HashMap;

import org.cybergarage.upnp.Action;

/**
 * Handles the StopRecord action by UPnP.
 *
 */
public class StopRecordingVideoCommand extends AbstractCommand
{
    private static final String logTag = StopRecordingVideoCommand.class.getSimpleName();
    /**
     * May be null; then every response and error is dropped without any parsing.
     */
    private CommandListener<RecordingResult> listener;

    public StopRecordingVideoCommand(CommandId commandId, CommandListener<RecordingResult> listener)
    {
        super(commandId);

        this.listener = listener;
    }

    @Override
    public Object getSendData()
    {
        HashMap<String, String> dataSet = new HashMap<>();
        dataSet.put("ActionType", "StopRecord");

        return dataSet;
    }

    @Override
    public void raiseResponse(Object response)
    {
        if (listener != null)
        {
            Action action = (Action) response;

            // Created before any parsing; if a later check fails it is discarded, so a partly
            // filled result never reaches the listener.
            RecordingResult recordingResult = new RecordingResult();

            int remainRecTime;
            try
            {
                // parseInt throws NumberFormatException for null as well as for non-numeric text,
                // so null or "" takes the failure path, while "1800" stores 1800.
                remainRecTime = Integer.parseInt( action.getArgumentValue("RemainRecTime") );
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
                // Even though the parsed value is thrown away, an AVAILSHOTS such as "n/a" still
                // fails the whole command after RemainRecTime has already parsed.
                Integer.parseInt( action.getArgumentValue("AVAILSHOTS") );
            }
            catch (NumberFormatException e)
            {
                Debug.logError(logTag, "Fail to parse AVAILSHOTS. AVAILSHOTS = " + action.getArgumentValue("AVAILSHOTS"));
                listener.onFailed(150, "Fail to parse AVAILSHOTS. AVAILSHOTS = " + action.getArgumentValue("AVAILSHOTS"));
                return;
            }

            try
            {
                Integer.parseInt( action.getArgumentValue("StopRecTime") );
            }
            catch (NumberFormatException e)
            {
                Debug.logError(logTag, "Fail to parse StopRecTime. StopRecTime = " + action.getArgumentValue("StopRecTime"));
                listener.onFailed(150, "Fail to parse StopRecTime. StopRecTime = " + action.getArgumentValue("StopRecTime"));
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

            // Reached only when all four integer fields parsed.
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
