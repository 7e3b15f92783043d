/*
 * Checks that while one audio conversion is waiting on ffmpeg, convertAll for another clip throws
 * "Another audio conversion is running". Returning a list without that clip would fail the test.
 * Both clips point at the same 2 s source file and carry an audio/mpeg format.
 */
package com.ixrora.video360editor.media.ffmpeg2;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;

import com.ixrora.video360editor.TestSupport;
import com.ixrora.video360editor.common.ProgressListener;
import com.ixrora.video360editor.data.MediaFiles;
import com.ixrora.video360editor.media.VideoClip;
import com.ixrora.video360editor.media.audio.AudioFormat;
import com.ixrora.video360editor.media.ffmpeg.FFmpegManager;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The export's step that gives every clip the same kind of sound before the clips are joined. */
@RunWith(RobolectricTestRunner.class)
public class VideoAudioConverterTest {

    @Test
    public void aClipWhoseConversionIsRefusedStopsTheListInsteadOfBeingLeftOut() throws Exception {
        final Application app = TestSupport.phone();
        FFmpegManager.init(app, null);
        TestSupport.idle();
        MediaFiles.createV360Dir();
        File source = TestSupport.makeVideo(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/clip.mp4"), 2, true);
        // Robolectric's MediaMetadataRetriever only returns values registered for a data source,
        // so the 2000 ms duration is registered for the clip's file Uri.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(source)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        AudioFormat mp3 = new AudioFormat();
        // Both clips get this same audio/mpeg format, so the test expects convertVideo and
        // convertAll to start a conversion for them.
        mp3.setCodec("audio/mpeg");
        final VideoClip first = new VideoClip(source.getAbsolutePath());
        first.setAudio(mp3);
        VideoClip second = new VideoClip(source.getAbsolutePath());
        second.setAudio(mp3);
        final ProgressListener ignored = new ProgressListener() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onProgress(double progress) {
            }
        };

        // Another conversion runs: it waits for ffmpeg's answer, which comes on the main thread.
        Thread firstConversion = new Thread(() -> VideoAudioConverter.convertVideo(app, first, MediaFiles.getV360Dir() + "first.mp4", ignored));
        firstConversion.start();
        // Polls until the first thread blocks. Its answer only comes when the main looper runs,
        // and this thread does not run it yet, so the first conversion stays in progress during
        // the call below.
        while (firstConversion.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        try {
            // If convertAll returns, the failure message shows the list it returned.
            fail("the clip was left out: " + VideoAudioConverter.convertAll(app, Collections.singletonList(second), ignored));
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Another audio conversion is running"));
        }
        // Running the main looper for up to 60 s delivers the first conversion's answer so its
        // thread ends before the test does.
        assertTrue(TestSupport.idleUntil(() -> !firstConversion.isAlive(), 60000));
    }
}
