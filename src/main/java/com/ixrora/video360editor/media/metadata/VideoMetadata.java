/*
 * Reads facts about a video file for the editor: its duration, audio track format, date metadata,
 * creation time and whether it is tagged as equirectangular 360 video. The duration, creation-date
 * and equirectangular checks parse the MP4 box tree with mp4parser's IsoFile, while audio info
 * uses Android's MediaExtractor and the date string uses MediaMetadataRetriever. Each method is
 * static and stateless, opening and releasing its own parser or extractor in a finally block so
 * that no handle outlives the call.
 */
package com.ixrora.video360editor.media.metadata;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import com.ixrora.video360editor.media.audio.AudioFormat;
import com.ixrora.video360editor.util.AppUtils;
import com.ixrora.video360editor.util.MediaMetadataUtils;
import com.ixrora.video360editor.util.StringUtils;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.UserBox;
import com.googlecode.mp4parser.util.Path;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

public class VideoMetadata {

    /**
     * Return video duration in milli sec
     *
     * @param videoPath
     * @return Video duration in milli sec
     */
    public static int getDurationMs(String videoPath) {
        // Stays -1 when opening or parsing fails, so callers can tell a failure from a real
        // duration.
        int durationMs = -1;
        try {
            IsoFile is = new IsoFile(videoPath);
            try {
            // The movie header duration counts timescale units, so it is divided by the timescale
            // to get seconds and then scaled to milliseconds; for example duration 3000 at
            // timescale 600 gives 5.0 s, which becomes 5000 ms, and the int cast truncates any
            // fraction.
            durationMs = (int) ((double) is.getMovieBox().getMovieHeaderBox().getDuration() / (double) is.getMovieBox().getMovieHeaderBox().getTimescale() * 1000);
            } finally {
                is.close();
            }
        } catch (Exception e) { // IOException and RuntimeException
            Log.e("MetadataRetriever", e.getMessage());
        }

        return durationMs;
    }


    public static AudioFormat readAudioTrackInfo(String filename) {
        AudioFormat audioFormat = new AudioFormat();
        // Released in the outer finally on every return path, including the NO_AUDIO early return.
        MediaExtractor extractor = new MediaExtractor();
        try {
        String error = "";
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filename);
            // The file descriptor is tried first, and any IOException message is kept in error so
            // the path-based call below is attempted as a second route.
            extractor.setDataSource(fis.getFD());
        } catch (IOException e) {
            error = e.getMessage();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }

        if (!error.isEmpty()) {
            try {
                // try without using fileDescriptior
                extractor.setDataSource(filename);
            } catch (IOException e) {
                error = e.getMessage();
            }
        }

        if (!error.isEmpty()) {
            AppUtils.logAndThrow("Could not access video file : " + error);
        }

        // Fewer than two tracks is treated as a file with no audio track, and the codec is set to
        // the NO_AUDIO marker instead of scanning.
        if (extractor.getTrackCount()<2) {
            audioFormat.setCodec("NO_AUDIO");
            return audioFormat;
        }

