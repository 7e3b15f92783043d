package com.ixrora.video360editor.ui.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrora.video360editor.R;
import com.ixrora.video360editor.TestSupport;
import com.ixrora.video360editor.VideoProject;
import com.ixrora.video360editor.media.VideoClip;
import com.ixrora.video360editor.ui.activities.main.MainActivity;
import com.ixrora.video360editor.ui.customViews.CompassView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * The 360 player as the editor hosts it, with its controls. Robolectric's MediaPlayer keeps the
 * playback clock; the decoder's frames are stood in for by {@link Decoder}, since only a frame (or a
 * view change) makes the render thread draw, report progress and check the trim end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoPlayer360FragmentTest.Decoder.class)
public class VideoPlayer360FragmentTest {

    /** Stands in for the video decoder: remembers the textures made, and posts a new frame to each. */
    @Implements(SurfaceTexture.class)
    public static class Decoder {
        static final List<SurfaceTexture> textures = new CopyOnWriteArrayList<>();
        @RealObject
        SurfaceTexture real;

        @Implementation
        protected void __constructor__(int texName) {
            textures.add(real);
        }

        static void frame() throws Exception {
            Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
            post.setAccessible(true);
            for (SurfaceTexture t : textures) {
                post.invoke(null, new WeakReference<>(t));
            }
        }
    }

    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    private final List<File> clips = new ArrayList<>();
    private ActivityController<? extends Activity> controller;
    private Application app;

