/*
 * Builds an audio file that repeats one input several times, using ffmpeg's concat demuxer over a
 * text list written to the app cache directory. A single static flag allows only one loop job in
 * the whole process. It is set in loopAudio and cleared on the main thread when the job finishes,
 * or when setup or ffmpeg fails. The static duration field carries the expected total length from
 * setup to the progress callback.
 */
package com.ixrora.video360editor.media.operations;

import android.content.Context;
import android.util.Log;

import com.ixrora.video360editor.common.CompletionHandlerErrorProgress;
import com.ixrora.video360editor.common.CompletionHandlerProgress;
import com.ixrora.video360editor.media.ffmpeg.FFmpegManager;
import com.ixrora.video360editor.utils.UtilsAndroid;
import com.ixrora.video360editor.utils.UtilsFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioLooper {

    private static final String TAG = "AudioLooper";
    /**
     * Written by each job's setup and read by its progress callback, so it is valid for the one
     * job the flag allows.
     */
    private static double duration;
    private static AtomicBoolean isLoopingAudio = new AtomicBoolean(false);

    /**
     * Returns false and does nothing while another loop job is running. Otherwise it starts the
     * job and returns true, and completion is reported through the handler.
     */
    public static boolean loopAudio(Context context, String inputFilePath, int inputFileDurationInMS, String outputFilePath,
                                    int nbLoops, CompletionHandlerProgress handler) {
        boolean ret = true;
        if (isLoopingAudio.get()) {
            ret =  false;
        } else {
            isLoopingAudio.set(true);
            UtilsFile.deleteFileIfExists(outputFilePath);
            String formatedInputPath = UtilsFile.formatPathForFFmpeg(inputFilePath);
            try {
                loopAudioInternal(context, formatedInputPath, inputFileDurationInMS, outputFilePath, nbLoops, handler);
            } catch (RuntimeException e) {
                isLoopingAudio.set(false);
                throw e;
            }
            ret = true;
        }
        return ret;
    }

    private static void loopAudioInternal(final Context context,
                                          final String inputFilePath,
                                          final int durationInMS,
                                          final String outputFilePath,
                                          final int nbLoops,
                                          final CompletionHandlerProgress handler) {

        // The output is removed first because the command has no -y option to overwrite an
        // existing file.
        UtilsFile.deleteFileIfExists(outputFilePath);

        if (!UtilsFile.fileExists(inputFilePath)) {
            UtilsAndroid.throwException("file path does not exist : " + inputFilePath);
        }

        String finalCommand = "";
        String concatFilePath = "";

        // Length used for progress, e.g. 10000 ms with nbLoops 3 gives 40 s (nbLoops + 1 copies).
        duration = ((double) durationInMS / 1000) * (nbLoops + 1);

        try {
            concatFilePath = createConcatFile(context, inputFilePath, nbLoops);
        } catch (IOException e) {
            UtilsAndroid.throwException(e.getMessage());
        }

        // -safe 0 lets the list hold absolute paths, and -c copy joins the copies without
        // re-encoding.
        finalCommand += "-f concat -safe 0 -i " + concatFilePath;
        finalCommand += " -c copy " + outputFilePath;

        FFmpegManager.executeCommandAsync(finalCommand, "Concat", new CompletionHandlerErrorProgress() {

            @Override
            public void onFinish() {
                // The flag is cleared and the handler called on the main thread, in that order.
                UtilsAndroid.executeOnMainThread(context, new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Finished !");
                        isLoopingAudio.set(false);
                        handler.onFinish();
                    }
                });
            }

            @Override
            public void onProgressTime(String msg, double time) {
                double progress = 0;
                // A time of 0 reports 0 progress. Otherwise, for example, 20 s of a 40 s total
                // gives 0.5.
                if (time != 0) {
                    progress = time/duration;
                }
                handler.onProgress(progress);
            }

            @Override
            public void onError(String msg) {
                isLoopingAudio.set(false);
                UtilsAndroid.throwException(msg);
            }

        });
    }

    /**
     * The list has nbLoops + 1 lines of the form "file '<path>'". For example, nbLoops 2 gives
     * three copies. The fixed name concat.txt in the cache directory is deleted and created again
     * on every call. The checks after writing report a file that ended up missing, unreadable or
     * unwritable.
     */
    private static String createConcatFile(Context context, final String inputFilePath, int nbLoops) throws IOException {
        String concatFilePath = context.getCacheDir() + File.separator + "concat.txt";
        UtilsFile.deleteFileIfExists(concatFilePath);
        File concatFile = new File(concatFilePath);
        if (!concatFile.createNewFile()) {
            UtilsAndroid.throwException("Could not create concat file");
        }
        String concatFileContent = "file '" + inputFilePath + "' \n";
        for (int i = 0; i < nbLoops; i++) {
            concatFileContent += "file '" + inputFilePath + "' \n";
        }
        FileOutputStream concatStream = new FileOutputStream(concatFilePath);
        OutputStreamWriter concatWriter = new OutputStreamWriter(concatStream);
        try {
            concatWriter.write(concatFileContent);
            concatWriter.flush();
        } finally {
            concatWriter.close();
        }
        if (!concatFile.exists()) {
            UtilsAndroid.throwException("Concat file could not be created");
        }
        if (!concatFile.canRead()) {
            UtilsAndroid.throwException("Concat file cannot be read");
        }
        if (!concatFile.canWrite()) {
            UtilsAndroid.throwException("Concat file cannot be written");
        }
        return concatFilePath;
    }

}
