/*
 * Media helpers for reading durations, registering a finished video with the MediaStore,
 * converting dimensions, decoding cover art and resource bitmaps, writing and checking 360
 * metadata, and loading thumbnails with Glide. The duration and cover readers share
 * releaseRetriever, so the retriever is released on every path and a release error never escapes.
 * The three thumbnail loaders differ only in what they show while loading, on error and for a null
 * path.
 */
package com.ixrora.video360editor.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.widget.ImageView;

import com.ixrora.video360editor.ApplicationV360;
import com.ixrora.video360editor.R;
import com.ixrora.video360editor.common.Logger;
import com.ixrora.video360editor.media.Media;
import com.ixrora.video360editor.media.metadata.MetadataRetriever;
import com.ixrora.video360editor.media.metadata.MetadataWriter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.IOException;

public class UtilsMedia {

    private static final String TAG = "UtilsMedia";

    /**
     * Converts the retriever's millisecond duration to seconds, so "1500" becomes 1.5f. Any
     * failure, such as an unreadable file, a missing key or a null path, is either passed to
     * UtilsAndroid.throwException with a message naming the path as null, empty or its value, or
     * gives 0.
     */
    public static float getMediaDurationInSecs(Context context, String mediaFilePath, boolean throwException) {
        long timeInMillisec = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try{
            final File mediaFile = new File(mediaFilePath);
            retriever.setDataSource(context, Uri.fromFile(mediaFile));
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            timeInMillisec = Long.parseLong(time) ;
        }catch (Exception e){
            if(throwException){
                String message = "filepath : ";
                if(mediaFilePath == null){
                    message = message + "null";
                }else if(mediaFilePath.isEmpty()){
                    message = message + "empty";
                }else{
                    message = message + mediaFilePath;
                }
                UtilsAndroid.throwException(message + " message : " + e.getMessage());
            }else{
                timeInMillisec = 0;
            }
        }finally{
            releaseRetriever(retriever);
        }
        // Dividing by 1000f keeps the fraction, which integer division would drop.
        float duration = timeInMillisec / 1000f;
        return duration;
    }

    /**
     * When the platform retriever reports 0 or less, MetadataRetriever's MP4 parsing supplies the
     * duration instead.
     */
    public static float getVideoDurationInSecs(Context context, String videoFilePath) {
        float durationInSecs = getMediaDurationInSecs(context, videoFilePath, false);
        if (durationInSecs <= 0) {
            durationInSecs = MetadataRetriever.getMp4VideoDurationInMS(videoFilePath) / 1000f;
        }
        return durationInSecs;
    }

    /**
     * Builds a MediaStore row that points at the file's current path. Duration is added only when
     * non-zero, a null title becomes "", and a null artist leaves that column out; the MIME type
     * is always video/mp4 and DATE_TAKEN is the time of insertion.
     */
    public static void addVideoToGallery(final Media video, final Context context, String title, String artist) {
        final ContentValues values = new ContentValues();
        final double videoDuration = video.getDuration();
        if (videoDuration != 0) {
            values.put(MediaStore.Video.VideoColumns.DURATION, String.valueOf(videoDuration));
        }
        if (title != null) {
            values.put(MediaStore.Video.VideoColumns.TITLE, title);
        } else {
            values.put(MediaStore.Video.VideoColumns.TITLE, "");
        }

        values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, System.currentTimeMillis());

        if (artist != null) {
            values.put(MediaStore.Video.VideoColumns.ARTIST, artist);
        }

        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.VideoColumns.DATA, video.getFilePath());

        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }


    /**
     * On a display with density 2.0, 16 dp gives 32 px.
     */
    public static float convertDP2Pixels(Context context, float dsp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dsp, context.getResources().getDisplayMetrics());
    }

    /**
     * Returns the size in pixels for the current display, or 0 instead of throwing when the id
     * doesn't exist.
     */
    public static float getDimension(Context context, int res) {
        float result = 0;
        try {
            result = context.getResources().getDimension(res);
        } catch (Resources.NotFoundException e) {

        }
        return result;
    }


    /**
     * Same as UtilsAudio.getCoverBitmap but takes a path; returns null when there is no embedded
     * picture or reading fails.
     */
    public static Bitmap getCoverBitmap(String audioLocalPath){
        final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(audioLocalPath);
            byte[] data = mmr.getEmbeddedPicture();
            if (data != null) {
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } catch (Exception ex) {
            Logger.ex(TAG, "getCoverBitmap()", ex);
        } finally {
            releaseRetriever(mmr);
        }
        return null;
    }

    /**
     * Errors from release are logged and swallowed, so a release failing inside a finally block
     * can't replace the method's result or its original exception.
     */
    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            Logger.ex(TAG, "releaseRetriever()", e);
        }
    }

    public static Bitmap getBitmapFromResource(Context context, int resourceId){
        return BitmapFactory.decodeResource(context.getResources(), resourceId);
    }

    /**
     * The file's own name is passed along with its path. An IOException is only printed, so
     * callers can't tell whether the metadata was written.
     */
    public static void inject360Metadatas(String filePath) {
        final MetadataWriter writer = new MetadataWriter();
        try {
            writer.write360Metadata(filePath, UtilsFile.getFileName(filePath));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Glide loads are bound to ApplicationV360.INSTANCE rather than to the view's screen. RESULT
     * caches the center-cropped image, and a transparent colour covers loading, error and a null
     * path.
     */
    public static void loadThumbnailImageNoSpinAnimation(ImageView iv, String imagePath) {
        Glide
                .with(ApplicationV360.INSTANCE)
                .load(imagePath)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .dontAnimate()
                .placeholder(android.R.color.transparent)
                .error(android.R.color.transparent)
                .fallback(android.R.color.transparent)
                .into(iv);
    }

    /**
     * Same as the loader above, except that the spin_white_animation drawable shows while the
     * image loads.
     */
    public static void loadThumbnailImageWithAnimation(ImageView iv, String imagePath) {
        Glide
                .with(ApplicationV360.INSTANCE)
                .load(imagePath)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .dontAnimate() // disable image fading animation
                .placeholder(R.drawable.spin_white_animation)
                .error(android.R.color.transparent)
                .fallback(android.R.color.transparent)
                .into(iv);
    }

    /**
     * The music icon stands in while loading, on error and for a null path.
     */
    public static void loadAudioThumbnailImage(ImageView iv, String imagePath) {
        Glide
                .with(ApplicationV360.INSTANCE)
                .load(imagePath)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .dontAnimate() // disable image fading animation
                .placeholder(R.drawable.ic_music_empty)
                .error(R.drawable.ic_music_empty)
                .fallback(R.drawable.ic_music_empty)
                .into(iv);
    }

    public static boolean isA360Video(String filePath) {
        return MetadataRetriever.isA360Video(filePath);
    }
}
