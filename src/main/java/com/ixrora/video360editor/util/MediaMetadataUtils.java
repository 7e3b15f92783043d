/*
 * Reads metadata and embedded cover art from media files with MediaMetadataRetriever, and
 * downloads audio files and thumbnails for AudioItem objects into given directories. Each call
 * creates its own retriever and frees it in a finally block through releaseRetriever. Read
 * failures are logged through AppLog rather than thrown. The download methods hand off to
 * FileUtils.downloadFile, which blocks, and then store the local path on the item.
 */
package com.ixrora.video360editor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.ixrora.video360editor.common.AppLog;
import com.ixrora.video360editor.common.ResultListener;
import com.ixrora.video360editor.media.VideoClip;
import com.ixrora.video360editor.media.audio.AudioItem;

import java.io.File;

public class MediaMetadataUtils {

    private static final String TAG = MediaMetadataUtils.class.getSimpleName();

    /**
     * Get cover art of a video or audio as bitmap
     * @param videoClip media whose file is read
     * @return the cover bitmap, or null if none
     */
    public static Bitmap getCoverBitmap(VideoClip videoClip) {

        MediaMetadataRetriever mediaMetaData = new MediaMetadataRetriever();
        try {
            // The finally block below releases the retriever on both return paths and after
            // exceptions.
            mediaMetaData.setDataSource(videoClip.getFilePath());
            byte[] data = mediaMetaData.getEmbeddedPicture();

            if (data != null) {
                // decodeByteArray returns null for data it cannot decode, so null can also mean an
                // unreadable picture.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                return bitmap;
            } else {
                return null;
            }
        } catch (Exception e) {
            AppLog.log(TAG, "getCoverBitmap()", e);
        } finally {
            releaseRetriever(mediaMetaData);
        }

        return null;
    }

    public static void readAudioMetadata(AudioItem audioItem) {
        MediaMetadataRetriever mediaMetaData = new MediaMetadataRetriever();
        try {
            mediaMetaData.setDataSource(audioItem.getFilePath());

            String mimeType = mediaMetaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);

            String title = mediaMetaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = mediaMetaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

            String strDuration = mediaMetaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // METADATA_KEY_DURATION is in milliseconds. A null or non-numeric value makes
            // Integer.valueOf throw, the catch below handles it, and no setter runs, so the item
            // is left unchanged.
            int duration = Integer.valueOf(strDuration);

            // Only non-empty values are written, so fields already set on the item survive missing
            // tags.
            if (StringUtils.isNotEmpty(artist)) {
                audioItem.setArtist(artist);
            }

            if (StringUtils.isNotEmpty(title)) {
                audioItem.setTitle(title);
            }

            // A zero or negative duration keeps the item's existing duration.
            if (duration > 0) {
                audioItem.setDuration(duration);
            }

            if (StringUtils.isNotEmpty(mimeType)) {
                // AudioTypes.isSupportedAudio reads the mime type back from here.
                audioItem.setMimeType(mimeType);
            }
        } catch (Exception e) {
            // The exception is logged and swallowed, so callers get no signal of failure.
            AppLog.log(TAG, "getCoverBitmap()", e);
        } finally {
            releaseRetriever(mediaMetaData);
        }
    }

    public static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            // Release errors are logged instead of thrown so they cannot escape the finally blocks
            // that call this.
            retriever.release();
        } catch (Exception e) {
            AppLog.log(TAG, "releaseRetriever()", e);
        }
    }

    /**
     * Download audio file to given directory
     */
    public static void downloadAudioFile(AudioItem audioItem, File storageDir, ResultListener resultListener) {
        // setFilePath runs after downloadFile returns in every case, including when the listener
        // received onError.
        AppLog.log(TAG, "downloadAudioFile()");

        String audioUrl = audioItem.getDownloadUrl();
        // ".mp3" is used when the URL's last segment has no dot.
        String extension = ".mp3";

        // figure file extension
        if (audioUrl.lastIndexOf(".") != -1 && audioUrl.lastIndexOf(".") > audioUrl.lastIndexOf("/")) {
            // The extension is taken only when the last dot comes after the last slash, so a URL
            // ending in "/track.m4a" gives ".m4a", while "/a.b/track" keeps ".mp3".
            extension = audioUrl.substring(audioUrl.lastIndexOf("."));
        }

        // generate file path
        File outputFile = new File(storageDir, audioItem.getId() + extension);

        // download file
        FileUtils.downloadFile(audioItem.getDownloadUrl(), outputFile.getAbsolutePath(), resultListener);

        // set path on audio
        audioItem.setFilePath(outputFile.getAbsolutePath());
    }

    /**
     * The thumbnail URL comes from thumbnailUrl, and the file is always saved with ".jpg".
     */
    public static void downloadThumbnail(AudioItem audioItem, File dir, ResultListener resultListener) {
        // As with audio files, setThumbnailPath runs after the blocking download returns, whether
        // the listener got progress values or onError.
        AppLog.log(TAG, "downloadThumbnailForAudio()");

        // generate file path
        File outputFile = new File(dir, audioItem.getId() + ".jpg");

        // download file
        FileUtils.downloadFile(audioItem.getThumbnailUrl(), outputFile.getAbsolutePath(), resultListener);

        // set path on audio
        audioItem.setThumbnailPath(outputFile.getAbsolutePath());
    }
}