    @Before
    public void setUp() {
        Decoder.textures.clear();
        // each vsync the render thread asks for moves the clock by the frame delay: keep that small,
        // so the clock goes mostly as the test moves it
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        app = TestSupport.initializedPhone();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
            play(200);
        }
    }

    @Test
    public void clipsPlayInOrderWithinTheirTrimsThenTheListStartsOver() throws Exception {
        File a = clip("a.mp4", 20);
        File b = clip("b.mp4", 3);
        VideoProject project = new VideoProject(app);
        project.appendAll(Arrays.asList(new VideoClip(a.getAbsolutePath()), new VideoClip(b.getAbsolutePath())));
        VideoClip first = project.getVideos().get(0);
        first.setTrimPercent(0, 10);
        first.applyTrim();
        MainActivity editor = openEditor(project);

        // the started clip and the clock each time the playing source changes
        List<String> order = new ArrayList<>();
        List<Long> startedAt = new ArrayList<>();
        playUntil(() -> {
            String playing = playingClip();
            if (playing != null && (order.isEmpty() || !order.get(order.size() - 1).equals(playing))) {
                order.add(playing);
                startedAt.add(SystemClock.uptimeMillis());
            }
            return order.size() == 3;
        });

        assertEquals(Arrays.asList("a.mp4", "b.mp4", "a.mp4"), order);
        long firstRan = startedAt.get(1) - startedAt.get(0);
        long secondRan = startedAt.get(2) - startedAt.get(1);
        assertTrue("first clip stops at its 2 s trim end, not its 20 s end: " + firstRan,
                firstRan >= 1500 && firstRan < 12000);
        assertTrue("second clip plays to its 3 s end: " + secondRan, secondRan >= 2500);
        // trimmed durations 2 s + 3 s
        assertEquals("00:05", text(editor, R.id.spherical_video_player_duration));
        // a clip ending normally is no error
        assertNull(editor.getFragmentManager().findFragmentByTag("Dialog"));
    }

    @Test
    public void tapTogglesPlayAndPauseAndTheTimeMovesOnlyWhilePlaying() throws Exception {
        MainActivity editor = openEditor(project(clip("a.mp4", 40)));
        View screen = editor.findViewById(R.id.controls_layout_btn);
        View controls = editor.findViewById(R.id.controls_play);
        assertTrue(playUntil(() -> isPlaying() && !time(editor).equals("00.00") && !time(editor).equals("00:00")));
        play(500);
        assertEquals(View.GONE, controls.getVisibility());
        assertTrue(((ProgressBar) editor.findViewById(R.id.player_progress_bar)).getProgress() > 0);
        // the black cover is lifted once playback started
        assertEquals(View.GONE, editor.findViewById(R.id.spherical_video_player_black).getVisibility());

        tap(screen, screen.getWidth() / 2f, screen.getHeight() / 2f);
        assertEquals(ShadowMediaPlayer.State.PAUSED, videoPlayer().getState());
        play(500);
        assertEquals(View.VISIBLE, controls.getVisibility());
        String pausedAt = time(editor);
        settle();
        assertEquals(pausedAt, time(editor));

        tap(screen, screen.getWidth() / 2f, screen.getHeight() / 2f);
        assertEquals(ShadowMediaPlayer.State.STARTED, videoPlayer().getState());
        assertTrue(playUntil(() -> !time(editor).equals(pausedAt) && controls.getVisibility() == View.GONE));
    }

    @Test
    public void dragFlingAndDeviceTurnTheViewAndACompassTapRecenters() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        MainActivity editor = openEditor(project(clip("a.mp4", 40)));
        View screen = editor.findViewById(R.id.controls_layout_btn);
        CompassView compass = editor.findViewById(R.id.compass);
        assertTrue(playUntil(this::isPlaying));
        play(500);
        assertEquals(90, compass.getFocus());

        // the phone, held upright, turns 30 degrees to the side
        turnDevice(sensors, rotation, 0);
        settle();
        turnDevice(sensors, rotation, 30);
        assertTrue(playUntil(() -> Math.abs(compass.getFocus() - 120) <= 1));

        // 300 px to the right turns the view by 30 degrees more
        drag(screen, 100, 300, 300);
        assertTrue(playUntil(() -> Math.abs(compass.getFocus() - 150) <= 1));

        // a quick swipe of 100 px flings the view on well past the 10 degrees of its drag
        swipe(screen, 100, 300, 100);
        settle();
        assertTrue("after the fling " + compass.getFocus(), Math.abs(compass.getFocus() - 160) > 20);

        tap(screen, (compass.getLeft() + compass.getRight()) / 2f, (compass.getTop() + compass.getBottom()) / 2f);
        assertTrue(playUntil(() -> Math.abs(compass.getFocus() - 90) <= 1));
        assertEquals(ShadowMediaPlayer.State.STARTED, videoPlayer().getState());
    }

    @Test
    public void aPlaybackErrorReachesTheEditorAsItsErrorDialog() throws Exception {
        File a = clip("a.mp4", 20);
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(20000, 10);
        broken.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a.getAbsolutePath()), broken);
        MainActivity editor = openEditor(project(a));

        assertTrue(playUntil(() -> editor.getFragmentManager().findFragmentByTag("Dialog") != null));
        View dialog = editor.getFragmentManager().findFragmentByTag("Dialog").getView();
        assertEquals(editor.getString(R.string.dialog_error_message),
                ((TextView) dialog.findViewById(R.id.popup_desc)).getText().toString());
    }

    // --- steps ---

    private File clip(String name, double seconds) throws Exception {
        // a folder of this test's own, so a player left from another test never plays it
        File dir = new File(app.getExternalFilesDir(null), String.valueOf(System.nanoTime()));
        File file = TestSupport.makeVideo(new File(dir, name), seconds, true);
        clips.add(file);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo((int) (TestSupport.probeDuration(file) * 1000), 10));
        return file;
    }

    private VideoProject project(File clip) {
        VideoProject project = new VideoProject(app);
        project.appendAll(Arrays.asList(new VideoClip(clip.getAbsolutePath())));
        return project;
    }

    /** The project saved as the editor leaves it, then the editor opened from the splash. */
    private MainActivity openEditor(VideoProject project) {
        project.save();
        Intent intent = new Intent(app, MainActivity.class).putExtra("from_splash", true);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity editor = (MainActivity) controller.get();
        TestSupport.idle();
        surfaceReady(editor);
        return editor;
    }

    /** What the window does once the player's TextureView has its surface. */
    private void surfaceReady(Activity host) {
        VideoPlayer360 view = host.findViewById(R.id.spherical_video_player);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 320);
    }

    /** Runs the screen for the given clock time, the decoder giving frames meanwhile. */
    private void play(long millis) throws Exception {
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(40, end - SystemClock.uptimeMillis())));
            Decoder.frame();
            Thread.sleep(5);
        }
        TestSupport.idle();
    }

    /** Plays until the condition holds, giving up once 20 s of the clock and 20 s of real time have passed. */
    private boolean playUntil(Callable<Boolean> condition) throws Exception {
        long end = SystemClock.uptimeMillis() + 20000;
        long realEnd = System.nanoTime() + 20_000_000_000L;
        while (!condition.call() && (SystemClock.uptimeMillis() < end || System.nanoTime() < realEnd)) {
            play(40);
        }
        return condition.call();
    }

    /** The media player playing this test's clips. */
    private ShadowMediaPlayer videoPlayer() {
        ShadowMediaPlayer found = null;
        for (ShadowMediaPlayer player : players) {
            if (playedClip(player) != null) {
                found = player;
            }
        }
        assertNotNull("no player has the clips", found);
        return found;
    }

    private boolean isPlaying() {
        return playingClip() != null;
    }

    private String playingClip() {
        for (ShadowMediaPlayer player : players) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED && playedClip(player) != null) {
                return playedClip(player).getName();
            }
        }
        return null;
    }

    private File playedClip(ShadowMediaPlayer player) {
        for (File clip : clips) {
            if (DataSource.toDataSource(clip.getAbsolutePath()).equals(player.getDataSource())) {
                return clip;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String time(Activity activity) {
        return text(activity, R.id.spherical_video_player_time);
    }

    /** Touches as the window hands them on: one tap, no time for a long press in between. */
    private static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A slow drag from fromX to fromX + dx at height y: the finger rests before lifting, so no fling. */
    private static void drag(View view, float fromX, float y, float dx) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 15; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 40 * i, MotionEvent.ACTION_MOVE,
                    fromX + dx * Math.min(i, 10) / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 640, MotionEvent.ACTION_UP, fromX + dx, y, 0));
    }

    /** A quick swipe from fromX to fromX + dx at height y, lifted while moving. */
    private static void swipe(View view, float fromX, float y, float dx) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE,
                    fromX + dx * i / 5, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 55, MotionEvent.ACTION_UP, fromX + dx, y, 0));
    }

    /** Plays for a second of real time: a fling eases over 800 ms of the wall clock, and the render thread gets its turn. */
    private void settle() throws Exception {
        long end = System.nanoTime() + 1_000_000_000L;
        while (System.nanoTime() < end) {
            play(40);
        }
    }

    /** A rotation-vector reading of the phone held upright and turned by the given degrees about its long side. */
    private static void turnDevice(SensorManager sensors, Sensor rotation, double degrees) {
        double half = Math.toRadians(degrees) / 2;
        float c = (float) Math.sqrt(0.5);
        // (-90 degrees about X) then (degrees about Y), as a unit quaternion x, y, z, w
        float[] quaternion = {-c * (float) Math.cos(half), c * (float) Math.sin(half),
                -c * (float) Math.sin(half), c * (float) Math.cos(half)};
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(quaternion)
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
    }
}
