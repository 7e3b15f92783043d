package com.ixrora.video360editor.data;

import android.content.Context;
import android.content.res.Resources;

import com.ixrora.video360editor.R;
import com.ixrora.video360editor.media.audio.AudioFormat;
import com.ixrora.video360editor.util.AppUtils;
import com.ixrora.video360editor.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Utility class that return various paths of used files
 */
public class MediaFiles {

    // samples urls
    public static final String[] sampleUrls = {
            "http://cdn.example/v360_samples/v360_kitesurfing.mp4",
            "http://cdn.example/v360_samples/v360_kitesurfing2.mp4",
            "http://cdn.example/v360_samples/v360_on_the_dock.mp4",
            "http://cdn.example/v360_samples/v360_swimming_offshore.mp4"
    };

    // paths of sample files
    public static String[] samplePaths;

    // jingles dir in internal storage
    private static String jingleDir;

    // paths of copied jingles
    private static List<String> jinglePaths;

    // get paths to download samples
    public static void prepareSamplePaths() {
        // Paths are built only once. They keep the storage root that was chosen at the first call,
        // even if the storage setting changes later.
        if (samplePaths == null) {
            samplePaths = new String[sampleUrls.length];

            for (int i = 0; i < sampleUrls.length; i++) {
                samplePaths[i] = getSamplePath(sampleUrls[i]);
            }
        }
    }

    // check if given path is a sample path
    public static boolean isSamplePath(String mediaUrl) {
        boolean isSample = false;

        // prepareSamplePaths must run before this, because samplePaths stays null until then.
        for (String samplePath : samplePaths) {
            if (samplePath.equals(mediaUrl)) {
                isSample = true;
                break;
            }
        }

        return isSample;
    }

    // path of the /V360 dir
    public static String getV360Dir() {
        // The root depends on StorageSettings, e.g. "<storage>/Pictures/V360/". Paths taken before
        // and after a setting change can point to different volumes.
        return FileUtils.getPicturesDir() + "V360" + File.separator;
    }

    // video concat without audio
    public static String getConcatVideoPath(Context context) {
        // These working files have fixed names, so each run overwrites the previous one. The path
        // does not depend on the context.
        return getV360Dir() + "v360_concat_video.mp4";
    }

    // video merged with audio
    public static String getMergeVideoPath(Context context) {
        return getV360Dir() + "v360_merge_video.mp4";
    }

    // video looped audio
    public static String getAudioLoopPathPrefix(Context context) {
        // The prefix ends with a dot so the caller can append the extension, e.g.
        // "v360_audio_loop." + "m4a".
        return getV360Dir() + "v360_audio_loop.";
    }

    // used jingle
    public static String getJinglePath(Context context) {
        return getV360Dir() + "v360_jingle.mp4";
    }

    // extracted audio from video
    public static String getVideoExtractPath(Context context) {
        return getV360Dir() + "v360_video_extract.m4a";
    }

    // merge audio to user video
    public static String getAudioMixedPath(Context context) {
        return getV360Dir() + "v360_audio_mixed.m4a";
    }

    // audio converted to accommodate merging with the user video
    public static String getAudioConvertedPath(Context context) {
        return getV360Dir() + "v360_audio_converted.m4a";
    }

    public static void createV360Dir() {
        FileUtils.createDirectory(getV360Dir());
    }

    /**
     * Generate file name for the exported video
     * @return
     *  the generated file name
     */
    public static String generateVideoFileName() {
        Date now = new Date();
        // Only the day is encoded, so all exports of one day share this base name,
        // "V360_video_<yyyy-MM-dd>.mp4".
        String datePart = new SimpleDateFormat("yyyy-MM-dd").format(now);
        return "V360_video_" + datePart + ".mp4";
    }

    /**
     * Create an unique video file path, so we can preserve previous videos
     * @return
     *  the path of the video
     */
    public static String getUniqueVideoPath() {
        String fileName = getV360Dir() + generateVideoFileName();
        // A second export on the same day becomes "V360_video_<yyyy-MM-dd>_1.mp4", then "_2", and
        // so on.
        return FileUtils.getUniqueFilePath(fileName);
    }

    /**
     * init must have run first. This returns the first jingle copied, in the order set in
     * extractJingles.
     */
    public static String getDefaultJinglePath() {
        return jinglePaths.get(0);
    }

