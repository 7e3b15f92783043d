/*
 * Reads facts about local media files, either by parsing the MP4 box tree with IsoFile or through
 * the platform's MediaExtractor and MediaMetadataRetriever. It reports playback length, creation
 * time, the first usable audio track's MIME type and sample rate, a recording date, and whether
 * the first track carries an "equirectangular" marker. Each method opens and releases its own
 * parser, so calls can come in any order. Every IsoFile is closed through closeQuietly. Failures
 * either go through UtilsAndroid.throwException or, for the duration, are logged and give -1.
 */
package com.ixrora.video360editor.media.metadata;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import com.ixrora.video360editor.media.audio.AudioTrackInfos;
import com.ixrora.video360editor.utils.UtilsAndroid;
import com.ixrora.video360editor.utils.UtilsString;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.UserBox;
import com.googlecode.mp4parser.util.Path;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

public class MetadataRetriever {

    private static final String TAG = "MetadataRetriever";

    /**
     * Length comes from the movie header as duration divided by timescale. For example, duration
     * 90000 at timescale 1000 is 90.0 s, which gives 90000 ms. The int cast drops any fraction of
     * a millisecond. Any exception, including a missing movie box, is logged and leaves the result
     * at -1.
     */
    public static int getMp4VideoDurationInMS(final String videoFilePath) {
        int ret = -1;
        IsoFile isoFile = null;
        try {
            isoFile = new IsoFile(videoFilePath);
            double lengthInSeconds = (double) isoFile.getMovieBox().getMovieHeaderBox().getDuration() /
                    isoFile.getMovieBox().getMovieHeaderBox().getTimescale();
            ret = (int) (lengthInSeconds * 1000);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            closeQuietly(isoFile);
        }
        return ret;
    }

