package com.ixrora.video360editor.media.scan;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.ixrora.video360editor.ui.activities.videoPicker.VideoPickerItem;
import com.ixrora.video360editor.util.AppUtils;
import com.ixrora.video360editor.util.FileUtils;
import com.ixrora.video360editor.util.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A worker class that is responsible for scanning the local media storage
 * to look for available video files that can be used.
 */
public class VideoStorageScanner {

  private Context context;
  private List<VideoPickerItem> videos;
  private AtomicBoolean mediaStoreScanned;
  private AtomicBoolean ready;

  private ScanListener listener;

  public VideoStorageScanner(final Context context) {
    this.context = context;
    this.mediaStoreScanned = new AtomicBoolean(false);
    this.videos = new ArrayList<>();
  }

  /**
   * Checks if the all the necessary metadata are loaded
   * after a scan operation
   *
   * @return a flag indicating the availability of the metadata
   */
  public AtomicBoolean getReady() {
    // Null until start() has been called once, because only resetFlags() creates it.
    return ready;
  }

  /**
   * Sets a listener that needs to be notified on certain
   * events, such as when the scan has finished or metadata
   * information has been retrieved
   *
   * @param listener a class implementing the listener interface
   */
  public void setListener(final ScanListener listener) {
    this.listener = listener;
  }

  /**
   * Starts a scan operation on the background thread
   */
  public void start() {
    // Fresh flag objects are created on every start, so a caller still holding the object from an
    // earlier getReady() keeps that scan's value; call getReady() again after start().
    resetFlags();
    scanInBackground();
  }

  /**
   * Returns a list of the videos that were found on the local storage
   *
   * @return the list of video picker item instances
   */
  public List<VideoPickerItem> getVideos() {
    return videos;
  }

  private void resetFlags() {
    this.mediaStoreScanned = new AtomicBoolean(false);
    this.ready = new AtomicBoolean(false);
  }

  private void scanInBackground() {
    AppUtils.runInBackground(new Runnable() {
      @Override
      public void run() {
        scan();
      }
    });
  }

  /**
   * Runs on the background thread, so listener callbacks arrive off the main thread. Folder scan
   * comes first so the media store pass can sort the combined list. onMediaStoreScanned always
   * fires before onScanFinished.
   */
  private void scan() {

    // Repeated start() calls would otherwise append duplicates of the previous results.
    if (!videos.isEmpty()) {
      videos.clear();
    }

    scanStorageRoots();
    queryMediaStore();
    loadMetadata();

    Log.d("VideoStorageScanner", "videos found");
  }

  /**
   * Recurses through subfolders. A null dir, or one whose listing fails, adds nothing.
   */
  private void scanDirectory (File dir) {

    if (dir != null) {
      File listFile[] = dir.listFiles();
      if (listFile != null && listFile.length > 0) {
        for (int i = 0; i < listFile.length; i++) {
          if (listFile[i].isDirectory()) {
            scanDirectory(listFile[i]);
          } else {
            addVideoFile(listFile[i]);
          }
        }
      }
    }
  }

  private void addVideoFile (File file) {

    String path = file.getAbsolutePath();

    if (isVideoFile(path)) {
      VideoPickerItem item = new VideoPickerItem (path);
      float duration = MediaUtils.getDurationSeconds(context, path);
      // Files whose duration cannot be read are dropped. Seconds become milliseconds, e.g. 12.5 s
      // gives 12500.
      if (duration > 0) {
        item.setDuration((int) (duration*1000f));
        item.setDate(MediaUtils.getCreationDate(context, path));
        videos.add(item);
      }
    }
  }