    /**
     * Get the path of a jingle with same format as given audio format
     */
    public static String findMatchingJingle(AudioFormat format) {
        // Returns "" for formats that are neither AAC nor MPEG, and when no jingle has the same
        // sample rate.
        boolean isAac = format.isAac();
        boolean isMpeg = format.isMpeg();

        if (!isAac && !isMpeg) {
            return "";
        }

        for (String jinglePath : jinglePaths) {
            // Matching is by substring of the full path, e.g. AAC at 44100 matches
            // ".../jingle_aac_44100.mp4".
            if (isAac && jinglePath.contains("aac") && jinglePath.contains(String.valueOf(format.getSampleRate()))) {
                return jinglePath;
            } else if (isMpeg && jinglePath.contains("mp3") && jinglePath.contains(String.valueOf(format.getSampleRate()))) {
                return jinglePath;
            }
        }

        return "";
    }

    /**
     * The directory must exist before the jingles are copied into it. Run this before
     * findMatchingJingle or getDefaultJinglePath.
     */
    public static void init(Context context) {
        createJingleDir(context);
        extractJingles(context);
    }

    /**
     * Create jingles folder in internal storage, if not existing
     */
    private static void createJingleDir(Context context) {
        // get the intern storage path
        File internalStorage = FileUtils.getInternalFilesDir(context);

        // Create directory
        File jingleDirFile = new File(internalStorage, "jingles");

        // mkdirs is attempted only when nothing exists at this path. A failure throws.
        if (!jingleDirFile.exists() && !jingleDirFile.isDirectory()) {
            if (!jingleDirFile.mkdirs()) {
                AppUtils.logAndThrow("Could not create internal storage for jingle");
            }
        }

        jingleDir = jingleDirFile.getAbsolutePath();
    }

    /**
     * Copy raw jingle resources to internal storage
     */
    private static void extractJingles(Context context) {
        List<Integer> rawResIds = new ArrayList<>();
        rawResIds.add(R.raw.jingle_aac_48000);
        rawResIds.add(R.raw.jingle_aac_44100);
        rawResIds.add(R.raw.jingle_mp3_44100);
        rawResIds.add(R.raw.jingle_mp3_48000);

        Resources resources = context.getResources();

        // The list is rebuilt on every init, so calling init again does not duplicate entries.
        jinglePaths = new ArrayList<>();

        for (int rawResId : rawResIds) {
            // The file name comes from the resource entry name, e.g. "jingle_mp3_44100.mp4". Its
            // "aac"/"mp3" and rate parts are what findMatchingJingle searches for.
            String fileName = resources.getResourceEntryName(rawResId) + ".mp4";
            copyRawResource(context, rawResId, fileName);
        }

    }

    private static void copyRawResource(Context context, int rawResId, String destFileName) {
        Resources res = context.getResources();
        InputStream in = res.openRawResource(rawResId);

        try {
            byte[] buffer = new byte[3000000];
            int length;

            File file = new File(jingleDir, destFileName);
            // Any earlier copy is deleted, so every init writes a fresh copy from resources.
            FileUtils.deleteFile(file.getAbsolutePath());

            if (!file.exists()) {
                try {
                    FileOutputStream save = new FileOutputStream(file);
                    try {
                        while ((length = in.read(buffer)) != -1) {
                            save.write(buffer, 0, length);
                        }
                    } finally {
                        save.close();
                    }
                } catch (FileNotFoundException e) {
                    AppUtils.logAndThrow(e.getMessage());
                }
            }

            jinglePaths.add(file.getAbsolutePath());
        } catch (IOException e) {
            // On IOException the error is only printed, and this jingle is left out of
            // jinglePaths.
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // path of file storing detailed project data
    public static String getProjectJsonPath(Context context) {
        // This is app-private internal storage, so it is not affected by the external storage
        // setting.
        File internalStorage = FileUtils.getInternalFilesDir(context);
        File fileOutput = new File(internalStorage, "project.json");

        return fileOutput.getAbsolutePath();
    }

    // path of file storing local audios
    public static String getLocalAudiosJsonPath(Context context) {
        File internalStorage = FileUtils.getInternalFilesDir(context);
        File fileOutput = new File(internalStorage, "local_audios.json");

        return fileOutput.getAbsolutePath();
    }

    public static void deleteProjectFile(Context context) {
        FileUtils.deleteFile(getProjectJsonPath(context));
    }

    public static File getAppFilesDir(Context context) {
        return FileUtils.getInternalFilesDir(context);
    }

    public static String getSamplePath(String mediaUrl) {
        // The name is taken after the last "/", e.g. ".../v360_kitesurfing.mp4" becomes "<V360
        // dir>v360_sample/v360_kitesurfing.mp4".
        String fileName = mediaUrl.substring(mediaUrl.lastIndexOf("/") + 1);

        return getV360Dir() + "v360_sample" + File.separator + fileName;
    }
}
