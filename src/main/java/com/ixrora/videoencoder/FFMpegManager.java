/*
 * Runs FFmpeg command lines through the libffmpeg wrapper and blocks the caller until each command
 * ends, letting only one command run at a time. execute splits the command on spaces, so any
 * argument that contains spaces must first pass through encodeSpaces, which turns them into %20
 * for execute to turn back. While a command runs, progress is parsed from the time= field of its
 * output into microseconds. That value is kept in a field that getProgress reads and is also
 * passed to the listener. load must be called before execute, since it sets the ffmpeg field.
 */
package com.ixrora.videoencoder;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;

import java.math.BigDecimal;
import java.util.Scanner;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

@SuppressWarnings("WeakerAccess")
public class FFMpegManager {

    private String errorMessage;
    private FFmpeg ffmpeg;
    private Semaphore commandSemaphore = new Semaphore(1);
    private long progressUs;

    FFMpegManager() { }

    void load(Context context) throws Exception {
        ffmpeg = FFmpeg.getInstance(context);
        ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
            @Override
            public void onFailure() {
                Log.e("avcl.ve.FFmpegManager", "Failed to initialize FFmpeg");
            }
            @Override
            public void onSuccess() { }
        });
    }

    long getProgress() {
        return progressUs;
    }

    @SuppressWarnings("SameParameterValue")
    void execute(String command, final long durationInUs, @NonNull final ProgressListener progressListener) throws Exception {
        // Only leading spaces are stripped; trailing or repeated spaces still produce empty
        // arguments after the split.
        while (command.startsWith(" ") && !command.isEmpty()) {
            command = command.substring(1);
        }

        if (command.isEmpty()) {
            throw new Exception("Command cannot be empty");
        }

        Log.d("avcl.ve.FFmpegManager", "Starting FFMPEG: " + command);
        String[] cmd = command.split(" ");
        // Spaces have been encoded as "%20", this changes them back to spaces to make ffmpeg happy
        for (int i = 0; i < cmd.length; i++) {
            cmd[i] = cmd[i].replace("%20", " ");
        }

        // Serializes commands: a second caller waits here until a callback of the running command,
        // or the catch below, releases the permit.
        commandSemaphore.acquire();
        // Starts with no permits, so the wait further down blocks until onSuccess or onFailure
        // releases one.
        final Semaphore done = new Semaphore(0);
        progressUs = 0;
        try {
        ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

            private long parseProgressTime(String s) {
                long totalTime = 0;
                // Parse the progress time from the string output
                try {
                    Scanner scanner = new Scanner(s);
                    // The lookbehind takes only the digits, colons and dots after time=; with no
                    // match, totalTime stays 0.
                    String match = scanner.findWithinHorizon(Pattern.compile("(?<=time=)[\\d:.]*", Pattern.CASE_INSENSITIVE), 0);
                    if (match != null) {
                        String[] parts = match.split(":");
                        // For example, time=00:01:02.50 gives 0*3600 + 1*60 + 2.5 = 62.5 seconds,
                        // stored as 62,500,000 µs.
                        float time = (Float.parseFloat(parts[0]) * 3600) + (Float.parseFloat(parts[1]) * 60) + Float.parseFloat(parts[2]);
                        totalTime = (long)(1000 * time * 1000);
                    }
                } catch (Exception e) {
                    // Time parsing failed, so just log and continue.
                    Log.w("avcl.ve.FFmpegManager", "Time parsing failed", e);
                }
                return totalTime;
            }

            private void updateProgress(String msg) {
                long time = parseProgressTime(msg);
                // Only larger values are kept, so progress never goes backward and lines that
                // parse to 0 change nothing.
                if (time > progressUs) {
                    progressUs = time;
                }
            }

            @Override
            public void onFinish() {}

            // Progress output
            @Override
            public void onProgress(String s) {
                updateProgress(s);
                progressListener.onProgress(progressUs, durationInUs);
            }

            @Override
            public void onSuccess(String s) {
                updateProgress(s);
                // Success
                commandSemaphore.release();
                done.release();
            }

            // Failure
            @Override
            public void onFailure(String s) {
                // Kept in a field because the callback cannot throw to the caller. execute
                // rethrows it after the wait and clears it first, so the next command starts
                // without it.
                errorMessage = s;
                commandSemaphore.release();
                done.release();
            }

            @Override
            public void onStart() {}
        });
        } catch (Exception e) {
            // Releases the command permit if starting the command throws, so later commands are
            // not locked out. done is never released on this path, and the method leaves before
            // waiting on it.
            commandSemaphore.release();
            throw e;
        }

        done.acquire();

        if (errorMessage != null) {
            String tmpErrorMessage = errorMessage;
            errorMessage = null;
            throw new Exception(tmpErrorMessage);
        }
    }

    /**
     * Convert microseconds to FFMpeg time:
     *  hours:minutes:seconds.microseconds
     * @return String time
     */
    public static String formatTime(long microseconds) {
        // For example, 3,723,500,000 µs gives seconds 3723, minutes 62 and hours 1, printed as
        // 1:2:3 with minutes and seconds taken modulo 60.
        long seconds = microseconds / 1000000L;
        long minutes = seconds / 60L;
        long hours = minutes / 60L;

        String sMicroseconds = BigDecimal.valueOf((double)microseconds / 1000000d).toPlainString();
        int microsecondsOffset = sMicroseconds.indexOf(".");
        // Keeps the dot and the digits after it from the decimal seconds. So 3723.5 contributes
        // .5, and a whole 2,000,000 µs becomes 2.0 and contributes .0.
        sMicroseconds = sMicroseconds.substring(microsecondsOffset);

        return hours
                + ":"
                + (minutes % 60L)
                + ":"
                + (seconds % 60L)
                + sMicroseconds;
    }

    public static String formatMicros(long micros) {
        // Multiplies by 1000 before formatting, so 1500 becomes formatTime(1,500,000), which is
        // 0:0:1.5.
        return formatTime(micros * 1000L);
    }

    public static String encodeSpaces(String s) {
        return s.replace(" ", "%20");
    }

    interface ProgressListener {
        boolean onProgress(long timeProcessedUs, long durationUs);
    }
}
