/*
 * Static helpers for the app's file handling: deleting, creating and naming files and directories,
 * choosing a storage root, reading text from raw resources and files, writing text files, and
 * streaming an HTTP download to disk with progress callbacks. The storage choice flows from
 * StorageSettings.getUseExternalStorage through getExternalStorageDir into getPicturesDir, so
 * every path built on getPicturesDir follows that setting. Failures in directory creation, moves
 * and text writes go through AppUtils.logAndThrow, which throws a RuntimeException. Reads instead
 * return null or propagate IOException, and downloads report errors through the ResultListener.
 */
package com.ixrora.video360editor.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.ixrora.video360editor.ApplicationV360;
import com.ixrora.video360editor.common.ResultListener;
import com.ixrora.video360editor.data.StorageSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    /**
     * Delete the file at the given path, if it exists.
     *
     * @param filePath Path of the file.
     */
    public static void deleteFile(String filePath) {
        // A null or empty path does nothing, and the boolean returned by delete is not checked.
        if (filePath != null && !filePath.isEmpty()) {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Deletes every regular file directly inside path whose name does not contain
     * exceptionFileName as a substring, without descending into subdirectories; for example, the
     * exception "jingle" keeps both "v360_jingle.mp4" and any other name containing "jingle".
     * listFiles returns null when path is not a readable directory, and then nothing happens.
     */
    public static void deleteFilesExcept(String path, String exceptionFileName) {
        File directory = new File(path);
        File[] files = directory.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file.isFile() && !file.getName().contains(exceptionFileName)) {
                    file.delete();
                }
            }
        }
    }

    public static boolean fileExists(String filePath) {
        // An empty path is reported as missing without touching the filesystem; a null path throws
        // NullPointerException here.
        if (filePath.isEmpty()) {
            return false;
        }

        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Creates a new directory in filesystem using given path.
     *
     * @param path Path of the new directory.
     */
    public static void createDirectory(String path) {

        File f = new File(path);
        Log.d("UtilsFile", "Trying to creating directory " + path);

        if (!f.exists()) {
            if (!f.mkdirs()) {
                // logAndThrow always throws, so the generic message below is only reached when
                // external storage is mounted and the mount check did not pick the permission
                // message.
                if (!isExternalStorageMounted()) {
                    AppUtils.logAndThrow("Impossible to create a directory without permission");
                }

                AppUtils.logAndThrow("Impossible to create directory : " + path);
            } else {
                Log.w("UtilsFile", "Directory created");
            }
        } else {
            Log.w("UtilsFile", "Directory already exists");
        }
    }

    /**
     * Returns the name of the file, obtained from the provided path.
     *
     * @param filePath Path of the file.
     * @return File name.
     */
    public static String getFileName(String filePath) {
        // When there is no separator, lastIndexOf gives -1 and +1 gives 0, so the whole string
        // comes back; "/a/b/c.mp4" gives "c.mp4".
        return filePath.substring(filePath.lastIndexOf(File.separator) + 1);
    }

    /**
     * Returns the name of the file, obtained from the provided path without the extension.
     *
     * @param filePath Path of the file.
     * @return File name.
     */
    public static String getFileNameWithoutExtension(String filePath) {
        String fileName = getFileName(filePath);
        // Precondition: the file name must contain a dot, or substring(0, -1) throws;
        // "clip.v2.mp4" gives "clip.v2".
        return fileName.substring(0, fileName.lastIndexOf("."));
    }

    /**
     * Returns the extension of the file, obtained from the provided path.
     *
     * @param filePath Path of the file.
     * @return File extension.
     */
    public static String getFileExtension(String filePath) {
        // Takes the text after the last dot anywhere in the path, so "/x/song.m4a" gives "m4a" and
        // a path with no dot comes back whole.
        return filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length());
    }

    /**
     * @return root paths of the available storages
     */
    public static List<String> getStorageRoots() {
        List<String> volumes = new ArrayList<String>();

        // The app's media directories are walked from the last entry to the first, so the roots
        // come out in reverse platform order, and null entries are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            File[] mediaDirs = ApplicationV360.application.getExternalMediaDirs();
            for (int i = mediaDirs.length - 1; i > -1; i--) {
                File file = mediaDirs[i];
                if (file != null) {
                    String absolutePath = file.getAbsolutePath();
                    // The root is the part before "/Android/";
                    // "/storage/emulated/0/Android/media/pkg" gives "/storage/emulated/0".
                    String root = absolutePath.substring(0, absolutePath.indexOf("/Android/"));
                    volumes.add(root);
                }
            }
        } else {
            // On older versions, each environment variable is added as one raw string without
            // being split, and primary external storage is always added last.
            String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");

            if (StringUtils.isNotEmpty(rawSecondaryStoragesStr)) {
                volumes.add(rawSecondaryStoragesStr);
            }

            rawSecondaryStoragesStr = System.getenv("EXTERNAL_SDCARD_STORAGE");

            if (StringUtils.isNotEmpty(rawSecondaryStoragesStr)) {
                volumes.add(rawSecondaryStoragesStr);
            }

            volumes.add(Environment.getExternalStorageDirectory() + "");
        }

        return volumes;
    }

    public static String getExternalStorageDir() {
        // Primary external storage is the result unless the user setting asks for external
        // storage.
        String path = "" + Environment.getExternalStorageDirectory();

        if (StorageSettings.getUseExternalStorage()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                File[] mediaDirs = ApplicationV360.application.getExternalMediaDirs();
                for (int i = mediaDirs.length - 1; i > -1; i--) {
                    File file = mediaDirs[i];
                    // Scanning from the end, takes the first media directory whose path does not
                    // contain "emulated".
                    if (file != null && !file.getAbsolutePath().contains("emulated")) {
                        path = file.getAbsolutePath();
                        break;
                    }
                }
            } else {
                path = System.getenv("SECONDARY_STORAGE");
            }

            // On the Lollipop branch, path still holds the primary default when nothing matched,
            // so this fallback only applies when SECONDARY_STORAGE is unset or empty.
            if (path == null || path.isEmpty()) {
                path = System.getenv("EXTERNAL_SDCARD_STORAGE");
            }

            // isWritable returns false for null, so any unset or unwritable choice falls back to
            // primary storage.
            if (!FileUtils.isWritable(path)) {
                path = "" + Environment.getExternalStorageDirectory();
            }
        }

        return path;
    }

    public static String getPicturesDir() {
        // The result ends with a separator, for example "<root>/Pictures/", so callers such as
        // MediaFiles.getV360Dir append names directly.
        return getExternalStorageDir() + File.separator + Environment.DIRECTORY_PICTURES + File.separator;
    }

    /**
     * If the file already exists, add an incremental number at the end of it to make it unique. Works well in case of
     * resource duplication.
     *
     * @param filePath Path of the resource.
     * @return Path of the renamed unique resource.
     */
    public static String getUniqueFilePath(String filePath) {
        String extension = "." + getFileExtension(filePath);

        String replace = filePath.replace(extension, "");
        File file = new File(filePath);

        int tries = 0;
        while (file.exists()) {
            // The counter restarts from the base name each time, so suffixes do not stack: if
            // "v.mp4" and "v_1.mp4" exist, the result is "v_2.mp4".
            filePath = replace + "_" + String.valueOf(++tries) + extension;
            file = new File(filePath);
        }

        return filePath;
    }

    public static void moveFile(String from, String to) {
        File copy = new File(from);
        File paste = new File(to);
        // renameTo only renames. When it returns false, logAndThrow throws, with the permission
        // message if external storage is not mounted.
        if (!copy.renameTo(paste)) {
            if (!isExternalStorageMounted()) {
                AppUtils.logAndThrow("Cannot copy a file without permission granted");
            }
            AppUtils.logAndThrow("Could not copy file : " + from + " to : " + to);
        }
    }

    /**
     * A '\n' is appended after every line, so the result always ends with a newline when the
     * resource has content; an IOException while reading returns null.
     */
    public static String readRawResource(Context context, int resId) {
        InputStream inputStream = context.getResources().openRawResource(resId);
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader bufferedreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();

        try {
            while ((line = bufferedreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return null;
        }
        return text.toString();
    }

    /**
     * Fetches the string value of a resource. Returns "N/A" if the resource is missing.
     *
     * @param resourceId Resource identifier.
     * @return The string value of the resource.
     */
    public static String getStringSafe(int resourceId) {
        // "N/A" stays in place when getString throws NotFoundException.
        CharSequence value = "N/A";
        Context context = ApplicationV360.application;
        try {
            value = context.getResources().getString(resourceId);
        } catch (Resources.NotFoundException ignore) {
        }
        return value.toString();
    }

    private static String readStream(InputStream is) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        // Line endings are normalised to '\n'. Closing the BufferedReader also closes the wrapped
        // stream.
        while ((line = bufferedReader.readLine()) != null) {
            stringBuilder.append(line).append("\n");
        }
        bufferedReader.close();
        return stringBuilder.toString();
    }

    /**
     * A missing file surfaces as FileNotFoundException, an IOException, from the stream
     * constructor.
     */
    public static String readFileText(String filePath) throws IOException {

        final File file = new File(filePath);
        FileInputStream fileInputStream = new FileInputStream(file);
        String fileText = readStream(fileInputStream);
        fileInputStream.close();
        return fileText;
    }

    public static String encodeSpacesInUrl(String url) {
        // Only spaces are percent-encoded; every other character is left unchanged.
        return url.replace(" ", "%20");
    }

    /**
     * The network and file I/O run synchronously on the calling thread. Progress goes to onValue,
     * and every failure goes to onError.
     */
    public static void downloadFile(String url, String downloadPath, final ResultListener resultListener) {

        try {
            URL fileUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) fileUrl.openConnection();
            connection.connect();
            int responseCode = connection.getResponseCode();
            // Only HTTP 200 counts as success; any other code, redirects included, goes to
            // onError.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                int lengthOfFile = connection.getContentLength();
                InputStream input = connection.getInputStream();
                OutputStream output = new FileOutputStream(downloadPath);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // getContentLength returns -1 when the length is unknown, and then no progress
                    // is reported; otherwise the fraction runs up to 1.0, for example 8192 of
                    // 16384 bytes gives 0.5.
                    if (lengthOfFile > 0) {
                        double progress = (double) total / lengthOfFile;
                        Log.d("UtilsFile", "progress : " + String.valueOf(progress));
                        resultListener.onValue(progress);
                    }
                    output.write(data, 0, count);
                }
                output.close();
                input.close();
            } else {
                // Failures are reported through onError. On success onError is not called, only
                // progress values.
                resultListener.onError("Could not download file, wrong response code : " + String.valueOf(responseCode));
                return;
            }
        } catch (Exception e) {
            // Any exception, including failure to open the output file, is turned into an onError
            // message that contains the URL.
            resultListener.onError("Could not download file : " + url + " error : " + e.getMessage());
            return;
        }
    }

    public static boolean isWritable(String path) {
        boolean isWritable = false;
        if (path != null) {
            File dir = new File(path);
            // canWrite is false for a path that does not exist, so a missing directory counts as
            // not writable.
            if (dir != null && dir.canWrite()) {
                isWritable = true;
            }
        }
        return isWritable;
    }

    /**
     * Checks if external storage is available (read and write).
     *
     * @return true or false.
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // MEDIA_MOUNTED means mounted with read and write access.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks if external storage is available in at least read mode.
     *
     * @return true if external storage is readable.
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Get common internal storage used to save all files
     */
    public static File getInternalFilesDir(Context context) {
        // This is app-private internal storage, which does not depend on the external storage
        // setting.
        return context.getFilesDir();
    }

    public static void writeTextFile(String data, String path) {
        File fileOutput = new File(path);

        try {
            // createNewFile returns false for an existing file, but FileOutputStream truncates it
            // anyway, so any earlier content is replaced.
            fileOutput.createNewFile();

            FileOutputStream fileOutputStream = new FileOutputStream(fileOutput);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            outputStreamWriter.append(data);

            // The writer is closed first so its buffered characters reach the file.
            outputStreamWriter.close();
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            // Write failures become a RuntimeException through logAndThrow.
            AppUtils.logAndThrow(e.getMessage());
        }
    }
}
