/*
 * Builds the file paths the editor uses: fixed names for intermediate files under a V360 folder in
 * the gallery path, a final video name based on the current day, and JSON and cache locations in
 * internal storage. It also copies the bundled jingle resources into an internal jingles folder
 * and records their paths, which getJingleFilePath then matches against a track's codec and sample
 * rate. setupJingles must run before any jingle getter, because jingleDir and jingleFilePaths stay
 * null until then.
 */
package com.ixrora.video360editor.config;

import android.content.Context;
import android.content.res.Resources;

import com.ixrora.video360editor.R;
import com.ixrora.video360editor.common.Constants;
import com.ixrora.video360editor.media.audio.AudioTrackInfos;
import com.ixrora.video360editor.utils.UtilsAndroid;
import com.ixrora.video360editor.utils.UtilsFile;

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
 * Util class for file paths
 */
public class ConfigFile {

    /**
     * Prefix of every final video name built by getFinalVideoName.
     */
    public static final String VIDEO_TAG = "V360_video_";

    /**
     * The gallery path is joined directly to "V360", so it must end with a separator for the
     * result to be a subfolder.
     */
    public static String getV360PublicStoragePath() {
        return UtilsFile.getGalleryPath() + "V360" + File.separator;
    }

    /**
     * Each intermediate getter returns the same fixed path on every call; the Context parameter is
     * not used.
     */
    public static String getConcatVideoPath(Context ctx) {
        return getV360PublicStoragePath() + "v360_concat_video.mp4";
    }

    public static String getVideoAudioReplacedPath(Context ctx) {
        return getV360PublicStoragePath() + "v360_merge_video.mp4";
    }

    /**
     * Ends with a dot so the caller can add the extension, e.g. "mp3" gives "v360_audio_loop.mp3".
     */
    public static String getAudioLoopPathWithoutExt(Context ctx) {
        return getV360PublicStoragePath() + "v360_audio_loop.";
    }

    public static String getConcatedJinglePath(Context ctx) {
        return getV360PublicStoragePath() + "v360_jingle.mp4";
    }

    public static String getVideoAudioExtractedPath(Context ctx) {
        return getV360PublicStoragePath() + "v360_video_extract.m4a";
    }

    public static String getAudioMixedPath(Context ctx) {
        return getV360PublicStoragePath() + "v360_audio_mixed.m4a";
    }

    public static String getAudioConvertedPath(Context ctx) {
        return getV360PublicStoragePath() + "v360_audio_converted.m4a";
    }

    public static String getVideoSoundVolumeChangedPath(Context ctx) {
        return getV360PublicStoragePath() + "v360_video_volume.m4a";
    }

    public static String getAudioVolumeChangedPath(Context ctx) {
        return getV360PublicStoragePath() + "v360_audio_volume.m4a";
    }

    public static void initV360PublicStoragePath() {
        UtilsFile.createDirectory(getV360PublicStoragePath());
    }

    /**
     * Builds today's name in the V360 folder and returns whatever UtilsFile.getNotExistingFilePath
     * gives for it.
     */
    public static String getFinalVideoPath() {
        String filePath = getV360PublicStoragePath() + getFinalVideoName();
        String notExistingFilePath = UtilsFile.getNotExistingFilePath(filePath);
        return notExistingFilePath;
    }

    /**
     * Both fields are set by setupJingles and are null before it runs.
     */
    private static String jingleDir;
    private static List<String> jingleFilePaths;

    public static String getJingleDir() {
        return jingleDir;
    }

    public static List<String> getJingleFilePaths() {
        return jingleFilePaths;
    }

    /**
     * Returns the first recorded jingle, which is the AAC 48000 copy when that copy succeeded;
     * fails on an empty or unset list.
     */
    public static String getDefaultJinglePath() {
        return jingleFilePaths.get(0);
    }

    /**
     * Returns the first jingle whose path contains both the codec name and the sample rate digits,
     * e.g. an AAC track at 44100 gives the jingle_aac_44100 copy. Returns an empty string for
     * other codecs or when no rate matches.
     */
    public static String getJingleFilePath(AudioTrackInfos videoAudioInfo) {
        boolean isAAC = videoAudioInfo.isAAC();
        boolean isMP3 = videoAudioInfo.isMP3();

        // Unsupported format
        if (!isAAC && !isMP3) {
            return "";
        }

        for (String jingleFile : jingleFilePaths) {
            // Filter files based on mime type and sample rate
            if (isAAC && jingleFile.contains("aac") && jingleFile.contains(String.valueOf(videoAudioInfo.getSampleRate()))) {
                return jingleFile;
            }
            if (isMP3 && jingleFile.contains("mp3") && jingleFile.contains(String.valueOf(videoAudioInfo.getSampleRate()))) {
                return jingleFile;
            }
        }
        return "";
    }

