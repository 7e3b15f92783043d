/*
 * Builds a newest-first list of picker items from the device media database and from two camera
 * folders walked directly on each storage root, then attaches metadata to each item. scan() resets
 * the two progress flags and hands doScan to UtilsAndroid.runInBackground. doScan clears the
 * shared list, fills and sorts it, raises videosScanned and calls onVideosScanned, then fills
 * video and image metadata, raises imagesScanned and calls onImagesScanned. Both callbacks run on
 * whatever thread executes doScan, and getItems returns the same list that the scan mutates.
 */
package com.ixrora.video360editor.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.ixrora.video360editor.model.Image;
import com.ixrora.video360editor.model.Video;
import com.ixrora.video360editor.ui.activities.graphicPicker.GraphicPickerItem;
import com.ixrora.video360editor.utils.UtilsAndroid;
import com.ixrora.video360editor.utils.UtilsFile;
import com.ixrora.video360editor.utils.UtilsLog;
import com.ixrora.video360editor.utils.UtilsMedia;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Scans storage for videos and pictures
 */
public class GraphicStorageScanner {



    //
    // [statics]
    //

    private static final String TAG = "GraphicStorageScanner";



    //
    // [instance variables]
    //

    private Context context;
    /**
     * Set once the list is filled and sorted; imagesScanned is set once metadata is filled. Both
     * are replaced with new objects, not reset, at the start of each scan.
     */
    private AtomicBoolean videosScanned;
    private AtomicBoolean imagesScanned;
    /**
     * Shared result list, cleared at the start of each scan and filled in place by the background
     * work.
     */
    private List<GraphicPickerItem> items;

    private Listener listener;



    //
    // [constructors]
    //

    public GraphicStorageScanner(Context context) {
        this.context = context;
        this.videosScanned = new AtomicBoolean(false);
        this.imagesScanned = new AtomicBoolean(false);
        this.items = new ArrayList<>();
    }



    //
    // [getters and setters]
    //

    public AtomicBoolean getVideosScanned() {
        return videosScanned;
    }

    public AtomicBoolean getImagesScanned() {
        return imagesScanned;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }



    //
    // [public methods]
    //

    public void scan() {
        // resetFlags swaps in new flag objects, so references taken earlier from the getters keep
        // their old values.
        resetFlags();
        scanAsync();
    }

    public List<GraphicPickerItem> getItems() {
        return items;
    }



    //
    // [private helpers]
    //

    private void resetFlags() {
        videosScanned = new AtomicBoolean(false);
        imagesScanned = new AtomicBoolean(false);
    }

    private void scanAsync() {
        // Results are signalled only through the flags and the listener, not returned to the
        // caller.
        UtilsAndroid.runInBackground(new Runnable() {
            @Override
            public void run() {
                doScan();
            }
        });
    }

    private void doScan() {
        // Clearing first keeps a repeated scan from adding the same media twice.
        if(!items.isEmpty()) {
            items.clear();
        }
        scanVideos();
        scanImages();
        Log.d(TAG, "scanned everything");
    }

    /**
     * Loads both videos and images: the folder walk first, then the media database, then a
     * newest-first sort, before onVideosScanned fires.
     */
    private void scanVideos() {
        scanExternalFolders();
        loadVideos();
        loadImages();
        sortByDate();
        videosScanned.set(true);
        if(listener != null) {
            listener.onVideosScanned();
        }
    }

    /**
     * Only adds metadata to items already in the list; because it runs after onVideosScanned, a
     * listener sees items before their metadata is set.
     */
    private void scanImages() {
        fillVideoMetadata();
        fillImageMetadata();
        imagesScanned.set(true);
        if(listener != null) {
            listener.onImagesScanned();
        }
    }