  private void queryMediaStore() {

    String[] thumbColumns = {
        MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.DATE_TAKEN,
        MediaStore.Video.Media.DURATION
    };

    String videoPath, excludeTerm, excludeTerm2;
    int duration = -1;

    Cursor thumbCursor = context.getContentResolver().query(
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        thumbColumns,
        null,
        null,
        null);

    try {

      thumbCursor.moveToFirst();

      // A continue inside this do-while jumps to moveToNext(), so skipped rows still advance the
      // cursor.
      do {
        try {

        videoPath = thumbCursor.getString(thumbCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));

        if (!isVideoFile(videoPath)) {
          continue;
        }

        // Videos in these folders are picked up by the storage root scan
        excludeTerm = "/Android/data/com.arashivision.insta360air";
        if (videoPath.contains(excludeTerm)) {
          continue;
        }

        excludeTerm2 = "/DCIM/Accessorycamera/360 CAM";
        if (videoPath.contains(excludeTerm2)) {
          continue;
        }

        try {
          duration = thumbCursor.getInt(thumbCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
        } catch (Exception e) {
          Log.w("VideoStorageScanner", "Could not retrieve duration from android database");
          duration = -1;
        }

        // Falls back to reading the file when the store has no positive duration, converting
        // seconds to milliseconds.
        if (duration <= 0) {
          duration = (int)(MediaUtils.getDurationSeconds(context, videoPath) * 1000f);
        }

        if (duration > 0) {
          VideoPickerItem item = new VideoPickerItem(videoPath);
          item.setDuration(duration);

          // If the date column fails, the item is still added, just without a date.
          try {
            Date date = new Date(thumbCursor.getLong(thumbCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN)));
            item.setDate(date);
          } catch (Exception e) {
            Log.w("VideoStorageScanner", "Could not retrieve date taken from android database");
          }

          videos.add(item);
        }

        } catch (Exception e) {
          Log.w("VideoStorageScanner", "Could not read a video entry from android database");
        }

      } while (thumbCursor.moveToNext());

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (thumbCursor != null) {
        thumbCursor.close();
      }
    }

    // Newest videos first
    Collections.sort(videos, new Comparator() {
      @Override
      public int compare(Object o1, Object o2) {
        return compareDates((VideoPickerItem) o1, (VideoPickerItem) o2);
      }

      public int compareDates(VideoPickerItem lhs, VideoPickerItem rhs) {
        Date lhsDate = lhs.getDate();
        Date rhsDate = rhs.getDate();
        // Comparing rhs to lhs reverses the natural order, giving descending dates.
        return rhsDate.compareTo(lhsDate);
      }
    });

    mediaStoreScanned.set(true);
    if (listener != null)
      listener.onMediaStoreScanned();
  }

  private void scanStorageRoots() {
    List<String> storagePaths = FileUtils.getStorageRoots();

    for (String storagePath : storagePaths) {

      List<File> dirs = new ArrayList<>();
      // These folders are excluded from the media store query, so each file is listed only once.
      // Keep both path lists in sync.
      dirs.add(new File(storagePath + "/Android/data/com.arashivision.insta360air"));
      dirs.add(new File(storagePath + "/DCIM/Accessorycamera/360 CAM"));

      scanDirs(dirs);
    }
  }

  private void scanDirs(final List<File> dirs) {
    for (File dir : dirs) {
      if (!dir.exists() || !dir.isDirectory()) {
        continue;
      }
      scanDirectory(dir);
    }
  }

  private boolean isVideoFile(String filePath) {
    boolean fileExist = FileUtils.fileExists(filePath);
    // Only existing files ending in .mp4 qualify, matched case-insensitively.
    boolean correctExtension = filePath.toLowerCase().endsWith(".mp4");
    return fileExist && correctExtension;
  }

  private void loadMetadata() {
    for (VideoPickerItem item : videos) {
      item.setIs360(MediaUtils.is360Video(item.getPath()));
    }

    ready.set(true);
    if (listener != null)
      listener.onScanFinished();
  }

  public interface ScanListener {

    /**
     * Handle the event when media store content scanning is finished.
     */
    void onMediaStoreScanned();

    /**
     * Handle the event when the scanning of the metadata
     * is finished.
     */
    void onScanFinished();
  }
}