    /**
     * The folder must be set first, because every copied file is written into jingleDir.
     */
    public static void setupJingles(Context context) {
        setupJingleDir(context);
        setupJingleFiles(context);
    }

    private static void setupJingleDir(Context context) {
        File applicationDirectory = UtilsFile.getInternalStorageDir(context);
        File jingleDirFile = new File(applicationDirectory, Constants.JINGLE_DIRECTORY);

        // Creates the folder only when it is missing; a failed creation is passed to
        // UtilsAndroid.throwException before the path is stored.
        if (!jingleDirFile.exists() && !jingleDirFile.isDirectory()) {
            boolean dirCreated = jingleDirFile.mkdirs();
            if (!dirCreated) {
                UtilsAndroid.throwException("Could not create internal storage for jingle");
            }
        }
        jingleDir = jingleDirFile.getAbsolutePath();
    }

    /**
     * The order of this list sets the order of jingleFilePaths, so AAC 48000 comes first and
     * becomes the default jingle.
     */
    private static void setupJingleFiles(Context context) {
        List<Integer> jingles = new ArrayList<>();
        jingles.add(R.raw.jingle_aac_48000);
        jingles.add(R.raw.jingle_aac_44100);
        jingles.add(R.raw.jingle_mp3_44100);
        jingles.add(R.raw.jingle_mp3_48000);
        Resources resources = context.getResources();

        jingleFilePaths = new ArrayList<>();
        for (Integer resourceID : jingles) {
            // The resource entry name plus ".mp4" becomes the file name, e.g.
            // "jingle_mp3_44100.mp4", which keeps the codec and rate that getJingleFilePath
            // searches for.
            String outputFileNameWithExt = resources.getResourceEntryName(resourceID) + ".mp4";
            setupJingleFile(context, resourceID, outputFileNameWithExt);
        }
    }

    private static void setupJingleFile(Context context, int resourceID, String outputFileName) {
        Resources resources = context.getResources();
        InputStream fileStream = resources.openRawResource(resourceID);

        try {
            // File sizes under 3MB
            byte[] buffer = new byte[3000000];
            int length = 0;
            int count;
            // Reads in a loop, since one read may return fewer bytes than asked; stops at end of
            // stream or once 3,000,000 bytes are filled.
            while (length < buffer.length && (count = fileStream.read(buffer, length, buffer.length - length)) > 0) {
                length += count;
            }
            File jingleFile = new File(jingleDir, outputFileName);

            // Delete old jingle files
            UtilsFile.deleteFileIfExists(jingleFile.getAbsolutePath());

            // Right after the delete this is normally true, so the copy is rewritten each time
            // setup runs.
            if (!jingleFile.exists()) {
                try {
                    FileOutputStream outputStream = new FileOutputStream(jingleFile);
                    try {
                        outputStream.write(buffer, 0, length);
                    } finally {
                        outputStream.close();
                    }
                } catch (FileNotFoundException e) {
                    UtilsAndroid.throwException(e.getMessage());
                }
            }
            // A path is added only if no IOException occurred first, so a jingle whose read or
            // write failed is left out of the list.
            jingleFilePaths.add(jingleFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                fileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The project and the local audio list are JSON files kept in internal storage.
     */
    public static String getProjectFilePath(Context context) {
        File applicationDir = UtilsFile.getInternalStorageDir(context);
        File projectFile = new File(applicationDir, "project.json");

        return projectFile.getAbsolutePath();
    }

    public static String getLocalAudiosFilePath(Context context) {
        File applicationDir = UtilsFile.getInternalStorageDir(context);
        File projectFile = new File(applicationDir, "local_audios.json");

        return projectFile.getAbsolutePath();
    }

    public static void deleteProjectFile(Context context) {
        UtilsFile.deleteFileIfExists(getProjectFilePath(context));
    }

    public static File getAudioCacheDir(Context context) {
        return UtilsFile.getInternalStorageDir(context);
    }

    /**
     * The name holds only the day, so exports on the same day start from the same name before
     * getFinalVideoPath resolves it.
     */
    public static String getFinalVideoName() {
        Date currentDate = new Date();
        SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = curFormater.format(currentDate);
        return VIDEO_TAG + dateString + ".mp4";
    }
}
