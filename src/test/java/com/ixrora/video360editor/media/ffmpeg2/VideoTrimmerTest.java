/*
 * Tests VideoTrimmer.trimAll with real ffmpeg in two cases. In the first, a 4 s clip trimmed from
 * 25 to 75 percent becomes trim0.mp4 in the V360 folder, with 2 s of sound and 2 s of picture, and
 * progress reaches 1.0. In the second, a missing source file surfaces ffmpeg's message from the
 * main-thread idling instead of a call to onFinish. After init is called again, a later trim still
 * produces its file.
 */
package com.ixrora.video360editor.media.ffmpeg2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Environment;

import com.ixrora.video360editor.TestSupport;
import com.ixrora.video360editor.common.ProgressListener;
import com.ixrora.video360editor.data.MediaFiles;
import com.ixrora.video360editor.media.VideoClip;
import com.ixrora.video360editor.media.ffmpeg.FFmpegManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoTrimmerTest {

    @Test
    public void trimmedClipHasTheTrimmedDuration() throws Exception {
        Application app = TestSupport.phone();
        FFmpegManager.init(app, null);
        TestSupport.idle();
        MediaFiles.createV360Dir();
        File source = TestSupport.makeVideo(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/clip.mp4"), 4, true);

        VideoClip clip = new VideoClip(source.getAbsolutePath());
        clip.setDuration(4000);
        clip.setTrimPercent(25, 75);
        clip.applyTrim();
        final List<VideoClip> trimmed = new ArrayList<>();
        final AtomicBoolean done = new AtomicBoolean();
        final double[] lastProgress = {0};
        // trimAll returns true here. The trim then runs asynchronously and ends by calling
        // onFinish.
        assertTrue(VideoTrimmer.trimAll(app, Collections.singletonList(clip), trimmed, new ProgressListener() {
            @Override
            public void onFinish() {
                done.set(true);
            }

            @Override
            public void onProgress(double progress) {
                lastProgress[0] = progress;
            }
        }));
        // Runs the main looper for up to 60 s until onFinish sets done.
        assertTrue(TestSupport.idleUntil(done::get, 60000));

        assertEquals(1, trimmed.size());
        File output = new File(trimmed.get(0).getFilePath());
        // The single trimmed clip is written as trim0.mp4 in the V360 folder.
        assertEquals(MediaFiles.getV360Dir() + "trim0.mp4", output.getAbsolutePath());
        assertEquals(2000, trimmed.get(0).getDuration());
        // The container's duration must be within 0.1 s of 2.0. The next check reads the video
        // stream's own duration.
        assertEquals(2.0, TestSupport.probeDuration(output), 0.1);
        // The picture is kept too, over the whole trimmed range.
        assertEquals(2.0, Double.parseDouble(TestSupport.run(Arrays.asList("ffprobe", "-v", "error",
                "-select_streams", "v", "-show_entries", "stream=duration", "-of", "default=nw=1:nk=1",
                output.getAbsolutePath())).trim()), 0.1);
        // The last progress reported must be within 0.05 of 1.0.
        assertEquals(1.0, lastProgress[0], 0.05);
    }

    @Test
    public void failedTrimStopsWithFfmpegsMessageAndTheNextTrimRuns() throws Exception {
        Application app = TestSupport.phone();
        FFmpegManager.init(app, null);
        TestSupport.idle();
        MediaFiles.createV360Dir();
        final AtomicBoolean done = new AtomicBoolean();
        ProgressListener listener = new ProgressListener() {
            @Override
            public void onFinish() {
                done.set(true);
            }

            @Override
            public void onProgress(double progress) {
            }
        };

        // A clip whose file is gone: ffmpeg's failure stops the trim, which is not reported as done.
        VideoClip gone = new VideoClip(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/gone.mp4").getAbsolutePath());
        gone.setDuration(4000);
        gone.setTrimPercent(25, 75);
        // trimAll still returns true for the missing file, so the failure only shows while the
        // main looper runs.
        assertTrue(VideoTrimmer.trimAll(app, Collections.singletonList(gone), new ArrayList<VideoClip>(), listener));
        try {
            // The failure is thrown as a RuntimeException while idling. Returning normally,
            // whether done became true or the wait timed out, counts as a failure.
            TestSupport.idleUntil(done::get, 30000);
            fail("the failed trim was reported as done");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No such file"));
        }

        // The next trim is taken and runs (on a new FFmpegManager worker, as after a phone's restart).
        FFmpegManager.init(app, null);
        TestSupport.idle();
        VideoClip clip = new VideoClip(TestSupport.makeVideo(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/clip.mp4"), 2, true).getAbsolutePath());
        clip.setDuration(2000);
        // 0 to 50 percent of 2000 ms keeps the first second.
        clip.setTrimPercent(0, 50);
        List<VideoClip> trimmed = new ArrayList<>();
        assertTrue(VideoTrimmer.trimAll(app, Collections.singletonList(clip), trimmed, listener));
        // done is still false from the failed trim, so this waits for the new trim's own onFinish.
        assertTrue(TestSupport.idleUntil(done::get, 60000));
        assertTrue(new File(trimmed.get(0).getFilePath()).isFile());
    }
}
