package com.ixrora.video360editor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.ixrora.video360editor.media.audio.ParseAudioDownloadService;
import com.ixrora.video360editor.ui.activities.main.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Shared steps of the tests: a phone with storage granted and mounted, looper idling, media made by ffmpeg. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Storage permission granted and external storage mounted, as on a phone after the splash asked. */
    public static Application phone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return app;
    }

    /** Runs ApplicationV360's initialisation as the splash does (scanner, audio lists, ffmpeg, stock sync). */
    public static Application initializedPhone() {
        Application app = phone();
        ApplicationV360.initializeSynchronous();
        idle();
        return app;
    }

    /**
     * initializedPhone() as in a new process: Robolectric keeps static fields between tests, so the
     * app's start runs again (new modules, first stock sync request); Parse stays initialised once per JVM.
     */
    public static Application freshProcess() throws Exception {
        Field initialized = ApplicationV360.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        ((AtomicBoolean) initialized.get(null)).set(false);
        Field lastFetch = ParseAudioDownloadService.class.getDeclaredField("lastFetchTime");
        lastFetch.setAccessible(true);
        lastFetch.setLong(null, -1L);
        return initializedPhone();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and background threads run until the condition holds or the timeout passes. */
    public static boolean idleUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.call();
    }

    /** The editor opened with the given clips, as the video picker opens it. */
    public static ActivityController<MainActivity> openEditor(File... clips) {
        ArrayList<String> paths = new ArrayList<>();
        for (File clip : clips) {
            paths.add(clip.getAbsolutePath());
        }
        Intent picked = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        picked.putStringArrayListExtra("selected_medias", paths);
        picked.putExtra("media_type", 2);
        ActivityController<MainActivity> editor = Robolectric.buildActivity(MainActivity.class, picked).setup();
        idle();
        return editor;
    }

    /**
     * Makes a 2:1 test-pattern mp4 with Debian's ffmpeg, as a phone camera records it: H.264 at 30 fps
     * (the jingle's rate), no B-frames, a key frame every second (so the app's stream-copy trim and
     * join work on it), and a 440 Hz AAC tone when withSound.
     */
    public static File makeVideo(File file, double seconds, boolean withSound) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error",
                "-f", "lavfi", "-i", "testsrc=size=320x160:rate=30:duration=" + seconds));
        if (withSound) {
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100:duration=" + seconds,
                    "-c:a", "aac"));
        }
        cmd.addAll(Arrays.asList("-c:v", "libx264", "-bf", "0", "-g", "30", "-pix_fmt", "yuv420p",
                file.getAbsolutePath()));
        run(cmd);
        return file;
    }

    /** Makes an audio file (codec chosen by the file's extension) with a sine tone. */
    public static File makeAudio(File file, double seconds) throws Exception {
        run(Arrays.asList("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi",
                "-i", "sine=frequency=660:sample_rate=44100:duration=" + seconds, file.getAbsolutePath()));
        return file;
    }

    /** Duration in seconds as ffprobe reads it. */
    public static double probeDuration(File file) throws Exception {
        return Double.parseDouble(run(Arrays.asList("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=nw=1:nk=1", file.getAbsolutePath())).trim());
    }

    /** Runs a command, returns its output, throws when it fails. */
    public static String run(List<String> cmd) throws Exception {
        File parent = null;
        for (String arg : cmd) {
            if (arg.startsWith("/")) {
                parent = new File(arg).getParentFile();
            }
        }
        if (parent != null) {
            parent.mkdirs();
        }
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IllegalStateException(cmd + " failed: " + out);
        }
        return out;
    }

    /** A test ContentProvider: it answers the queries a test writes; the rest does nothing. */
    public abstract static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
