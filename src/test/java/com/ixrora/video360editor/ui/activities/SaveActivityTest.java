package com.ixrora.video360editor.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.os.strictmode.Violation;
import android.provider.MediaStore;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.ixrora.video360editor.ApplicationV360;
import com.ixrora.video360editor.R;
import com.ixrora.video360editor.TestSupport;
import com.ixrora.video360editor.VideoProject;
import com.ixrora.video360editor.data.MediaFiles;
import com.ixrora.video360editor.media.VideoClip;
import com.ixrora.video360editor.media.audio.AudioItem;
import com.ixrora.video360editor.media.metadata.VideoMetadata;
import com.ixrora.video360editor.ui.activities.main.MainActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SaveActivityTest {

    /** Exceptions of the app's background threads, kept instead of ending the test JVM. */
    private static final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    private static Thread.UncaughtExceptionHandler previousHandler;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    private final List<View> surfaces = new ArrayList<>();

    @BeforeClass
    public static void recordCrashes() {
        // The app's handler passes a crash on to the handler it found; with none it ends the process.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
    }

    @AfterClass
    public static void stopRecordingCrashes() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    @Before
    public void setUp() throws Exception {
        // The app's modules are static and outlive a test; other test classes in this JVM set
        // FFmpegManager up without the app's no-space listener.
        app = TestSupport.freshProcess();
        crashes.clear();
        mediaReadsRealFiles();
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        LegacyMediaStore.inserted.clear();
    }

    @Test
    public void exportReplacesClipSoundWithMusicThenPlaysSharesAndGoesBackToEditing() throws Exception {
        File silent = cameraClip("a.mp4", 3, false);
        File sound = cameraClip("b.mp4", 2, true);
        SaveActivity activity = saveFromEditor(2, music("music.m4a", 2), silent, sound);
        assertTrue(new File(MediaFiles.getProjectJsonPath(app)).exists());
        DonutProgress progress = activity.findViewById(R.id.saving_progress);
        // Every value the progress shows: the main thread's tasks run one at a time.
        List<Integer> shown = new ArrayList<>(Arrays.asList(progress.getProgress()));
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 120000;
        while (!shareViewShown(activity) && crashes.isEmpty() && System.currentTimeMillis() < end) {
            main.runOneTask();
            if (progress.getProgress() != shown.get(shown.size() - 1)) {
                shown.add(progress.getProgress());
            }
            Thread.sleep(main.isIdle() ? 5 : 0);
        }
        assertTrue(crashes.toString(), crashes.isEmpty());
        assertTrue(shown.toString(), shown.stream().anyMatch(p -> p > 0 && p < 100));
        // The music (2 s) plays twice under the clips (3.5 s); the progress only moves forward.
        for (int i = 1; i < shown.size(); i++) {
            assertTrue(shown.toString(), shown.get(i) >= shown.get(i - 1));
        }
        assertEquals(100, progress.getProgress());

        // One V360_video_<date>.mp4 in the V360 folder, the temporary files gone, the saved project deleted.
        File dir = new File(MediaFiles.getV360Dir());
        assertEquals(Arrays.asList(MediaFiles.generateVideoFileName()), Arrays.asList(dir.list()));
        File out = new File(dir, MediaFiles.generateVideoFileName());
        assertFalse(new File(MediaFiles.getProjectJsonPath(app)).exists());

        // The first half of the first clip, the second clip and the jingle, playing to their end; one
        // picture and one sound; marked as a 360 video; registered in MediaStore.
        assertEquals(1.5 + 2 + 1, TestSupport.probeDuration(out), 0.25);
        assertEquals(Arrays.asList("video", "audio"), streams(out));
        assertEquals(1.5 + 2 + 1, decodedSeconds(out), 0.25);
        assertTrue(VideoMetadata.isEquirectangular(out.getAbsolutePath()));
        assertEquals(1, LegacyMediaStore.inserted.size());
        assertEquals(out.getAbsolutePath(), LegacyMediaStore.inserted.get(0).getAsString(MediaStore.Video.VideoColumns.DATA));
        assertEquals("video/mp4", LegacyMediaStore.inserted.get(0).getAsString(MediaStore.Video.VideoColumns.MIME_TYPE));
        // Level 2: the music (660 Hz) replaced the clip's tone (440 Hz).
        assertTrue(level(out, 440) < level(out, 660) - 10);

        // The share view plays it.
        assertTrue(TestSupport.idleUntil(() -> playing(activity, out), 10000));

        // Shared as phones since Android 7 require: no file:// Uri leaves the app, the receiver may
        // read the content:// one, and it reads as the video.
        List<Violation> violations = new ArrayList<>();
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure()
                .penaltyListener(Runnable::run, violations::add).build());
        try {
            activity.findViewById(R.id.txt_save_share).performClick();
        } finally {
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        }
        assertEquals(Collections.emptyList(), violations);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(ContentResolver.SCHEME_CONTENT, shared.getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(shared)) {
            assertArrayEquals(Files.readAllBytes(out.toPath()), in.readAllBytes());
        }

        // Back asks: new project or keep editing. "Edit" saves the project and opens the editor.
        activity.onBackPressed();
        TestSupport.idle();
        dialogView(activity, R.string.popup_new_project_title).findViewById(R.id.popup_cancel_btn).performClick();
        TestSupport.idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(new File(MediaFiles.getProjectJsonPath(app)).exists());
    }

    @Test
    public void exportAtLevel0MixesClipSoundWithMusic() throws Exception {
        File first = cameraClip("a.mp4", 3, true);
        File second = cameraClip("b.mp4", 2, true);
        AudioItem music = music("music.m4a", 2);
        // What the phone's MediaMetadataRetriever reads of the mixer's inputs: the clips' sound
        // (3.5 s) and the converted music played twice (4 s).
        ShadowMediaMetadataRetriever.addMetadata(Uri.fromFile(new File(MediaFiles.getVideoExtractPath(app))).toString(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3500");
        ShadowMediaMetadataRetriever.addMetadata(Uri.fromFile(new File(MediaFiles.getAudioLoopPathPrefix(app) + "m4a")).toString(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");

        SaveActivity activity = saveFromEditor(0, music, first, second);
        assertTrue(TestSupport.idleUntil(() -> shareViewShown(activity) || !crashes.isEmpty(), 120000));
        assertTrue(crashes.toString(), crashes.isEmpty());
        File out = new File(MediaFiles.getV360Dir(), MediaFiles.generateVideoFileName());
        assertEquals(1.5 + 2 + 1, TestSupport.probeDuration(out), 0.25);
        assertEquals(Arrays.asList("video", "audio"), streams(out));
        // Both tones: the clips' 440 Hz at full level over the music's 660 Hz lowered to 0.3.
        assertTrue(level(out, 440) > level(out, 660));
        assertTrue(level(out, 660) > -45);

        // A playback error opens the error dialog; its button loads the video again.
        assertTrue(TestSupport.idleUntil(() -> playing(activity, out), 10000));
        players.get(players.size() - 1).invokeErrorListener(1, 0);
        TestSupport.idle();
        int loads = players.size();
        dialogView(activity, R.string.dialog_error_title).findViewById(R.id.popup_confirm_btn).performClick();
        assertTrue(TestSupport.idleUntil(() -> players.size() > loads && playing(activity, out), 10000));

        // Back, then "new": the editor opens on an empty project.
        activity.onBackPressed();
        TestSupport.idle();
        dialogView(activity, R.string.popup_new_project_title).findViewById(R.id.popup_confirm_btn).performClick();
        TestSupport.idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new File(MediaFiles.getProjectJsonPath(app)).exists());
    }

    @Test
    public void exportWithoutMusicConvertsTheClipsSoundBeforeJoiningThem() throws Exception {
        File silent = cameraClip("a.mp4", 3, false);
        File sound = cameraClip("b.mp4", 2, true);
        SaveActivity activity = saveFromEditor(2, null, silent, sound);
        assertTrue(TestSupport.idleUntil(() -> shareViewShown(activity) || !crashes.isEmpty(), 120000));
        assertTrue(crashes.toString(), crashes.isEmpty());
        File out = new File(MediaFiles.getV360Dir(), MediaFiles.generateVideoFileName());
        assertEquals(1.5 + 2 + 1, TestSupport.probeDuration(out), 0.25);
        assertEquals(Arrays.asList("video", "audio"), streams(out));
        // The silent clip got a silent track and the second clip keeps its tone.
        assertTrue(level(out, 440, 0, 1.5) < -60);
        assertTrue(level(out, 440, 1.5, 2) > -30);
    }

    @Test
    public void ffmpegFailingForWantOfSpaceOpensNoSpaceDialogAndOtherFailuresStopTheExport() throws Exception {
        File clip = cameraClip("b.mp4", 2, true);
        // The converted music is written where no space is left.
        new File(MediaFiles.getV360Dir()).mkdirs();
        Files.createSymbolicLink(Paths.get(MediaFiles.getAudioConvertedPath(app)), Paths.get("/dev/full"));

        SaveActivity activity = saveFromEditor(0, music("music.m4a", 2), clip);
        assertTrue(TestSupport.idleUntil(() -> activity.getFragmentManager().findFragmentByTag("Dialog") != null, 60000));
        // Every button saves the project and returns to the editor.
        dialogView(activity, R.string.no_space_left_title).findViewById(R.id.popup_confirm_btn).performClick();
        TestSupport.idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new File(MediaFiles.getProjectJsonPath(app)).exists());
        assertFalse(shareViewShown(activity));

        // Another failure (music that is no audio file, as a broken download) stops the export with
        // ffmpeg's message; no video is made and the saved project stays.
        File broken = new File(tmp.getRoot(), "broken.m4a");
        Files.write(broken.toPath(), "not music".getBytes());
        AudioItem audio = new AudioItem(broken.getAbsolutePath());
        audio.setDuration(2000);
        SaveActivity second = saveFromEditor(2, audio, clip);
        try {
            TestSupport.idleUntil(() -> false, 60000);
            fail("the export went on");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid data found when processing input"));
        }
        TestSupport.idle();
        assertFalse(shareViewShown(second));
        assertFalse(new File(MediaFiles.getV360Dir(), MediaFiles.generateVideoFileName()).exists());
        assertTrue(new File(MediaFiles.getProjectJsonPath(app)).exists());
        // After a failed export a phone's process is gone, and with it FFmpegManager's worker, which
        // the failure left waiting.
        TestSupport.freshProcess();
    }

    private static boolean shareViewShown(SaveActivity activity) {
        return activity.findViewById(R.id.layout_view_share).getVisibility() == View.VISIBLE;
    }

    /**
     * Whether the share view's player has the file: the 360 view's surface appears once the view is
     * shown (as on a phone), the player then loads the video.
     */
    private boolean playing(SaveActivity activity, File file) {
        TextureView view = activity.findViewById(R.id.spherical_video_player);
        if (!surfaces.contains(view)) {
            surfaces.add(view);
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 160);
        }
        DataSource source = DataSource.toDataSource(file.getAbsolutePath());
        return !players.isEmpty() && source.equals(players.get(players.size() - 1).getDataSource());
    }

    /** The view of the dialog shown on the activity, checked by its title. */
    private static View dialogView(android.app.Activity activity, int title) {
        android.app.Fragment f = activity.getFragmentManager().findFragmentByTag("Dialog");
        assertNotNull(f);
        assertEquals(activity.getString(title), ((TextView) f.getView().findViewById(R.id.popup_title)).getText().toString());
        return f.getView();
    }

    private File cameraClip(String name, double seconds, boolean withSound) throws Exception {
        return TestSupport.makeVideo(new File(tmp.getRoot(), name), seconds, withSound);
    }

    /**
     * A music track (660 Hz tone) as the device's audio list gives it: its file and length; the
     * phone's MediaMetadataRetriever reads it as audio/mp4.
     */
    private AudioItem music(String name, double seconds) throws Exception {
        File file = TestSupport.makeAudio(new File(tmp.getRoot(), name), seconds);
        int ms = (int) Math.round(TestSupport.probeDuration(file) * 1000);
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/mp4");
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        AudioItem audio = new AudioItem(file.getAbsolutePath());
        audio.setDuration(ms);
        return audio;
    }

    /**
     * The export as the editor starts it: MainActivity opened with the picked clips, the first of
     * several trimmed to its first half, the music and volume level chosen, the save button pressed
     * and confirmed; the editor closes (saving the project) and SaveActivity starts from its intent.
     */
    private SaveActivity saveFromEditor(int volumeLevel, AudioItem music, File... clips) {
        ActivityController<MainActivity> editor = TestSupport.openEditor(clips);
        VideoProject project = ApplicationV360.getCurrentProject();
        assertEquals(clips.length, project.getVideos().size());
        if (clips.length > 1) {
            VideoClip first = project.getVideos().get(0);
            first.setTrimPercent(0, 50);
            first.applyTrim();
        }
        project.setAudio(music);
        project.setAudioVolume(volumeLevel);

        editor.get().findViewById(R.id.btn_save).performClick();
        TestSupport.idle();
        dialogView(editor.get(), R.string.popup_save_title).findViewById(R.id.popup_confirm_btn).performClick();
        TestSupport.idle();
        Intent save = shadowOf(editor.get()).getNextStartedActivity();
        assertTrue(editor.get().isFinishing());
        editor.pause().stop().destroy();
        return Robolectric.buildActivity(SaveActivity.class, save).setup().get();
    }

    private static List<String> streams(File file) throws Exception {
        return Arrays.asList(TestSupport.run(Arrays.asList("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_type", "-of", "default=nw=1:nk=1", file.getAbsolutePath())).trim().split("\\s+"));
    }

    /** Mean level in dB of the sound near the given pitch over the clips' part (the first 3.5 s). */
    private static double level(File file, int hz) throws Exception {
        return level(file, hz, 0, 3.5);
    }

    /** Mean level in dB of the sound near the given pitch over the given seconds. */
    private static double level(File file, int hz, double from, double seconds) throws Exception {
        String out = TestSupport.run(Arrays.asList("ffmpeg", "-v", "info", "-ss", String.valueOf(from),
                "-t", String.valueOf(seconds), "-i", file.getAbsolutePath(),
                "-vn", "-af", "bandpass=f=" + hz + ":width_type=h:w=40,volumedetect", "-f", "null", "-"));
        String marker = "mean_volume: ";
        int i = out.indexOf(marker);
        return Double.parseDouble(out.substring(i + marker.length(), out.indexOf(" dB", i)));
    }

    /** Seconds of picture a player shows: the decoded frames (an error-free decode) at 30 a second. */
    private static double decodedSeconds(File file) throws Exception {
        String out = TestSupport.run(Arrays.asList("ffmpeg", "-v", "error", "-i", file.getAbsolutePath(), "-map", "0:v",
                "-f", "framemd5", "-"));
        long frames = Arrays.stream(out.split("\n")).filter(l -> l.startsWith("0,")).count();
        assertFalse(out, out.contains("rror"));
        return frames / 30.0;
    }

    /**
     * As on a phone: MediaExtractor reports the tracks a file really holds (ffprobe reads them when the
     * code opens the file; the descriptor it opens is traced back to its path), MediaPlayer takes any
     * file, and the players made are kept.
     */
    private void mediaReadsRealFiles() {
        Set<String> registered = new HashSet<>();
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            File file = new File(pathOf(fd));
            // One key a version of the file: the app rewrites its working files under the same names.
            String key = file + "@" + file.lastModified() + ":" + file.length();
            if (registered.add(key)) {
                for (MediaFormat format : tracksOf(file.getPath())) {
                    ShadowMediaExtractor.addTrack(DataSource.toDataSource(key), format, new byte[0]);
                }
            }
            return key;
        });
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private static List<MediaFormat> tracksOf(String path) {
        List<MediaFormat> formats = new ArrayList<>();
        String out;
        try {
            out = TestSupport.run(Arrays.asList("ffprobe", "-v", "error", "-show_entries",
                    "stream=codec_type,codec_name,sample_rate,channels,width,height", "-of", "csv=p=0:nk=0", path));
        } catch (Exception e) {
            return formats; // not a media file: the extractor finds no track
        }
        for (String line : out.trim().split("\n")) {
            Map<String, String> m = new HashMap<>();
            for (String kv : line.split(",")) {
                String[] p = kv.split("=", 2);
                if (p.length == 2) {
                    m.put(p[0], p[1]);
                }
            }
            if ("audio".equals(m.get("codec_type"))) {
                String mime = "mp3".equals(m.get("codec_name")) ? MediaFormat.MIMETYPE_AUDIO_MPEG : MediaFormat.MIMETYPE_AUDIO_AAC;
                formats.add(MediaFormat.createAudioFormat(mime, Integer.parseInt(m.get("sample_rate")),
                        Integer.parseInt(m.get("channels"))));
            } else if ("video".equals(m.get("codec_type"))) {
                formats.add(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                        Integer.parseInt(m.get("width")), Integer.parseInt(m.get("height"))));
            }
        }
        return formats;
    }

    /** The file a descriptor is open on (Linux: its /proc/self/fd link). */
    private static String pathOf(FileDescriptor fd) {
        try {
            Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) f.get(null);
            int n = unsafe.getInt(fd, unsafe.objectFieldOffset(FileDescriptor.class.getDeclaredField("fd")));
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + n)).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** MediaStore as a phone gives it to an app of this target SDK: it takes the file path (_data). */
    public static class LegacyMediaStore extends TestSupport.Provider {
        static final List<ContentValues> inserted = new CopyOnWriteArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return new MatrixCursor(projection == null ? new String[] {MediaStore.MediaColumns.DATA} : projection);
        }
    }
}