    /**
     * The result keeps the MIME type "NO_AUDIO" when the file has fewer than two tracks, whatever
     * a single track holds. The extractor is released in the finally block on every path.
     */
    public static AudioTrackInfos getVideoAudioTrackInfos(final String videoFilePath) {
        AudioTrackInfos ret = new AudioTrackInfos();
        MediaExtractor mex = new MediaExtractor();
        try {
            String errorStr = "";
            // Opening through a FileDescriptor is tried first. The stream is closed right after
            // setDataSource, whether or not it succeeded.
            try {
                FileInputStream fis = new FileInputStream(videoFilePath);
                try {
                    FileDescriptor fd = fis.getFD();
                    mex.setDataSource(fd);
                } finally {
                    fis.close();
                }
            } catch (IOException e) {
                errorStr = e.getMessage();
            }
            // Only when the descriptor attempt recorded an error is the plain path tried as a
            // second source.
            if (!errorStr.isEmpty()) {
                try {
                    mex.setDataSource(videoFilePath);
                } catch (IOException e) {
                    errorStr = e.getMessage();
                }
            }
            if (!errorStr.isEmpty()) {
                UtilsAndroid.throwException("Could not access video file : " + errorStr);
            }
            String mime = "NO_AUDIO";
            if (mex.getTrackCount() >= 2) {
                boolean audioFound = false;
                // Picks the first track whose MIME type starts with "audio/" and whose format also
                // has a sample rate.
                for (int index = 0; index < mex.getTrackCount(); index++) {
                    MediaFormat format = mex.getTrackFormat(index);
                    mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime.startsWith("audio/")) {
                        audioFound = true;
                        try {
                            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                            ret.setMimeType(mime);
                            ret.setSampleRate(sampleRate);
                            break;
                        } catch (Exception e) {
                            audioFound = false;
                        }
                    }
                }
                if (!audioFound) {
                    UtilsAndroid.throwException("Could not retrieve audio track infos");
                }
            } else {
                // Here mime still holds the "NO_AUDIO" default, because the loop above never ran.
                ret.setMimeType(mime);
            }
        } finally {
            mex.release();
        }
        return ret;
    }

    /**
     * Asks the platform retriever for the date metadata key, which may come back null when the
     * file has none. Any failure is reported with the path, written out as "null", "empty" or the
     * path itself.
     */
    public static String getMediaDateTaken(Context context, String mediaFilePath) {
        String ret = "";
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        File mediaFile;
        try {
            mediaFile = new File(mediaFilePath);
            retriever.setDataSource(context, Uri.fromFile(mediaFile));
            ret = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // The retriever is released only on the success path inside the try.
            retriever.release();
        } catch (Exception e) {
            String errorMessage = "filepath : ";
            if (mediaFilePath == null) {
                errorMessage += "null";
            } else {
                if (mediaFilePath.isEmpty()) {
                    errorMessage += "empty";
                } else {
                    errorMessage += mediaFilePath;
                }
            }
            UtilsAndroid.throwException(errorMessage + " message : " + e.getMessage());
        }
        return ret;
    }

    /**
     * Existence and read permission are checked before parsing. An IsoFile constructor failure
     * propagates to the caller through the throws clause. The search goes down through nested
     * boxes and uses the first movie box and its first header. The result stays null when either
     * box is absent.
     */
    public static Date getMp4CreationTime(String videoFilePath) throws Exception {
        Date ret = null;
        File f = new File(videoFilePath);
        if (!f.exists()) {
            UtilsAndroid.throwException("File " + videoFilePath + " not exists");
        }
        if (!f.canRead()) {
            UtilsAndroid.throwException("No read permissions to file " + videoFilePath);
        }
        IsoFile isoFile = new IsoFile(videoFilePath);
        try {
            List<MovieBox> moov = isoFile.getBoxes(MovieBox.class, true);
            if (moov != null && !moov.isEmpty()) {
                MovieBox movieBox = moov.get(0);
                List<MovieHeaderBox> mhd = movieBox.getBoxes(MovieHeaderBox.class, true);
                if (mhd != null && !mhd.isEmpty()) {
                    MovieHeaderBox movieHeaderBox = mhd.get(0);
                    ret = movieHeaderBox.getCreationTime();
                }
            }
        } finally {
            closeQuietly(isoFile);
        }
        return ret;
    }

    /**
     * Looks only at the first movie box and the first track in it. The result is true when that
     * track's "uuid" box contains the text "equirectangular". An unreadable file is not an error
     * and gives false.
     */
    public static boolean isA360Video(String filePath) {
        boolean ret = false;
        File f = new File(filePath);
        if (!f.exists()) {
            UtilsAndroid.throwException("File " + filePath + " not exists");
        }
        if (f.canRead()) {
            IsoFile ift = null;
            try {
                ift = new IsoFile(filePath);
            } catch (IOException e) {
                UtilsAndroid.throwException("Could not open video file : " + e.getMessage());
            }
            try {
                List<MovieBox> moovs = ift.getBoxes(MovieBox.class);
                if (!moovs.isEmpty()) {
                    MovieBox mv = moovs.get(0);
                    if (mv != null) {
                        List<TrackBox> tracks = mv.getBoxes(TrackBox.class);
                        TrackBox track = tracks.isEmpty() ? null : tracks.get(0);
                        if (track != null) {
                            UserBox uuid = Path.getPath(track, "uuid");
                            if (uuid != null) {
                                try {
                                    byte[] data = uuid.getData();
                                    String str = null;
                                    try {
                                        // ISO-8859-1 maps every byte to one char, so the search
                                        // for the ASCII marker works on arbitrary binary data.
                                        str = new String(data, "ISO-8859-1");
                                    } catch (UnsupportedEncodingException e) {
                                        UtilsAndroid.throwException("Could not read video file : " + e.getMessage());
                                    }
                                    if (UtilsString.notEmpty(str) && str.contains("equirectangular")) {
                                        ret = true;
                                    }
                                } catch (IllegalArgumentException e) {
                                    Log.e(TAG, "Video is probably too big : " + e.getMessage());
                                    ret = true;
                                }
                            }
                        }
                    }
                }
            } finally {
                closeQuietly(ift);
            }
        }
        return ret;
    }

    /**
     * Accepts null, so it can run in finally blocks before the file was opened. Close errors are
     * logged and never replace the caller's result.
     */
    private static void closeQuietly(IsoFile isoFile) {
        if (isoFile != null) {
            try {
                isoFile.close();
            } catch (Exception e) {
                Log.e(TAG, "Could not close video file", e);
            }
        }
    }

}
