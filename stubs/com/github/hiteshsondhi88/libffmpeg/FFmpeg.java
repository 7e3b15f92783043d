// Stand-in for the FFmpeg Android library (not served): runs the host's `ffmpeg` binary found on
// PATH (Debian's /usr/bin/ffmpeg) instead of a bundled one. Every callback is delivered on the main
// thread, through a Handler on the main Looper, in the order it happened.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static FFmpeg instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String binary = "ffmpeg";
    private boolean running = false;

    private FFmpeg() {
    }

    /**
     * The context argument is ignored in this stub, while the library keeps it to install its
     * bundled binary.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Succeeds when an executable `ffmpeg` is found in a PATH directory, fails otherwise.
     */
    public void loadBinary(final LoadBinaryResponseHandler responseHandler) throws FFmpegNotSupportedException {
        // Unlike the library, which throws FFmpegNotSupportedException on a CPU it has no binary
        // for, this stub never throws. A missing ffmpeg on PATH shows up only as onFailure, posted
        // to the main Looper.
        String found = null;
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                File candidate = new File(dir, "ffmpeg");
                if (candidate.isFile() && candidate.canExecute()) {
                    found = candidate.getAbsolutePath();
                    break;
                }
            }
        }
        final boolean success = found != null;
        if (success) {
            binary = found;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    responseHandler.onSuccess();
                } else {
                    responseHandler.onFailure();
                }
            }
        });
    }

    /**
     * Runs ffmpeg with the given arguments on a background thread, stdin closed. onStart, then
     * onProgress for each output line, then onSuccess (exit code 0) or onFailure with the whole
     * output, then onFinish.
     */
    public void execute(String[] cmd, final ExecuteBinaryResponseHandler responseHandler) throws FFmpegCommandAlreadyRunningException {
        synchronized (this) {
            if (running) {
                throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running, you are only allowed to run single command at a time");
            }
            running = true;
        }
        final List<String> command = new ArrayList<>();
        command.add(binary);
        command.addAll(Arrays.asList(cmd));

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                post(responseHandler, 0, null);
                StringBuilder output = new StringBuilder();
                boolean success = false;
                try {
                    ProcessBuilder builder = new ProcessBuilder(command);
                    builder.redirectErrorStream(true);
                    Process process = builder.start();
                    process.getOutputStream().close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        post(responseHandler, 1, line);
                    }
                    reader.close();
                    success = process.waitFor() == 0;
                } catch (IOException e) {
                    output.append(e.getMessage());
                } catch (InterruptedException e) {
                    output.append(e.getMessage());
                }
                synchronized (FFmpeg.this) {
                    running = false;
                }
                post(responseHandler, success ? 2 : 3, output.toString());
                post(responseHandler, 4, null);
            }
        }, "ffmpeg");
        thread.setDaemon(true);
        thread.start();
    }

    // 0 onStart, 1 onProgress, 2 onSuccess, 3 onFailure, 4 onFinish
    private void post(final ExecuteBinaryResponseHandler responseHandler, final int callback, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (callback) {
                    case 0:
                        responseHandler.onStart();
                        break;
                    case 1:
                        responseHandler.onProgress(message);
                        break;
                    case 2:
                        responseHandler.onSuccess(message);
                        break;
                    case 3:
                        responseHandler.onFailure(message);
                        break;
                    default:
                        responseHandler.onFinish();
                        break;
                }
            }
        });
    }
}
