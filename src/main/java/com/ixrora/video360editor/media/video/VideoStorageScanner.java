/*
 * Finds MP4 videos listed in the Android media store and then marks which of them are 360 videos,
 * off the calling thread. scan360Videos resets the two progress flags and starts a background run.
 * That run fills the shared scannedVideos list, sorts it newest first and raises
 * onScannedAllVideos, then checks each item for 360 content and raises onScannedAll360Videos.
 * getScannedVideos hands out that same live list, so its contents change while a scan runs.
 */
package com.ixrora.video360editor.media.video;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.ixrora.video360editor.ui.activities.videoPicker.VideoPickerItem;
import com.ixrora.video360editor.utils.UtilsAndroid;
import com.ixrora.video360editor.utils.UtilsFile;
import com.ixrora.video360editor.utils.UtilsMedia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoStorageScanner {

    ///////////////////////////////////////
    /////////// Constants
    ///////////////////////////////////////
    private static final String TAG = "VideoStorageScanner";

    ///////////////////////////////////////
    /////////// Var
    ///////////////////////////////////////
    private Context context;
    /**
     * Set once the list has been filled and sorted. initScan swaps in a new object for each scan,
     * so a flag fetched before scan360Videos keeps the earlier run's value.
     */
    private AtomicBoolean hasScannedAllVideos;
    private AtomicBoolean hasScannedAll360Videos;
    /**
     * Reused across scans: cleared at the start of each run, never replaced.
     */
    private List<VideoPickerItem> scannedVideos;

    /**
     * Its callbacks are invoked from inside the Runnable passed to
     * UtilsAndroid.executeOnBackgroundThread; null means no notification.
     */
    private Listener listener;

    public interface Listener {
        void onScannedAllVideos();
        void onScannedAll360Videos();
    }


    ///////////////////////////////////
    /////////// LifeCycle
    ///////////////////////////////////
    public VideoStorageScanner(Context context) {
        this.context = context;
        this.hasScannedAllVideos = new AtomicBoolean(false);
        this.hasScannedAll360Videos = new AtomicBoolean(false);
        this.scannedVideos = new ArrayList<>();
    }


    ///////////////////////////////////
    /////////// Accessor
    ///////////////////////////////////
    public AtomicBoolean hasScannedAllVideos() {
        return hasScannedAllVideos;
    }

    public AtomicBoolean hasScannedAll360Videos() {
        return hasScannedAll360Videos;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }


    ///////////////////////////////////
    /////////// Main
    ///////////////////////////////////
    public void scan360Videos() {
        initScan();
        scanInBackground();
    }

    public List<VideoPickerItem> getScannedVideos() {
        return scannedVideos;
    }


    ///////////////////////////////////
    /////////// Utils
    ///////////////////////////////////
    private void initScan() {
        hasScannedAllVideos = new AtomicBoolean(false);
        hasScannedAll360Videos = new AtomicBoolean(false);
    }


    ///////////////////////////////////
    /////////// Background
    ///////////////////////////////////
    private void scanInBackground() {
        UtilsAndroid.executeOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                scanInBackgroundInternal();
            }
        });
    }

    private void scanInBackgroundInternal() {
        if (!scannedVideos.isEmpty()) {
            scannedVideos.clear();
        }

        // Listing must finish before detection, since filter360Videos walks the list;
        // onScannedAllVideos fires before any item has its 360 flag set.
        getAllMp4Videos();
        filter360Videos();

        Log.d(TAG, "videos found");
    }

    private void getAllMp4Videos() {
        String[] projection = { MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DURATION };
        Cursor cursor = null;

        // No selection or sort order is passed; sorting is done in memory below. A null cursor
        // makes moveToFirst throw, which the outer catch logs, leaving an empty list.
        cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        try {
            cursor.moveToFirst();
            // The do-while runs its body once even when moveToFirst finds no rows; the read then
            // fails inside the inner try, is logged, and moveToNext ends the loop. Each continue
            // jumps to that moveToNext.
            do {
                try {
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));

                if (!UtilsFile.fileExists(filePath)) {
                    continue;
                }

                // Case-sensitive match, so a path ending in .MP4 is left out.
                if (filePath.endsWith(".mp4")) {
                    int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                    if (duration <= 0) {
                        continue;
                    }
                    VideoPickerItem item = new VideoPickerItem(filePath);
                    item.setDuration(duration);
                    Date date = new Date(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN)));
                    item.setDateTaken(date);
                    scannedVideos.add(item);
                }
                } catch (Exception e) {
                    Log.w(TAG, "Could not read a video entry from android database");
                }
            }
            while (cursor.moveToNext());

            cursor.close();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the cursor only on the exception path, since the normal path already closed
            // it.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        Collections.sort(scannedVideos, new Comparator<VideoPickerItem>() {
            @Override
            public int compare(VideoPickerItem media, VideoPickerItem media2) {
                Date mediaDate = media.getDateTaken();
                Date media2Date = media2.getDateTaken();
                // Arguments are reversed for a descending order: dates of 2000 ms and 1000 ms put
                // 2000 first, so the newest videos lead.
                int result = media2Date.compareTo(mediaDate);
                return result;
            }
        });

        hasScannedAllVideos.set(true);
        if (listener != null) listener.onScannedAllVideos();
    }

    private void filter360Videos() {
        for (VideoPickerItem mp4Video : scannedVideos) {
            // Only flags each item; no entry is removed from the list.
            mp4Video.setIs360Video(UtilsMedia.isA360Video(mp4Video.getFilePath()));
        }

        hasScannedAll360Videos.set(true);
        if (listener != null) listener.onScannedAll360Videos();
    }
}