    private boolean isImageFile(String path) {
        boolean isFile = UtilsFile.isValidFile(path);
        // Matching ignores letter case, so PHOTO.JPG passes; other formats such as .gif are
        // rejected.
        boolean hasImageExtension = path.toLowerCase().endsWith(".jpeg") || path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".png");
        return isFile && hasImageExtension;
    }

    private boolean isVideoFile(String path) {
        // Only .mp4 files count as video, in any letter case.
        return UtilsFile.isValidFile(path) && path.toLowerCase().endsWith(".mp4");
    }

    private void loadVideos() {
        ContentResolver contentResolver = this.context.getContentResolver();
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] items = { MediaStore.MediaColumns.DATA, MediaStore.Video.VideoColumns.DATE_TAKEN, MediaStore.Video.Media.DURATION};

        Cursor c = contentResolver.query(uri, items, null, null, null);
        // A null cursor ends the whole loop; a row that throws is skipped and the loop goes on.
        try {
            // On an empty cursor moveToFirst fails, but the do-while still runs once; the read
            // throws, the inner catch logs it, and moveToNext ends the loop.
            c.moveToFirst();
            do {
                try {
                String path = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                // Only tries to make the file readable and logs problems; the row is processed
                // either way.
                ensureReadable(path);

                // Files inside the two folders walked by scanExternalFolders are skipped here,
                // since addVideoFile already added them.
                if(isVideoFile(path) && !path.contains("/Android/data/com.arashivision.insta360air") && !path.contains("/DCIM/Accessorycamera/360 CAM")) {
                    int duration = getVideoDuration(c, path);

                    // Rows without a positive duration, from either the database or the file, are
                    // left out.
                    if(duration > 0) {
                        Video item = new Video(path);

                        item.setDuration(duration);

                        try {
                            // A failed date read is logged and the video is still added without a
                            // date.
                            Date dateTaken = new Date(c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATE_TAKEN)));
                            item.setDateTaken(dateTaken);
                        } catch (Exception e) {
                            UtilsLog.createLoggedException(path, "Could not retrieve date taken from android database", e);
                        }

                        this.items.add(new GraphicPickerItem(item));
                    } else {
                        UtilsLog.logError(path, "Media was not added because duration couldn't be found");
                    }
                }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            } while(c.moveToNext());
            // Closed here on success; the finally block closes it only if an exception skipped
            // this line.
            c.close();
        } catch(Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        } finally {
            if(c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    private void ensureReadable(String path) {
        File fileCheck = new File(path);
        if(fileCheck.exists()) {
            if(!fileCheck.canRead()) {
                boolean succ = fileCheck.setReadable(true);
                if(!succ)UtilsLog.logError(path, "Cannot read file");
            }
        } else {
            UtilsLog.logError(path, "File does not exist");
        }
    }

    /**
     * Returns milliseconds: the database value if it is positive, otherwise the file's duration in
     * seconds times 1000, e.g. 12.5 s gives 12500. The result stays at zero or below when the file
     * lookup also gives no positive value.
     */
    private int getVideoDuration(Cursor c, String path) {
        int duration;

        try {
            duration = c.getInt(c.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
        } catch (Exception e) {
            UtilsLog.createLoggedException(path, "Cannot retrieve video duration from android DB of file", e);
            // -1 forces the file fallback below.
            duration = -1;
        }

        if(duration <= 0) {
            // fall back to reading the duration (in seconds) from the file itself
            duration = (int) (UtilsMedia.getDurationSeconds(context, path)*1000f);
        }

        return duration;
    }

    private void loadImages() {
        ContentResolver contentResolver = this.context.getContentResolver();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] items = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.ImageColumns.DATE_TAKEN };

        Cursor c = contentResolver.query(uri, items, null, null, null);
        try {
            c.moveToFirst();
            // There is no per-row try here, unlike loadVideos: one failing row ends the loop, and
            // images added before it stay in the list.
            do {
                String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                if(isImageFile(path)) {
                    Image item = new Image(path);

                    Date dateTaken = new Date(c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)));
                    item.setDateTaken(dateTaken);

                    int width = c.getInt(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.WIDTH));
                    int height = c.getInt(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.HEIGHT));
                    item.setWidth(width);
                    item.setHeight(height);

                    this.items.add(new GraphicPickerItem(item));
                }
            } while(c.moveToNext());
            c.close();
        } catch(Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        } finally {
            if(c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    private void sortByDate() {
        // Raw Comparator with casts; the list holds only GraphicPickerItem entries.
        Collections.sort(this.items, new Comparator() {
            public int compare(Object obj1, Object obj2) {
                return compareByDate((GraphicPickerItem)obj1, (GraphicPickerItem)obj2);
            }

            public int compareByDate(GraphicPickerItem obj1, GraphicPickerItem obj2) {
                Date date1 = obj1.getDate();
                Date date2 = obj2.getDate();
                // Reversed comparison puts the most recent date first: an item taken later sorts
                // ahead of an earlier one.
                return date2.compareTo(date1);
            }
        });
    }

    /**
     * For each storage root, walks the two camera folders directly, so their videos are found
     * without the media database.
     */
    private void scanExternalFolders() {
        List<String> externalDirs = UtilsFile.getStorageRoots();

        for (String path : externalDirs) {
            List<File> folderFiles = new ArrayList<>();
            File file1 = new File(path + "/Android/data/com.arashivision.insta360air");
            folderFiles.add(file1);
            File file2 = new File(path + "/DCIM/Accessorycamera/360 CAM");
            folderFiles.add(file2);
            scanDirectories(folderFiles);
        }
    }

    private void scanDirectories(List<File> files) {
        for (File file : files) {
            if (file.exists() && file.isDirectory()) {
                scanDirectory(file);
            }
        }
    }

    private void scanDirectory(File file) {
        if (file == null) return;

        File[] files = file.listFiles();
        // listFiles returns null for unreadable paths or non-directories; such folders and empty
        // ones are skipped.
        if (files == null || files.length <= 0) return;

        for (File f : files) {
            if (f.isDirectory()) {
                // Recurses into subfolders to any depth.
                scanDirectory(f);
            } else {
                addVideoFile(f);
            }
        }
    }

    private void addVideoFile(File file) {
        String path = file.getAbsolutePath();
        if (isVideoFile(path)) {
            Video item = new Video(path);
            // Duration is read from the file in seconds and stored in milliseconds, e.g. 3.2 s
            // becomes 3200.
            float f = UtilsMedia.getDurationSeconds(context, path);
            if(f > 0) {
                item.setDuration((int) (f*1000f));
                // The creation date comes from the file itself rather than from the media
                // database.
                Date dateTaken = UtilsMedia.getCreationDate(context, path);
                item.setDateTaken(dateTaken);
                this.items.add(new GraphicPickerItem(item));
            } else {
                UtilsLog.logError(path, "Media was not added because duration couldn't be found");
            }
        }
    }

    private void fillVideoMetadata() {
        // Walks the whole list; videos get video metadata here, and images get theirs in
        // fillImageMetadata.
        for(GraphicPickerItem gpi : this.items) {
            if(gpi.isVideo()) {
                gpi.setMetadata(UtilsMedia.getVideoMetadata(gpi.getGraphic()));
            }
        }
    }

    private void fillImageMetadata() {
        for(GraphicPickerItem gpi : this.items) {
            if(!gpi.isVideo()) {
                gpi.setMetadata(UtilsMedia.getImageMetadata(gpi.getGraphic()));
            }
        }
    }



    //
    // [model]
    //

    public interface Listener {

        /**
         * Called after the list is filled and sorted, before any metadata is set.
         */
        void onVideosScanned();
        /**
         * Called after all metadata is set; both calls come from the thread running doScan.
         */
        void onImagesScanned();

    }

}
