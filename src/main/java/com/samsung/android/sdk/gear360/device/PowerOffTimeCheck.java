/*
 * Tracks how long the connection has been idle and reports that time to the camera in seconds.
 * Each time update from the connection manager resets lastUpdateTime. When the camera sends an
 * "Auto Power Off" event, the handler replies with the seconds since that reset, or with 0 while
 * any operation is registered as blocking power off. release() unregisters both listeners.
 */
package com.samsung.android.sdk.gear360.device;

import com.samsung.android.sdk.gear360.core.command.CommandFactory;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.core.connection.ConnectionManager;
import com.samsung.android.sdk.gear360.core.connection.event.DeviceEventListener;
import com.samsung.android.sdk.gear360.util.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class checks the idle time.
 * 
 */

class PowerOffTimeCheck {

    private ConnectionManager connectionManager;
    private CommandFactory commandFactory;

	private DeviceEventListener eventListener;
	/**
	 * Forwards connection time updates to onTimeUpdated, which restarts the idle clock.
	 */
	private ConnectionManager.TimeUpdateListener timeUpdateListener = new ConnectionManager.TimeUpdateListener() {

		@Override
		public final void onUpdated() {
			PowerOffTimeCheck.this.onTimeUpdated();
		}
	};
	/**
	 * Holds the blocking operations that are active now. Each value appears at most once, because
	 * setPowerOffBlocked checks contains before adding.
	 */
	private List<PowerOffBlocker> blockers = Collections.synchronizedList(new ArrayList<PowerOffBlocker>());
    /**
     * Set at construction, so idle time counts from creation until the first time update.
     */
    private long lastUpdateTime = System.currentTimeMillis();

    PowerOffTimeCheck(ConnectionManager connectionManager, CommandFactory commandFactory) {
    	// Set Connection Manager.
        this.connectionManager = connectionManager;
        this.commandFactory = commandFactory;

        // Register Event Listener
        if (this.connectionManager != null && eventListener == null) {
            eventListener = new DeviceEventListener() {

                @Override
                public final int[] getInterestEventIdList() {
                    return new int[]{CommandId.POWER_OFF_TIME_CHECK_UPDATE_CAMERA_PHONE.getValue()};
                }

                @Override
                public final void onEventReceived(int eventId, Object... eventData) {
                    if (eventId == CommandId.POWER_OFF_TIME_CHECK_UPDATE_CAMERA_PHONE.getValue()) {
                        // Events with any other payload are ignored. The comparison ignores case,
                        // and the first element is cast to String.
                        if (eventData != null && eventData.length > 0 && "Auto Power Off".equalsIgnoreCase((String) eventData[0])) {
                            Debug.debug("Auto power off time was reached and the message was received");
                            PowerOffTimeCheck.this.connectionManager.send(PowerOffTimeCheck.this.commandFactory.createCommand(CommandId.SET_TOUCH_TIME_INFORMATION_PHONE_CAMERA, null, Integer.valueOf(PowerOffTimeCheck.this.getIdleSeconds())));
                        }
                    }
                }
            };
            this.connectionManager.registerEventListener(eventListener);
        }

        this.connectionManager.registerTimeUpdateListener(timeUpdateListener);
    }

    final void release() {
    	// Release.
        if (connectionManager != null && eventListener != null) {
            connectionManager.unregisterEventListener(eventListener);
        }
        // Cleared so that a later release call skips unregistering it a second time.
        eventListener = null;

        connectionManager.unregisterTimeUpdateListener(timeUpdateListener);
    }

    /**
     * Sets a flag that blocks the automatic power off for a camera operation.
     * @param enable If true, automatic power off is disabled for the item.
     *               Otherwise, automatic power off is enabled again for it.
     */
    final synchronized void setPowerOffBlocked(PowerOffBlocker check, boolean enable) {
        if (check == null) {
            Debug.error("Check item is null");
            return;
        }

        // Repeated enables or disables of the same item change nothing, so one disable undoes any
        // number of enables.
        if (enable && !blockers.contains(check)) {
            Debug.debug("Power off was disabled for " + check.name());
            blockers.add(check);
        } else if (!enable && blockers.contains(check)) {
            Debug.debug("Power off was enabled for " + check.name());
            blockers.remove(check);
        }
    }

    final synchronized void onTimeUpdated() {
        Debug.debug("Event occurred. Time was updated");
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * The division truncates to whole seconds, so 2,999 ms since the last update gives 2.
     */
    private synchronized int getIdleSeconds() {
        // Idle time is reported only when no operation blocks power off.
        if (blockers.isEmpty()) {
            int diff = (int) ((System.currentTimeMillis() - lastUpdateTime) / 1000);
            Debug.debug("Time diff: " + diff);
            return diff;
        }

        return 0;
    }

    enum PowerOffBlocker {
        /**
         * These are the operations that can hold off automatic power off while they run.
         */
        VIDEO_PLAY, FILE_COPY, IMAGE_PREVIEW
    }
}
