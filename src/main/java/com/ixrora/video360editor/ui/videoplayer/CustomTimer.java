/*
 * A wall-clock stopwatch based on System.currentTimeMillis. start sets the origin and pause
 * freezes the elapsed value. resume shifts the origin back by the frozen value so counting
 * continues. terminate freezes the value for good, after which start, pause and resume only log a
 * message.
 */
package com.ixrora.video360editor.ui.videoplayer;

import com.ixrora.video360editor.common.AppLog;

public class CustomTimer {
    private long startTime = 0;
    private boolean running = false;
    private long elapsed = 0;
    private long elapsedOffset = 0;
    private boolean stopped = false;

    public void start() {
        // Calling start again restarts counting from zero. The elapsedOffset from an earlier pause
        // is kept, and only resume reads it.
        if (!stopped) {
            startTime = System.currentTimeMillis();
            running = true;
            stopped = false;
        } else {
            AppLog.log("CustomTimer", "Timer is stopped");
        }
    }

    public void pause() {
        if (!stopped) {
            captureElapsed();
            // Example: paused at 1500 ms, a resume at time T sets startTime to T-1500, so the
            // reading continues from 1500.
            elapsedOffset = elapsed;
        } else {
            AppLog.log("CustomTimer", "Timer is stopped");
        }
    }

    public boolean isPaused() {
        if (stopped) {
            AppLog.log("CustomTimer", "Timer is stopped");
        }
        // Paused just means not running, so a timer that was never started or was terminated also
        // reports paused.
        return !running;
    }

    public void resume() {
        if (!stopped) {
            running = true;
            startTime = System.currentTimeMillis() - elapsedOffset;
        } else {
            AppLog.log("CustomTimer", "Timer is stopped");
        }
    }

    public long getElapsedTime() {
        if (running) {
            return System.currentTimeMillis() - startTime;
        } else {
            // While not running, the last captured value is returned; it is 0 before any pause.
            return elapsed;
        }
    }

    public void terminate() {
        captureElapsed();
        stopped = true;
    }

    private void captureElapsed() {
        elapsed = getElapsedTime();
        running = false;
    }
}
