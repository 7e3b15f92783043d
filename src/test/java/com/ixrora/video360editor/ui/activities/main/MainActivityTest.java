/*
 * Drives the editor activity through Robolectric on a project of three clips, started the way the
 * video picker or the splash starts it. setUp makes the three mp4 files with ffmpeg once per test
 * class. On every run it also tells ShadowMediaPlayer their lengths, so the preview can play them.
 * Each test acts only through clicks, touch events and dialog buttons, and settle advances the
 * paused main looper by a fixed stretch after each step. The test then checks the shared current
 * project, the saved project JSON or the next activity started.
 */
package com.ixrora.video360editor.ui.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.ixrora.video360editor.ApplicationV360;
import com.ixrora.video360editor.R;
import com.ixrora.video360editor.TestSupport;
import com.ixrora.video360editor.VideoProject;
import com.ixrora.video360editor.data.MediaFiles;
import com.ixrora.video360editor.media.VideoClip;
import com.ixrora.video360editor.ui.activities.NoVideoActivity;
import com.ixrora.video360editor.ui.activities.SaveActivity;
import com.ixrora.video360editor.ui.activities.SettingsActivity;
import com.ixrora.video360editor.ui.activities.videoPicker.VideoPickerActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The editor on a project of three clips, as the picker hands it over. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Clip files made once: a (2019, 3 s), b (2021, 4 s), c (2020, 5 s); the date is the mp4's creation time. */
    private static List<String> clips;

    /**
     * Replaced by each start, so later lifecycle calls such as pause or configurationChange act on
     * the newest editor.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The activity instance in use; it must be read again from the controller whenever the
     * activity is recreated.
     */
    private MainActivity editor;

    @Before
    public void setUp() throws Exception {
        TestSupport.initializedPhone();
        // Frames come every 16 ms of looper time, as on a phone (the drag's autoscroll reposts itself each frame).
        ShadowChoreographer.setPaused(true);
        // The files outlive a single test because the field is static, so ffmpeg runs only on the
        // first setUp of the run.
        if (clips == null) {
            File dir = Files.createTempDirectory("editor-clips").toFile();
            String[] names = {"a", "b", "c"};
            String[] dates = {"2019-05-01T10:00:00Z", "2021-05-01T10:00:00Z", "2020-05-01T10:00:00Z"};
            List<String> made = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                // Lengths are 3 + i seconds: a is 3 s, b is 4 s and c is 5 s.
                File raw = TestSupport.makeVideo(new File(dir, "raw_" + names[i] + ".mp4"), 3 + i, false);
                File clip = new File(dir, names[i] + ".mp4");
                // Copies the streams without re-encoding and only stamps creation_time, which is
                // the date the sort buttons order by.
                TestSupport.run(Arrays.asList("ffmpeg", "-y", "-loglevel", "error", "-i", raw.getAbsolutePath(),
                        "-c", "copy", "-metadata", "creation_time=" + dates[i], clip.getAbsolutePath()));
                made.add(clip.getAbsolutePath());
            }
            clips = made;
        }
        // The preview's MediaPlayer is Robolectric's: it plays what it is told the clips hold.
        for (int i = 0; i < 3; i++) {
            // Runs on every setUp, not once like the files, because this shadow's media info is
            // static state that Robolectric clears between tests; 3000 + 1000 * i gives 3000, 4000
            // and 5000 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clips.get(i)), new MediaInfo(3000 + 1000 * i, 0));
        }
    }

    @Test
    public void dragAndSortReorderTheStrip() throws Exception {
        startWithPickedClips();
        RecyclerView strip = editor.findViewById(R.id.rv_selected_images);
        // Three picked clips give three rows before anything is dragged.
        assertEquals(3, strip.getAdapter().getItemCount());

        // Long-press on a and drag it one place to the right, through the ItemTouchHelper the strip has.
        View first = strip.getChildAt(0);
        // Touches the centre of the first row, so the press lands on a's item view.
        float x = first.getLeft() + first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        // All events of one gesture share this down time, as a real pointer stream does.
        long down = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for 700 ms of looper time outlasts the long-press timeout, so ItemTouchHelper
        // starts the drag.
        settle(700);
        // Twelve moves of 9 px give 108 px in all, and 20 ms after each lets the reposted
        // autoscroll frames run.
        for (int step = 1; step <= 12; step++) {
            strip.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + step * 9, y, 0));
            settle(20);
        }
        // The release point equals the last move (12 × 9 = 108), so the drop happens where the
        // drag ended.
        strip.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x + 108, y, 0));
        // A long settle lets the drop animation finish before the order is read.
        settle(1000);
        // a has crossed b's midpoint, so it takes the second place.
        assertEquals(Arrays.asList("b", "a", "c"), order());

        // The sort controls sit behind the edit button, so it is pressed first.
        click(R.id.btn_edit);
        click(R.id.btn_sort);
        // The dates are a 2019, b 2021 and c 2020, so sort right gives newest first (b, c, a),
        // whatever order the drag left.
        click(R.id.btn_sort_right);
        assertEquals(Arrays.asList("b", "c", "a"), order());
        // Sort left gives oldest first (a, c, b).
        click(R.id.btn_sort_left);
        assertEquals(Arrays.asList("a", "c", "b"), order());
    }

    @Test
    public void trimSetsTheSelectedRangeAndIsSavedAndRestored() throws Exception {
        startWithPickedClips();
        // The preview gets its surface before trimming, so the player has loaded the clips the bar
        // works on.
        showPreview();
        // Index 1 is b, the 4 s clip, so bar values map onto 4000 ms.
        select(1);
        VideoClip b = project().getVideos().get(1);
        assertSame(b, project().getSelectedVideo());

        click(R.id.btn_edit);
        click(R.id.btn_trim);
        // Drag the start thumb about a quarter of the bar; the bar tells the editor as it goes.
        RangeSeekBar<?> bar = editor.findViewById(R.id.range_seek_bar);
        dragStartThumb(bar, bar.getWidth() / 4f);
        // The bar's value is a percentage of the clip, as the next assertions show; for example,
        // 25 gives 4000 × 25 / 100 = 1000 ms.
        int min = bar.getSelectedMinValue().intValue();
        // The loose 10–40 window allows for where the thumb is grabbed within its width.
        assertTrue("start moved: " + min, min > 10 && min < 40);
        assertEquals(4000 * min / 100, b.getTrimMinTmp());
        assertEquals(4000, b.getTrimMaxTmp());
        // The start label shows the true time, its milliseconds padded (1,000 ms: "00:01.000").
        int start = b.getTrimMinTmp();
        assertEquals(String.format("00:%02d.%03d", start / 1000, start % 1000),
                ((TextView) editor.findViewById(R.id.range_seek_bar_min_text)).getText().toString());

        // Last seconds: every clip loses its last 2 s.
        click(R.id.btn_trim_last_seconds);
        // b runs 4000 ms, so losing its last 2 s leaves a maximum of 2000.
        assertEquals(2000, b.getTrimMaxTmp());
        assertEquals(1000, project().getVideos().get(0).getTrimMaxTmp());

        // Leaving trim mode applies the range; pausing saves it and a new start restores it.
        click(R.id.btn_save);
        // Pausing is what writes the project file read back below.
        controller.pause();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(projectJson()).toPath())));
        JSONArray videos = saved.getJSONArray("videos");
        assertEquals(3, videos.length());
        // Index 1 in the JSON is still b, because the strip order was not changed.
        assertEquals(4000 * min / 100, videos.getJSONObject(1).getInt("trimMin"));
        assertEquals(2000, videos.getJSONObject(1).getInt("trimMax"));
        // The last-seconds button leaves this flag set in the saved project.
        assertTrue(saved.getBoolean("autoTrimActive"));
        // The render thread must end before a second editor starts with a new preview.
        close();

        Bundle fromSplash = new Bundle();
        // With from_splash the editor restores the saved project instead of reading picked clips.
        fromSplash.putBoolean("from_splash", true);
        start(fromSplash);
        RecyclerView strip = editor.findViewById(R.id.rv_selected_images);
        assertEquals(3, strip.getAdapter().getItemCount());
        assertEquals(Arrays.asList("a", "b", "c"), order());
        VideoClip restored = project().getVideos().get(1);
        assertEquals(4000 * min / 100, restored.getTrimMinTmp());
        assertEquals(2000, restored.getTrimMaxTmp());
    }

    @Test
    public void deleteAsksDuplicateCopiesAndAnEmptiedProjectOpensNoVideo() throws Exception {
        startWithPickedClips();
        // Selects a, the clip the first delete acts on.
        select(0);
        click(R.id.btn_delete);
        // Cancel leaves all three clips in place.
        answer(R.id.popup_cancel_btn);
        assertEquals(3, project().getVideos().size());

        click(R.id.btn_delete);
        answer(R.id.popup_confirm_btn);
        // Confirming removes the selected clip a.
        assertEquals(Arrays.asList("b", "c"), order());

        // Index 1 is now c; the duplicate is inserted right after it.
        select(1);
        click(R.id.btn_duplicate);
        assertEquals(Arrays.asList("b", "c", "c"), order());
        // The strip's adapter has taken in the copy too, not just the project.
        assertEquals(3, ((RecyclerView) editor.findViewById(R.id.rv_selected_images)).getAdapter().getItemCount());

        // Three deletes at index 0 empty the project; the last one finishes the editor.
        for (int i = 0; i < 3; i++) {
            select(0);
            click(R.id.btn_delete);
            answer(R.id.popup_confirm_btn);
        }
        assertTrue(editor.isFinishing());
        // An emptied project hands over to NoVideoActivity.
        assertEquals(NoVideoActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void anOpenDialogComesBackWhenThePhoneTurns() throws Exception {
        startWithPickedClips();
        select(0);
        // Leaves the delete dialog open while the configuration changes.
        click(R.id.btn_delete);
        Configuration turned = new Configuration(editor.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange may recreate the activity, so the editor is fetched again from the
        // controller.
        editor = controller.configurationChange(turned).get();
        settle(500);
        // The dialog is found by the same "Dialog" tag answer uses, now in the new activity's
        // fragment manager.
        DialogFragment dialog = (DialogFragment) editor.getFragmentManager().findFragmentByTag("Dialog");
        assertNotNull("dialog shown", dialog);
        assertEquals(editor.getString(R.string.popup_delete_title),
                ((TextView) dialog.getDialog().findViewById(R.id.popup_title)).getText().toString());
    }

    @Test
    public void aTapOnARowBeforeTheStripIsLaidOutAgainChangesNothing() throws Exception {
        startWithPickedClips();
        select(0);
        RecyclerView strip = editor.findViewById(R.id.rv_selected_images);
        // The view is taken while positions are still valid, because after notifyDataSetChanged
        // lookups by position no longer find it.
        View b = strip.findViewHolderForAdapterPosition(1).itemView;
        // Until the next layout the rows have no adapter position.
        strip.getAdapter().notifyDataSetChanged();
        // The row is tapped while its holder has no adapter position; the editor is expected to
        // ignore the tap.
        b.findViewById(R.id.fl_root).performClick();
        settle(300);
        // The selection stays on a, the clip selected before the tap.
        assertSame(project().getVideos().get(0), project().getSelectedVideo());
    }

    @Test
    public void newProjectDeletesTheSavedProjectAndOpensNoVideo() throws Exception {
        startWithPickedClips();
        // A pause writes the project file, so there is one for New project to delete.
        controller.pause().resume();
        assertTrue(new File(projectJson()).exists());

        click(R.id.btn_new_project);
        answer(R.id.popup_confirm_btn);
        // This pause must not write the project again after New project has removed it.
        controller.pause();
        assertFalse(new File(projectJson()).exists());
        assertEquals(NoVideoActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void addVideosSettingsAndSaveOpenTheirScreens() throws Exception {
        startWithPickedClips();
        click(R.id.mrl_add_videos);
        Intent picker = nextStarted();
        assertEquals(VideoPickerActivity.class.getName(), picker.getComponent().getClassName());
        Bundle picked = new Bundle();
        // The picker returns only a, so it is appended after the existing three clips.
        picked.putStringArrayList("selected_medias", new ArrayList<>(clips.subList(0, 1)));
        // The same extras keys that startWithPickedClips passes.
        picked.putInt("media_type", 2);
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtras(picked));
        settle(500);
        // The editor takes the result without being restarted and appends the clip.
        assertEquals(Arrays.asList("a", "b", "c", "a"), order());

        click(R.id.btn_save);
        answer(R.id.popup_confirm_btn);
        assertEquals(SaveActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A fresh start with the three picked clips replaces the four-clip project before settings
        // are opened.
        startWithPickedClips();
        click(R.id.btn_settings);
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The saved project holds that second start's three clips, not the earlier four.
        assertEquals(3, VideoProject.load(editor).getVideos().size());
    }

    @Test
    public void saveOfAnEmptyProjectShowsTheValidationMessage() throws Exception {
        // A saved project whose clip files are gone leaves the editor open with nothing to save.
        File gone = new File(Files.createTempDirectory("gone").toFile(), "gone.mp4");
        // The clip entry points at a path in a fresh directory that was never written, so loading
        // drops it.
        JSONObject clip = new JSONObject().put("filePath", gone.getAbsolutePath()).put("duration", 3000);
        Files.write(new File(projectJson()).toPath(),
                new JSONObject().put("videos", new JSONArray().put(clip)).toString().getBytes());
        // With no extras the editor loads the saved project from the JSON just written.
        start(null);
        assertTrue(project().isEmpty());

        click(R.id.btn_save);
        assertEquals("You must select one video at least", ShadowToast.getTextOfLatestToast());
        // Saving an empty project shows only a toast; no confirm dialog is opened.
        assertEquals(null, editor.getFragmentManager().findFragmentByTag("Dialog"));
    }

    // --- steps ---

    private void startWithPickedClips() throws Exception {
        // The extras the picker passes on: the clip paths in strip order and a media type.
        Bundle picked = new Bundle();
        picked.putStringArrayList("selected_medias", new ArrayList<>(clips));
        picked.putInt("media_type", 2);
        start(picked);
    }

    /** Gives the preview its surface, as the window does once it is drawn; the preview then loads and seeks. */
    private void showPreview() {
        TextureView player = editor.findViewById(R.id.spherical_video_player);
        // The listener receives the size of 320 by 160 that a drawn window would report.
        player.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 160);
        settle(500);
    }

    /** Closes the paused editor and waits for its preview's render thread to release the players and end. */
    private void close() throws Exception {
        controller.stop().destroy();
        // The JVM's threads are polled for up to 5000 ms until none has a name starting with the
        // render thread prefix.
        assertTrue(TestSupport.idleUntil(() -> {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("v360 render thread")) {
                    return false;
                }
            }
            return true;
        }, 5000));
    }

    /** Starts the editor with the extras the picker or the splash gives it. */
    private void start(Bundle extras) {
        Intent intent = new Intent(ApplicationV360.application, MainActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup runs create, start, resume and makes the activity visible, as a launch would.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        editor = controller.get();
        // Lets the work posted on start, such as loading clips into the strip, run before the test
        // acts.
        settle(500);
    }

    private void select(int position) {
        RecyclerView strip = editor.findViewById(R.id.rv_selected_images);
        // Scrolls first so the row at that position has a view holder to click.
        strip.scrollToPosition(position);
        settle(300);
        // The click goes to fl_root, the view inside each row that carries the click handling.
        strip.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.fl_root).performClick();
        settle(300);
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
        // Two seconds covers the dialogs, animations and mode changes a button can start.
        settle(2000);
    }

    private void answer(int button) {
        // Every editor dialog is shown under the "Dialog" tag; a missing one fails the step at
        // once.
        DialogFragment dialog = (DialogFragment) editor.getFragmentManager().findFragmentByTag("Dialog");
        assertNotNull("dialog shown", dialog);
        dialog.getDialog().findViewById(button).performClick();
        settle(500);
    }

    /** Presses at the left end of the bar, where its start thumb is, and drags it right by dx. */
    private void dragStartThumb(RangeSeekBar<?> bar, float dx) {
        // Presses start at x = 0 and step 2 px to the right until the start thumb moves off 0,
        // giving up after a quarter of the bar, since the thumb's hit area is not known.
        for (int x = 0; x < bar.getWidth() / 4 && bar.getSelectedMinValue().intValue() == 0; x += 2) {
            long t = SystemClock.uptimeMillis();
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
            // Each attempt is a complete down, move and up gesture, so a press that misses the
            // thumb leaves nothing half-dragged.
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, 1, 0));
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, 1, 0));
        }
        settle(100);
    }

    private Intent nextStarted() {
        // Each call removes the intent it returns, so a second call sees the next activity that
        // was started.
        return shadowOf(editor).getNextStartedActivity();
    }

    private static VideoProject project() {
        return ApplicationV360.getCurrentProject();
    }

    private static List<String> order() {
        List<String> names = new ArrayList<>();
        for (VideoClip clip : project().getVideos()) {
            // Reduces each path to its bare file name, so a duplicated clip shows up twice under
            // the same name.
            names.add(new File(clip.getFilePath()).getName().replace(".mp4", ""));
        }
        return names;
    }

    private String projectJson() {
        return MediaFiles.getProjectJsonPath(ApplicationV360.application);
    }

    private static void settle(long millis) {
        // idleFor moves the looper clock forward and runs the tasks and 16 ms choreographer frames
        // that fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
