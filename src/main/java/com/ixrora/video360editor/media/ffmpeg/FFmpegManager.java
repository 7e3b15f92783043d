/*
 * Runs FFmpeg command lines through the libffmpeg wrapper from static methods. init must run
 * first: it sets the FFmpeg instance, the out-of-space listener and the task manager every command
 * is queued on, and loads the binary. execute queues a command and blocks its caller until it
 * succeeds or fails, while executeAsync returns at once; both go through runCommand, which splits
 * the command into parameters, starts FFmpeg, reports clamped progress from its "time=" output and
 * waits on its own semaphore until a result callback arrives.
 */
package com.ixrora.video360editor.media.ffmpeg;

import android.content.Context;
import android.util.Log;

import com.ixrora.video360editor.common.DownloadListener;
import com.ixrora.video360editor.common.TaskManager;
import com.ixrora.video360editor.util.AppUtils;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;

import java.util.Scanner;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

public class FFmpegManager {

    private static FFmpeg ffmpeg;
    private static OutOfSpaceListener outOfSpaceListener;
    private static TaskManager taskManager;
    /**
     * Shared by all commands and reset to 0 at the start of each one.
     */
    private static double lastProgress;

    public static void init(Context context, OutOfSpaceListener oosListener) {

        ffmpeg = FFmpeg.getInstance(context);
        outOfSpaceListener = oosListener;
        taskManager = new TaskManager("FFmpeg");
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    throw new RuntimeException("Failed to initialize FFmpeg");
                }
                @Override
                public void onSuccess() {
                    Log.d("FFmpegManager", "FFmpeg initialized");
                }
            });

        } catch (FFmpegNotSupportedException e) {
            throw new RuntimeException("FFmpeg is not supported on this device");
        }
    }

    public static void execute(final String command, final String tag, final DownloadListener listener) {

        // A leading space would make split give an empty first parameter, e.g. " -i a.mp4" becomes
        // "", "-i", "a.mp4".
        if (command.startsWith(" ")) AppUtils.logAndThrow("Command cannot start with a space");

        // Released by the command callbacks once the command has succeeded or failed
        final Semaphore callerLock = new Semaphore(0);
        taskManager.execute(new Runnable() {
            @Override
            public void run() {
                runCommand(command, tag, callerLock, listener);
            }
        });
        try {
            // Waits here until onSuccess, onFailure or the already-running error releases the
            // lock.
            callerLock.acquire();
        } catch (InterruptedException e) {
            AppUtils.logAndThrow(e.getMessage());
        }
    }

    public static void executeAsync(final String command, final String tag, final DownloadListener listener) {

        taskManager.execute(new Runnable() {
            @Override
            public void run() {
                runCommand(command, tag, null, listener);
            }
        });
    }

    private static void runCommand(final String command, final String tag, final Semaphore callerLock, final DownloadListener listener) {

        try {
            // Holds the queued runnable until a result callback releases it, so the task does not
            // end before the command does.
            final Semaphore executionLock = new Semaphore(0);
            // Parameters are separated by spaces; "%20" stands for a space inside a parameter
            String[] parameters = command.split(" ");
            for (int i = 0; i < parameters.length; i++) {
                // Example: "-i my%20clip.mp4" becomes the two parameters "-i" and "my clip.mp4".
                parameters[i] = parameters[i].replace("%20", " ");
            }
            Log.d("FFmpegManager", "-------FFMPEG : Preparing command : " + tag);
            Log.d("FFmpegManager", "-------FFMPEG : parameters : ");
            for (String s : parameters) {
                Log.d("FFmpegManager", s);
            }
            Log.d("FFmpegManager", "------------------------------------------------");
            Log.d("FFmpegManager", "-------FFMPEG : Executing command : " + tag);

            lastProgress = 0;
            ffmpeg.execute(parameters, new ExecuteBinaryResponseHandler() {

                @Override
                public void onStart() {
                    Log.d("FFmpegManager", "FFmpeg " + tag + " started");
                }

                @Override
                public void onProgress(String message) {
                    Log.d("FFmpegManager", "FFmpeg " + tag + " progress : " + message);
                    double progress = parseProgressTime(message);
                    // Progress never moves backwards within a command: a line without a readable
                    // time parses as 0 and reports the last value, say 12.5, again.
                    if (progress < lastProgress) {
                        progress = lastProgress;
                    } else {
                        lastProgress = progress;
                    }
                    listener.onProgress(message, progress);
                }

                @Override
                public void onSuccess(String message) {
                    Log.d("FFmpegManager", "FFmpeg " + tag + " success : " + message);
                    listener.onFinish();
                    executionLock.release();
                    if (callerLock != null) callerLock.release();
                }

                @Override
                public void onFailure(String message) {
                    // An out-of-space failure goes only to the global listener, not to this
                    // command's onError, and is reported nowhere if none was set; the locks are
                    // released in either case.
                    if (message.contains("No space left on device")) {
                        if (outOfSpaceListener != null) {
                            outOfSpaceListener.onOutOfSpace();
                        }
                    } else {
                        listener.onError(message);
                    }
                    executionLock.release();
                    if (callerLock != null) callerLock.release();
                }

                @Override
                public void onFinish() {
                    Log.d("FFmpegManager", "FFmpeg " + tag + " finished");
                }
            });

            executionLock.acquire();
        } catch (FFmpegCommandAlreadyRunningException e) {
            // ffmpeg.execute threw, so no callback will release the caller; it is released here
            // and executionLock is never waited on.
            if (callerLock != null) callerLock.release();
            AppUtils.logAndThrow(e.getMessage());
        } catch (InterruptedException e) {
            AppUtils.logAndThrow(e.getMessage());
        }
    }

    // Reads the "time=hh:mm:ss.xx" value of an FFmpeg progress line, in seconds
    private static double parseProgressTime(String data) {

        double totalTime = 0;
        try {
            // Example: "frame=90 time=00:01:02.50 bitrate=..." gives 0*3600 + 1*60 + 2.5 = 62.5
            // seconds. A missing or malformed time, such as "time=N/A" matching an empty string,
            // makes parsing throw and returns 0.
            String time = new Scanner(data).findWithinHorizon(Pattern.compile("(?<=time=)[\\d:.]*"), 0);
            if (time != null) {
                String[] array = time.split(":");
                totalTime = (Integer.parseInt(array[0]) * 3600) + (Integer.parseInt(array[1]) * 60) + Double.parseDouble(array[2]);
            }
        } catch (Exception e) {
        }
        return totalTime;
    }
}
