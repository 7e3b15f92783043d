/*
 * Reads metadata and embedded cover art from local audio files, and downloads a track or its
 * thumbnail into a storage directory. Each reader opens its own MediaMetadataRetriever, releases
 * it in a finally block, and logs failures instead of rethrowing them, so callers get null or an
 * unchanged Audio. Downloads name the file after the song ID and record the saved path back on the
 * Audio.
 */
package com.ixrora.video360editor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.ixrora.video360editor.common.Logger;
import com.ixrora.video360editor.common.ProgressHandlerError;
import com.ixrora.video360editor.media.Media;
import com.ixrora.video360editor.media.audio.Audio;

import java.io.File;

public class UtilsAudio {
    private static final String TAG = UtilsAudio.class.getSimpleName();

    /**
     * Returns null when the file has no embedded picture, or when it can't be read or decoded.
     */
    public static Bitmap getCoverBitmap(Media audio){
        try {
            final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(audio.getFilePath());
                byte[] data = mmr.getEmbeddedPicture();
                if (data != null) {
                    return BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            } finally {
                mmr.release();
            }
        } catch (Exception ex) {
            Logger.ex(TAG, "getCoverBitmap()", ex);
        }
        return null;
    }

    /**
     * Only non-empty strings and a positive duration overwrite fields. The duration is parsed
     * before any setter runs, so if that key is missing or not a number, the parse throws and no
     * field changes.
     */
    public static void loadAudioInfos(Audio audio){
        try {
            final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(audio.getFilePath());
                final String mimeType = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                final String title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                final String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                final int duration = Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                if (UtilsString.notEmpty(artist)) audio.setArtist(artist);
                if (UtilsString.notEmpty(title)) audio.setTitle(title);
                if (duration > 0) audio.setDuration(duration);
                if (UtilsString.notEmpty(mimeType)) audio.setMimeType(mimeType);
            } finally {
                mmr.release();
            }
        } catch (Exception ex) {
            Logger.ex(TAG, "getCoverBitmap()", ex);
        }
    }

    public static void downloadAudioFile(Audio song, File storageDir,  ProgressHandlerError handler) {
        Logger.d(TAG, "downloadAudioFile()");

        // keep the remote file's extension when it has one, otherwise assume mp3
        String extension = ".mp3";
        final String remoteFilePath = song.getRemoteFilePath();
        // The dot must come after the last slash, so ".../dir.v2/track" keeps ".mp3" while
        // ".../track.ogg" gives ".ogg"; the substring includes the dot.
        if (remoteFilePath.lastIndexOf(".") != -1 && remoteFilePath.lastIndexOf(".") > remoteFilePath.lastIndexOf("/")) {
            extension =  remoteFilePath.substring(remoteFilePath.lastIndexOf("."));
        }

        // The file is saved as "<ID><extension>" in storageDir, so downloading the same ID again
        // writes to the same file.
        final File saveFile = new File(storageDir, song.getID() + extension);
        UtilsFile.downloadFileProgress(song.getRemoteFilePath(), saveFile.getAbsolutePath(), handler);
        song.setFilePath(saveFile.getAbsolutePath());
    }

    /**
     * The thumbnail is always named with a .jpg extension, whatever the remote file's type.
     */
    public static void downloadThumbnailForAudio(Audio song, File storageDir,  ProgressHandlerError handler) {
        Logger.d(TAG, "downloadThumbnailForAudio()");
        final File saveFile = new File(storageDir, song.getID()  + ".jpg");
        UtilsFile.downloadFileProgress(song.getRemoteThumbnailFilePath(), saveFile.getAbsolutePath(), handler);
        song.setThumbnailPath(saveFile.getAbsolutePath());
    }
}
