/*
 * Repeats one audio file end to end into a new file. It writes an FFmpeg concat list that names
 * the input several times, then stream-copies that list into the output. startLoop guards the job
 * with one static flag shared by all callers, removes the old output and checks the input. runLoop
 * then sets the static progress divisor, writes the list and starts the asynchronous run, whose
 * completion reaches the listener on the main thread.
 */
package com.ixrora.video360editor.media.ffmpeg2;

import android.content.Context;
import android.util.Log;

import com.ixrora.video360editor.common.DownloadListener;
import com.ixrora.video360editor.common.ProgressListener;
import com.ixrora.video360editor.media.ffmpeg.FFmpegManager;
import com.ixrora.video360editor.util.AppUtils;
import com.ixrora.video360editor.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioLooper
{
    /**
     * Length in seconds of the whole looped output, set by runLoop and read by the progress
     * callback; being static, it belongs to whichever loop ran last.
     */
    private static double totalDuration;
    /**
     * One busy flag for every caller, since startLoop and runLoop are static.
     */
    private static AtomicBoolean running = new AtomicBoolean(false);

    public AudioLooper()
    {
    }

    public static boolean startLoop(Context context, String fileInputPath, int inputDuration, String fileOutputPath, int times, ProgressListener listener)
    {
        // Returns false without doing any work while a loop runs; the flag is cleared in
        // onFinish, on the main thread, or when the input is missing or the concat run fails.
        if(running.get())
        {
            return false;
        }
        running.set(true);

        // The concat query passes no -y, so any leftover output is removed before the run.
        FileUtils.deleteFile(fileOutputPath);

        if(!FileUtils.fileExists(fileInputPath))
        {
            running.set(false);
            AppUtils.logAndThrow("file path does not exist : " + fileInputPath);
        }

        // Spaces are encoded before the path is written into the concat list.
        fileInputPath = FileUtils.encodeSpacesInUrl(fileInputPath);
        runLoop(context, fileInputPath, inputDuration, fileOutputPath, times, listener);
        return true;
    }

    private static void runLoop(final Context context, final String fileInputPath, final int inputDuration, String fileOutputPath, int times, final ProgressListener listener)
    {
        // Stays empty only when writing the list fails.
        String concatPath = "";

        // Progress divisor in seconds, with inputDuration in milliseconds: the list holds the input
        // times + 1 times, so 5000 ms with times 3 gives 20.0.
        totalDuration = inputDuration / 1000D * (times + 1);

        try
        {
            concatPath = writeConcatFile(context, fileInputPath, times);
        }
        catch(IOException e)
        {
            AppUtils.logAndThrow(e.getMessage());
        }

        // -safe 0 lets the list name absolute paths, and -c copy joins the repeats without
        // re-encoding.
        String query = "-f concat -safe 0 -i " + concatPath + " -c copy " + fileOutputPath;
        FFmpegManager.executeAsync(query, "Concat", new DownloadListener()
        {

            public void onError(String message)
            {
                running.set(false);
                AppUtils.logAndThrow(message);
            }

            public void onProgress(String message, double duration)
            {
                // A zero report skips the division, so a zero divisor (inputDuration 0) yields 0
                // rather than NaN; otherwise 10 s of 20.0 gives 0.5.
                if(duration != 0.0D)
                {
                    duration /= totalDuration;
                }
                else
                {
                    duration = 0.0D;
                }
                listener.onProgress(duration);
            }

            public void onFinish()
            {
                // Completion is posted to the main thread, where the flag is cleared before the
                // listener so it may start another loop.
                AppUtils.runOnMainThread(context, new Runnable() {

                    public void run()
                    {
                        Log.d("AudioLooper", "Finished !");
                        running.set(false);
                        listener.onFinish();
                    }
                });
            }


        });
    }

    private static String writeConcatFile(Context context, String filePath, int times) throws IOException {
        String content = "";
        // The list always goes to the same cache file name that VideoConcatDemuxer uses, so each
        // write replaces the previous list.
        String concatPath = context.getCacheDir() + File.separator + "concat.txt";

        // createNewFile returns false when the file already exists, so the old list is deleted
        // first.
        FileUtils.deleteFile(concatPath);

        File file = new File(concatPath);

        if(!file.createNewFile())
        {
            AppUtils.logAndThrow("Could not create concat file");
        }

        // The input is listed once, then once more for every requested repetition
        content = content + "file '" + filePath + "' \n";

        // With times 3 the list ends up with four lines.
        for(int i = 0; i < times; i++)
        {
            content = content + "file '" + filePath + "' \n";
        }

        FileOutputStream stream = new FileOutputStream(concatPath);

        OutputStreamWriter writer = new OutputStreamWriter(stream);
        try
        {
            writer.write(content);
            writer.flush();
        }
        finally
        {
            writer.close();
        }

        // The written file must exist and be readable and writable before its path is handed to
        // FFmpeg.
        if(!file.exists())
        {
            AppUtils.logAndThrow("Concat file could not be created");
        }

        if(!file.canRead())
        {
            AppUtils.logAndThrow("Concat file cannot be read");
        }

        if(!file.canWrite())
        {
            AppUtils.logAndThrow("Concat file cannot be written");
        }

        return concatPath;
    }

}