        boolean found = false;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String codec = format.getString(MediaFormat.KEY_MIME);
            // The first track whose MIME type starts with audio/ and whose sample rate can be read
            // wins; a track where reading the rate throws is skipped and the scan continues.
            if (codec.startsWith("audio/")) {
                try {
                    int samplerate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    audioFormat.setCodec(codec);
                    audioFormat.setSampleRate(samplerate);
                    found = true;
                    break;
                } catch (Exception e) {}
            }
        }

        if (!found) {
            AppUtils.logAndThrow("Could not retrieve audio track infos");
        }

        return audioFormat;
        } finally {
            extractor.release();
        }
    }

    public static String getMetadataValue(Context context, String filepath) {
        String metaName = "";

        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        try {
            retr.setDataSource(context, Uri.fromFile(new File(filepath)));
            // Android returns null here when the file carries no date entry, so the result may be
            // null rather than empty.
            metaName = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        } catch (Exception e) {
            // Builds a log message that tells a null path apart from an empty one, since either
            // would make the File or Uri step fail; the method then returns the empty string.
            String infos = "";
            if(filepath==null){
                infos = "filepath : "+"null";
            } else if(filepath.isEmpty()){
                infos = "filepath : "+"empty";
            } else {
                infos = "filepath : " + filepath;
            }
            Log.e("MetadataRetriever",infos+" message : "+e.getMessage());
        } finally {
            MediaMetadataUtils.releaseRetriever(retr);
        }

        return metaName;
    }

    public static Date getCreationDate(String videoPath) throws IOException {
        File f = new File(videoPath);
        if (!f.exists()){
            AppUtils.logAndThrow("File " + videoPath + " not exists");
        }

        if (!f.canRead()){
            AppUtils.logAndThrow("No read permissions to file " + videoPath);
        }

        IsoFile isoFile = new IsoFile(videoPath);
        try {
        // Searches the box tree recursively and uses only the first movie box and its first header
        // box; null is returned when either is absent.
        List<MovieBox> movieBoxes = isoFile.getBoxes(MovieBox.class, true);
        if(movieBoxes!=null && !movieBoxes.isEmpty()){

            List<MovieHeaderBox> movieHeaderBoxes = movieBoxes.get(0).getBoxes(MovieHeaderBox.class, true);
            if(movieHeaderBoxes!=null&& !movieHeaderBoxes.isEmpty())
            {
                return movieHeaderBoxes.get(0).getCreationTime();
            }
        }
        return null;
        } finally {
            isoFile.close();
        }
    }

    public static boolean isEquirectangular(String videoPath) {
        File f = new File(videoPath);
        // Check if the file exists
        if (!f.exists()){
            AppUtils.logAndThrow("File " + videoPath + " not exists");

        }

        // Check if the file is accessible
        if (!f.canRead()){ return false; }

        IsoFile isoFile = null;
        try {
            isoFile = new IsoFile(videoPath);
        } catch (IOException e) {
                AppUtils.logAndThrow("Could not open video file : " + e.getMessage());
        }

        try {
        // Unlike getCreationDate, only top-level movie boxes are searched here, and only the first
        // track's uuid box is examined.
        List<MovieBox> box = isoFile.getBoxes(MovieBox.class);

        if(!box.isEmpty())
        {
            MovieBox mBox = box.get(0);

            if(mBox != null)
            {
                List<TrackBox> trackBoxes = mBox.getBoxes(TrackBox.class);
                TrackBox trackBox = trackBoxes.isEmpty() ? null : trackBoxes.get(0);
                    if (trackBox != null) {


                       UserBox uuidBox = (UserBox) Path.getPath(trackBox, "uuid");
                        if(uuidBox!=null)
                        {


                            try {
                                byte[] data = uuidBox.getData();
                                String strData = null;
                                try {
                                    // ISO-8859-1 maps each byte to one character, so the raw box
                                    // bytes can be searched for the ASCII text equirectangular
                                    // without a decoding failure.
                                    strData = new String(data,"ISO-8859-1");
                                } catch (UnsupportedEncodingException e) {
                                    AppUtils.logAndThrow("Could not read video file : " + e.getMessage());
                                }
                                if(StringUtils.isNotEmpty(strData)) {
                                    if(strData.contains("equirectangular")) {
                                        return true;
                                    }
                                }
                            } catch(IllegalArgumentException ex)
                            {
                                // An IllegalArgumentException while reading the uuid payload is
                                // logged and reported as equirectangular rather than as a failure.
                                Log.e("MetadataRetriever", "Video is probably too big : "+ex.getMessage());
                                return true;
                            }

                        }
                    }
            }
        }

        return false;
        } finally {
            try {
                // A failure while closing is ignored so it cannot replace the result already being
                // returned.
                isoFile.close();
            } catch (IOException e) {
                // nothing to do
            }
        }


    }
}
