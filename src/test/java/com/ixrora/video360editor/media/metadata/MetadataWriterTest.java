/*
 * Checks that MetadataWriter marks a video as equirectangular without breaking it. It does this
 * for two layouts of the same 2 s clip: moov after the media data, and moov first after a
 * faststart remux. Each file must read as 360 after writing, keep its duration and still decode
 * without errors, and no extra file may be left in the folder.
 */
package com.ixrora.video360editor.media.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixrora.video360editor.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataWriterTest {

    @Test
    public void writtenVideoReadsAsEquirectangularAndStillPlays() throws Exception {
        File dir = Files.createTempDirectory("metadata").toFile();
        // ffmpeg writes moov after the media data; with faststart moov comes first and the chunk
        // offsets must move with it.
        File moovLast = TestSupport.makeVideo(new File(dir, "last.mp4"), 2, true);
        File moovFirst = new File(dir, "first.mp4");
        // The stream-copy remux with +faststart makes a second file with the same media and moov
        // at the front.
        TestSupport.run(Arrays.asList("ffmpeg", "-y", "-loglevel", "error", "-i", moovLast.getAbsolutePath(),
                "-c", "copy", "-movflags", "+faststart", moovFirst.getAbsolutePath()));

        for (File video : new File[] {moovLast, moovFirst}) {
            String path = video.getAbsolutePath();
            // Neither file starts as equirectangular, so the true result after writing comes from
            // writeMetadata.
            assertFalse(VideoMetadata.isEquirectangular(path));
            new MetadataWriter().writeMetadata(path, video.getName());
            assertTrue(path, VideoMetadata.isEquirectangular(path));
            assertEquals(2.0, TestSupport.probeDuration(video), 0.1);
            // Every frame and sample still decodes from where the offsets point.
            assertEquals("", TestSupport.run(Arrays.asList("ffmpeg", "-v", "error", "-i", path, "-f", "null", "-")).trim());
        }
        // Only the two videos remain, so writeMetadata leaves no temporary or renamed file behind.
        assertEquals(2, dir.list().length);
    }
}
