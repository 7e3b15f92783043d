/*
 * Robolectric tests of where the splash screen leads. With no saved project it opens
 * NoVideoActivity; with a saved two-clip project it opens MainActivity, whose clip strip then
 * shows both clips. A back press during the splash leaves no screen started. splashOpens is the
 * shared helper: it idles the looper until a next activity has been started, bounded by a limit,
 * then consumes and returns that intent.
 */
package com.ixrora.video360editor.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;

import com.ixrora.video360editor.R;
import com.ixrora.video360editor.TestSupport;
import com.ixrora.video360editor.VideoProject;
import com.ixrora.video360editor.media.VideoClip;
import com.ixrora.video360editor.ui.activities.main.MainActivity;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Starts the splash on a phone with storage granted and returns the intent it opens its next screen with. */
    private static Intent splashOpens() throws Exception {
        TestSupport.phone();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // peekNextStartedActivity leaves the intent in place, so the following
        // getNextStartedActivity can still take it.
        TestSupport.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void withoutSavedProjectOpensNoVideo() throws Exception {
        Intent next = splashOpens();
        assertEquals(NoVideoActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backDuringTheSplashOpensNothingAfterIt() throws Exception {
        TestSupport.phone();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // initialisation done: the next screen is due once the splash was shown long enough
        long realEnd = System.nanoTime() + 20_000_000_000L;
        // The loop ends once the main looper holds a task scheduled at least one second beyond
        // now, the delayed launch of the next screen, or when the cap passes; idling and sleeping
        // give background work the chance to post it.
        while (shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() < SystemClock.uptimeMillis() + 1000
                && System.nanoTime() < realEnd) {
            TestSupport.idle();
            Thread.sleep(20);
        }
        // Back is pressed while the launch is still pending on the looper.
        splash.onBackPressed();
        // Advancing the clock three seconds passes the scheduled launch time, so a null intent
        // shows that back cancelled the launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void savedProjectOpensEditorWithItsClips() throws Exception {
        Application app = TestSupport.phone();
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // Two clips are made on primary storage and saved as the project, so the splash finds a
        // saved project when it starts.
        VideoProject saved = new VideoProject(app);
        saved.setVideos(Arrays.asList(
                new VideoClip(TestSupport.makeVideo(new File(dir, "a.mp4"), 2, true).getPath()),
                new VideoClip(TestSupport.makeVideo(new File(dir, "b.mp4"), 3, false).getPath())));
        saved.save();

        Intent next = splashOpens();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The editor is built from the splash's own intent, so it receives whatever the splash
        // passed on.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView strip = main.findViewById(R.id.rv_selected_images);
        // Clip views are bound asynchronously; the wait lasts until two children exist, with the
        // 5000 limit.
        TestSupport.idleUntil(() -> strip.getChildCount() == 2, 5000);
        assertEquals(2, strip.getAdapter().getItemCount());
        assertEquals(2, strip.getChildCount());
    }
}
