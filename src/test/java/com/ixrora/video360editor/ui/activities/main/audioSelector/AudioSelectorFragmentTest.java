/*
 * Tests the editor's music panel with every MediaPlayer recorded, so a test can find the one
 * playing a given source and read its state. The track sync is the ParseAudioDownloadService
 * intent that opening the editor asks for. The tests take it from the shadow application and run
 * it on the test thread, then idle the main looper so the tracks reach the panel. Each test starts
 * from freshProcess with a new application, and a project opened on one short clip.
 */
package com.ixrora.video360editor.ui.activities.main.audioSelector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixrora.video360editor.ApplicationV360;
import com.ixrora.video360editor.R;
import com.ixrora.video360editor.TestSupport;
import com.ixrora.video360editor.VideoProject;
import com.ixrora.video360editor.media.audio.AudioItem;
import com.ixrora.video360editor.media.audio.AudioManager2;
import com.ixrora.video360editor.media.audio.ParseAudioDownloadService;
import com.ixrora.video360editor.ui.activities.main.MainActivity;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The music panel of the editor: stock tracks from the local Parse Server (server/start.sh), preview,
 * download of the chosen track, shuffle, remove, and the volume button.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioSelectorFragmentTest {

    /**
     * The stock titles in the order the panel lists them; index 0 is the one previewed and
     * downloaded.
     */
    private static final String[] STOCK_TITLES = {"Sine E5 (660 Hz)", "Sine A5 (880 Hz)", "Sine A4 (440 Hz)"};

    /**
     * A copy-on-write list, so a player created while playerOf is iterating cannot break the loop.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The players decode nothing: every source plays as a 3 s track, as a phone would play it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        app = TestSupport.freshProcess();
    }

    @Test
    public void stockTracksAreListedPreviewedDownloadedShuffledAndRemoved() throws Exception {
        MainActivity editor = startEditor();
        editor.findViewById(R.id.btn_music).performClick();
        // Two seconds of looper time let the panel open before the sync runs.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        // The sync the start requested runs as the system runs it; the open panel receives the tracks.
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(ParseAudioDownloadService.class.getName(), sync.getComponent().getClassName());
        // handleIntent runs the download of the track list synchronously on the test thread.
        Robolectric.buildIntentService(ParseAudioDownloadService.class, sync).create().handleIntent();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        RecyclerView list = editor.findViewById(R.id.rv_audio_preview_list);
        assertArrayEquals(STOCK_TITLES, rowTitles(list));

        // A tap previews the track from its remote URL.
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // Tapping the row's preview area opens its extra controls and starts playback.
        row.findViewById(R.id.audio_preview_layout).performClick();
        TestSupport.idle();
        assertEquals(View.VISIBLE, row.findViewById(R.id.rl_container_extra).getVisibility());
        String previewUrl = "http://127.0.0.1:8089/track2.mp3";
        // The preview plays the first row's remote file, not a local copy.
        assertEquals(ShadowMediaPlayer.State.STARTED, playerOf(previewUrl).getState());

        // "Use this" makes it the project's music: downloaded with a progress dialog first.
        row.findViewById(R.id.txt_use_this).performClick();
        // The latest dialog is the download progress dialog that "Use this" opened.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        final VideoProject project = ApplicationV360.getCurrentProject();
        // The download runs off the main thread, so the looper is idled for up to 20 s until the
        // dialog closes.
        assertTrue(TestSupport.idleUntil(() -> !dialog.isShowing(), 20000));
        // A finished download leaves the dialog at 100.
        assertEquals(100, dialog.getProgress());
        AudioItem music = project.getAudio();
        assertEquals(STOCK_TITLES[0], music.getTitle());
        File file = new File(music.getFilePath());
        // The track is stored directly in the app's files directory.
        assertEquals(app.getFilesDir(), file.getParentFile());
        // The stored file matches the served file byte for byte, and so does its thumbnail below.
        assertArrayEquals(new URL(previewUrl).openStream().readAllBytes(), Files.readAllBytes(file.toPath()));
        assertArrayEquals(new URL("http://127.0.0.1:8089/track2.png").openStream().readAllBytes(),
                Files.readAllBytes(new File(music.getThumbnailPath()).toPath()));
        // After the download a player is opened on the local file.
        assertNotNull(playerOf(music.getFilePath()));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(STOCK_TITLES[0], ((TextView) editor.findViewById(R.id.txt_audio_title)).getText().toString());

        // The next start reads the downloaded track back from local_audios.json.
        AudioManager2 nextStart = new AudioManager2();
        // A new AudioManager2 reads only what is on disk, which shows the track was written to
        // local_audios.json.
        nextStart.loadLocalAudios(app);
        assertEquals(1, nextStart.getAudios().size());
        assertEquals(music.getId(), nextStart.getAudios().get(0).getId());
        assertEquals(music.getFilePath(), nextStart.getAudios().get(0).getFilePath());

        // Shuffle makes one of the listed tracks the music; a track not yet downloaded is fetched.
        editor.findViewById(R.id.mrl_shuffle_audio).performClick();
        // Shuffle may have to download, so the test waits until no dialog is showing.
        assertTrue(TestSupport.idleUntil(() -> !dialogShowing(), 20000));
        assertTrue(Arrays.asList(STOCK_TITLES).contains(project.getAudio().getTitle()));
        assertTrue(new File(project.getAudio().getFilePath()).isFile());

        // Remove clears the music and shows the "tap to add" placeholder again.
        editor.findViewById(R.id.img_music_delete).performClick();
        // Lets the panel rebuild after the music is removed.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(project.getAudio());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.txt_tap_to_add_audio).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.rl_audio_container).getVisibility());
    }

    @Test
    public void volumeButtonCyclesTheProjectLevelsAndShuffleWithoutTracksSaysSo() throws Exception {
        MainActivity editor = startEditor();
        VideoProject project = ApplicationV360.getCurrentProject();
        // A new project starts at level 2.
        assertEquals(2, project.getAudioVolume());
        View volume = editor.findViewById(R.id.mrl_change_volume);
        int[] levels = {0, 1, 2};
        int[] toasts = {R.string.volume_low, R.string.volume_normal, R.string.volume_video_mute};
        // Each click goes one level down and wraps around: 2 → 0 → 1 → 2, with the toast named for
        // each new level.
        for (int i = 0; i < levels.length; i++) {
            volume.performClick();
            assertEquals(levels[i], project.getAudioVolume());
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }

        // No stock or local track yet: shuffle only tells the user.
        editor.findViewById(R.id.mrl_shuffle_audio).performClick();
        // Shuffle with nothing to choose from sets no music.
        assertEquals(app.getString(R.string.no_music_available), ShadowToast.getTextOfLatestToast());
        assertNull(project.getAudio());
    }

    @Test
    public void aClosedEditorsTrackListHearsOfNoLaterTracks() throws Exception {
        File clip = TestSupport.makeVideo(new File(app.getExternalFilesDir(null), "clip.mp4"), 2, true);
        ActivityController<MainActivity> editor = TestSupport.openEditor(clip);
        // The adapter is kept so it can be checked after its activity is gone.
        RecyclerView.Adapter<?> closedList = ((RecyclerView) editor.get().findViewById(R.id.rv_audio_preview_list)).getAdapter();
        // The editor is destroyed before the sync runs, so its list must not be sent the later
        // tracks.
        editor.pause().stop().destroy();

        Intent sync = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(ParseAudioDownloadService.class, sync).create().handleIntent();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The sync itself succeeded: the app-wide controller holds all three tracks.
        assertEquals(STOCK_TITLES.length, ApplicationV360.getAudioController().getAudios().size());
        // The destroyed editor's list stays empty, so it was not notified of the later tracks.
        assertEquals(0, closedList.getItemCount());
    }

    private static boolean dialogShowing() {
        // A null latest dialog counts as not showing.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    private ShadowMediaPlayer playerOf(String source) {
        DataSource wanted = DataSource.toDataSource(source);
        for (ShadowMediaPlayer p : players) {
            // DataSource equality lets a URL or path string match the player's source.
            if (wanted.equals(p.getDataSource())) {
                return p;
            }
        }
        // null when no player was created for that source.
        return null;
    }

    private static String[] rowTitles(RecyclerView list) {
        String[] titles = new String[list.getAdapter().getItemCount()];
        for (int i = 0; i < titles.length; i++) {
            // Expects each row to be laid out, which holds for the three stock rows.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            titles[i] = ((TextView) row.findViewById(R.id.audio_preview_title)).getText().toString();
        }
        return titles;
    }

    /** The editor opened with one clip, as the video picker opens it. */
    private MainActivity startEditor() throws Exception {
        // A two-second clip in external files, opened as the picker would open it.
        File clip = TestSupport.makeVideo(new File(app.getExternalFilesDir(null), "clip.mp4"), 2, true);
        return TestSupport.openEditor(clip).get();
    }
}
