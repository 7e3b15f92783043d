/*
 * Checks that a saved project reads back the same from storage. The project holds two camera
 * clips, a trim on the second, a music track and volume level 0. The test then checks that loading
 * leaves out any clip whose file was deleted, and that no saved project is reported once every
 * clip and the audio file are gone.
 */
package com.ixrora.video360editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.ixrora.video360editor.media.VideoClip;
import com.ixrora.video360editor.media.audio.AudioItem;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoProjectTest {

    @Test
    public void savedProjectLoadsBackWithClipsTrimsAudioAndVolume() throws Exception {
        Application app = TestSupport.phone();
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // The first clip is 4 s with sound, the second 2 s without, and the music 3 s.
        File first = TestSupport.makeVideo(new File(camera, "first.mp4"), 4, true);
        File second = TestSupport.makeVideo(new File(camera, "second.mp4"), 2, false);
        File music = TestSupport.makeAudio(new File(camera, "music.m4a"), 3);
        // A fresh phone has no saved project, so the true result after save() comes from save()
        // itself.
        assertFalse(VideoProject.hasSavedProject(app));

        VideoProject project = new VideoProject(app);
        // Durations are read from the files when the clips join the project.
        project.setVideos(Arrays.asList(new VideoClip(first.getAbsolutePath()), new VideoClip(second.getAbsolutePath())));
        VideoClip trimmed = project.getVideos().get(1);
        // Trimming the 2 s clip from 25 to 75 percent keeps its middle second. The loaded values
        // are compared with this object's, not with fixed numbers.
        trimmed.setTrimPercent(25, 75);
        trimmed.applyTrim();
        AudioItem track = new AudioItem(music.getAbsolutePath());
        // Duration, title and artist are set by hand here. The loaded item must give back these
        // values.
        track.setDuration(3000);
        track.setTitle("Sine");
        track.setArtist("Test");
        project.setAudio(track);
        // Volume level 0 must come back as 0 after loading.
        project.setAudioVolume(0);
        project.save();

        assertTrue(VideoProject.hasSavedProject(app));
        VideoProject loaded = VideoProject.load(app);
        List<VideoClip> clips = loaded.getVideos();
        assertEquals(2, clips.size());
        assertEquals(first.getAbsolutePath(), clips.get(0).getFilePath());
        assertEquals(second.getAbsolutePath(), clips.get(1).getFilePath());
        // The read duration only has to be within 100 ms of 4000.
        assertEquals(4000, clips.get(0).getDuration(), 100);
        assertFalse(clips.get(0).isTrimmed());
        assertTrue(clips.get(1).isTrimmed());
        assertEquals(trimmed.getTrimMinTmp(), clips.get(1).getTrimMinTmp());
        assertEquals(trimmed.getTrimMaxTmp(), clips.get(1).getTrimMaxTmp());
        assertEquals(trimmed.getTrimmedDuration(), clips.get(1).getTrimmedDuration());
        assertEquals(music.getAbsolutePath(), loaded.getAudio().getFilePath());
        assertEquals("Sine", loaded.getAudio().getTitle());
        assertEquals(3000, loaded.getAudio().getDuration());
        assertEquals(0, loaded.getAudioVolume());

        // A clip whose file is gone is left out; without any clip or audio file nothing is restored.
        assertTrue(first.delete());
        // With the first clip's file deleted, loading returns only the second clip.
        assertEquals(1, VideoProject.load(app).getVideos().size());
        assertTrue(second.delete());
        assertTrue(music.delete());
        // The saved data is not deleted here, so the false result means hasSavedProject also
        // depends on the clip and audio files it names still existing.
        assertFalse(VideoProject.hasSavedProject(app));
    }
}
