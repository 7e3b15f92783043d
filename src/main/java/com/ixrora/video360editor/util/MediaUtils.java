/*
 * Static helpers that read a video's duration and creation date with fallbacks, register files in
 * the MediaStore, write metadata and load thumbnails with Glide. For the duration,
 * MediaMetadataRetriever is tried first, and VideoMetadata is used when that gives 0 or less. For
 * the creation date, VideoMetadata's parsed date is tried first, then a metadata string in "yyyy
 * MM dd" form, then the file's last-modified time.
 */
package com.ixrora.video360editor.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.ixrora.video360editor.ApplicationV360;
import com.ixrora.video360editor.R;
import com.ixrora.video360editor.media.VideoClip;
import com.ixrora.video360editor.media.metadata.MetadataWriter;
import com.ixrora.video360editor.media.metadata.VideoMetadata;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This is a helper class for our services/managers to globally process videos
 */
public class MediaUtils {
	
	/**
	 * Returns 0 when setDataSource or parsing fails, for example parseLong on a null duration.
	 * With errors true, the path and message are passed to AppUtils.logAndThrow instead.
	 */
	public static long readDurationMs(Context context, String filepath, boolean errors) {
		long duration = 0;
		MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
		try {
			metaRetriever.setDataSource(context, Uri.fromFile(new File(filepath)));
			String metaDuration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			duration = Long.parseLong(metaDuration);
		} catch (Exception e) {
			if (errors) {
				String message = "filepath : ";
				if (filepath == null)
					message += "null";
				else if (filepath.isEmpty())
					message += "empty";
				else
					message += filepath;
				message += " message : " + e.getMessage();
				AppUtils.logAndThrow(message);
			}
		} finally {
			// Released in finally, so the retriever is freed after both success and failure.
			MediaMetadataUtils.releaseRetriever(metaRetriever);
		}

		return duration;
	}

	public static float readDurationSeconds(Context context, String filepath, boolean errors) {
		// Float division keeps fractions: 2500 ms gives 2.5.
		return readDurationMs(context, filepath, errors) / 1000f;
	}

	public static long getDurationMs(Context context, String filepath) {
		long duration = readDurationMs(context, filepath, false);
		// A non-positive result, including the 0 returned on failure, triggers the VideoMetadata
		// fallback.
		if (duration <= 0) {
			duration = VideoMetadata.getDurationMs(filepath);
		}
		return duration;
	}
	
	public static float getDurationSeconds(Context context, String filepath) {
		return getDurationMs(context, filepath) / 1000f;
	}

	public static Date getCreationDate(Context context, String filepath) {

		Date date = null;

		try {
			date = VideoMetadata.getCreationDate(filepath);
		} catch (Exception e) {
			Log.e("UtilsMedia", "could not retrieve creation date : " + e.getMessage());
		}
		// Reached both when getCreationDate returns null and when it throws.
		if (date == null) {
			String datetaken = VideoMetadata.getMetadataValue(context, filepath);

			if (StringUtils.isNotEmpty(datetaken)) {

				// Uses the default locale and time zone; text whose start does not match the
				// pattern makes parse throw, and that goes to AppUtils.logAndThrow.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd");

				try {
					date = sdf.parse(datetaken);
				} catch (Exception e) {
					AppUtils.logAndThrow("Could not retrieve date from video : " + e.getMessage());
				}

			} else {
				File file = new File(filepath);
				// File.lastModified returns 0 for a missing file, which yields the epoch date.
				date = new Date(file.lastModified());
			}
		}
		return date;
	}

	/**
	 * A duration of 0 leaves out DURATION, a null title is stored as "", and a null artist leaves
	 * out ARTIST. Insert failures are only printed.
	 */
	public static void insertIntoMediaStore(Context context, String filepath, String title, String artist, double duration) {
		ContentValues content = new ContentValues();

		// Stored as the double's string form: a 5000 ms clip passed through insertVideoClip gives
		// "5000.0".
		if (duration != 0)
			content.put(MediaStore.Video.VideoColumns.DURATION, String.valueOf(duration));

		if (title != null)
			content.put(MediaStore.Video.VideoColumns.TITLE, title);
		else
			content.put(MediaStore.Video.VideoColumns.TITLE, "");

		// DATE_TAKEN records the insert time, not the recording date.
		content.put(MediaStore.Video.VideoColumns.DATE_TAKEN, System.currentTimeMillis());

		if (artist != null)
			content.put(MediaStore.Video.VideoColumns.ARTIST, artist);

		content.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
		content.put(MediaStore.Video.VideoColumns.DATA, filepath);

		try {
			ContentResolver resolver = context.getContentResolver();
			resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void insertVideoClip(VideoClip videoClip, Context context, String title, String artist) {
		insertIntoMediaStore(context, videoClip.getFilePath(), title, artist, videoClip.getDuration());
	}

	public static Bitmap loadBitmapResource(Context context, int resourceId) {
		return BitmapFactory.decodeResource(context.getResources(), resourceId);
	}

	public static void saveMetadata(String filepath)  {
		MetadataWriter writer = new MetadataWriter();

		try {
			// The file name from FileUtils.getFileName is passed as the second argument; IO
			// failures are only printed.
			writer.writeMetadata(filepath, FileUtils.getFileName(filepath));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void loadThumbnail(ImageView imageView, String filepath) {
		// Loads through the application context, so the request follows the application's
		// lifecycle rather than an activity's. A transparent color shows while loading, on error
		// and for a null path.
		Glide.with(ApplicationV360.application)
		.load(filepath)
		.centerCrop()
		.diskCacheStrategy(DiskCacheStrategy.RESULT)
		.dontAnimate()
		.placeholder(android.R.color.transparent)
		.error(android.R.color.transparent)
		.fallback(android.R.color.transparent)
		.into(imageView);
	}
	
	public static void loadPlaceholderThumbnail(ImageView imageView, String filepath) {
		// Same settings as loadThumbnail, but ic_music_empty shows while loading, on error and for
		// a null path.
		Glide.with(ApplicationV360.application)
		.load(filepath)
		.centerCrop()
		.diskCacheStrategy(DiskCacheStrategy.RESULT)
		.dontAnimate()
		.placeholder(R.drawable.ic_music_empty)
		.error(R.drawable.ic_music_empty)
		.fallback(R.drawable.ic_music_empty)
		.into(imageView);
	}

	public static boolean is360Video(String filepath) {
		return VideoMetadata.isEquirectangular(filepath);
	}
}
