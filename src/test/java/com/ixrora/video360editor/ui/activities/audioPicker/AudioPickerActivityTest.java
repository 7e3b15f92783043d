/*
 * Tests of the audio picker against a fake media provider registered under the MediaStore
 * authority, which serves one track row and its album row. Every MediaPlayer created is captured
 * through ShadowMediaPlayer's create listener, so playerOf can find the player for a given source
 * and the tests can check its state. The first test goes from the editor's add-audio button
 * through selection, play, pause and confirm, then passes the picker's result, sent through a
 * parcel, back to the editor. The second test checks that the preview pauses and resumes with the
 * picker's lifecycle.
 */
package com.ixrora.video360editor.ui.activities.audioPicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixrora.video360editor.ApplicationV360;
import com.ixrora.video360editor.R;
import com.ixrora.video360editor.TestSupport;
import com.ixrora.video360editor.VideoProject;
import com.ixrora.video360editor.ui.activities.main.MainActivity;

import java.io.File;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** "Add music" in the editor: the device's audio (MediaStore) is listed, previewed and returned. */
@RunWith(RobolectricTestRunner.class)
public class AudioPickerActivityTest {

    /** The device's MediaStore: one audio row and its album, as a phone's media provider answers. */
    public static class DeviceMediaStore extends TestSupport.Provider {
        /**
         * The field is static because Robolectric creates the provider instance itself; setUp
         * assigns it before registering the provider.
         */
        static String trackPath;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns follow the caller's projection exactly; a URI matching neither
            // branch gets an empty cursor.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
                // Values line up with the column list below: id 31, file path, artist, title,
                // duration 2000 and album id 7.
                Object[] row = {31L, trackPath, "Field Recorder", "Harbour Walk", 2000, 7L};
                cursor.addRow(pick(projection, new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.ALBUM_ID}, row));
            } else if (uri.equals(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI) && Arrays.asList(args).contains("7")) {
                cursor.addRow(pick(projection, new String[] {MediaStore.Audio.Albums._ID,
                        MediaStore.Audio.Albums.ALBUM_ART}, new Object[] {7L, null}));
            }
            return cursor;
        }

        /**
         * pick reorders a full row into projection order by looking up each requested name; for
         * example, the projection {TITLE, _ID} yields {"Harbour Walk", 31L}, and a name absent
         * from columns gives index -1 and throws.
         */
        private static Object[] pick(String[] projection, String[] columns, Object[] row) {
            Object[] out = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                out[i] = row[Arrays.asList(columns).indexOf(projection[i])];
            }
            return out;
        }
    }

    /**
     * A copy-on-write list lets the create listener add players while playerOf iterates, without a
     * ConcurrentModificationException.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    private Application app;
    private File track;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.initializedPhone();
        // Every data source reports a 2000 ms duration and no preparation delay, so prepare
        // completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        track = TestSupport.makeAudio(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MUSIC), "harbour_walk.mp3"), 2);
        // The path is set before the provider is registered, so the track row points at the file
        // just created.
        DeviceMediaStore.trackPath = track.getAbsolutePath();
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
    }

    @Test
    public void deviceTrackIsPlayedPausedAndReturnedToTheSelector() throws Exception {
        File clip = TestSupport.makeVideo(new File(app.getExternalFilesDir(null), "clip.mp4"), 2, true);
        MainActivity editor = TestSupport.openEditor(clip).get();

        editor.findViewById(R.id.mrl_add_audio).performClick();
        // The picker is started for a result; the request is kept so its intent can be handed back
        // with the result later.
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(AudioPickerActivity.class.getName(), request.intent.getComponent().getClassName());
        // The picker is built from the editor's own request intent, as the real launch would build
        // it.
        AudioPickerActivity picker = Robolectric.buildActivity(AudioPickerActivity.class, request.intent).setup().get();
        TestSupport.idle();

        RecyclerView list = picker.findViewById(R.id.rv_audio_picker);
        assertEquals(View.GONE, picker.findViewById(R.id.no_audios_messaging).getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        // A view holder exists for position 0 only after layout, which the idle above has let
        // happen.
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Harbour Walk", ((TextView) row.findViewById(R.id.audio_item_title)).getText().toString());
        assertEquals("Field Recorder", ((TextView) row.findViewById(R.id.audio_item_artist)).getText().toString());

        // Tapping the row selects and plays it; its play icon pauses it.
        row.performClick();
        // One second of main-looper time lets the asynchronous prepare and start finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, row.findViewById(R.id.audio_item_selection_indicator).getVisibility());
        // The picker plays the track from a Uri parsed from its path, so the player is looked up
        // by Uri here but by path string at the end.
        ShadowMediaPlayer player = playerOf(Uri.parse(track.getAbsolutePath()));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        row.findViewById(R.id.audio_item_play_state).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());

        picker.findViewById(R.id.audio_picker_confirm).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // The result crosses processes as a parcel before the editor receives it.
        Parcel parcel = Parcel.obtain();
        shadowOf(picker).getResultIntent().writeToParcel(parcel, 0);
        // The parcel is rewound before reading so createFromParcel starts at the written intent;
        // recycle returns it afterwards.
        parcel.setDataPosition(0);
        Intent result = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // receiveResult delivers the result for the original request intent, so the editor's
        // result handler sees the matching request.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        VideoProject project = ApplicationV360.getCurrentProject();
        assertEquals(track.getAbsolutePath(), project.getAudio().getFilePath());
        assertEquals("Harbour Walk", ((TextView) editor.findViewById(R.id.txt_audio_title)).getText().toString());
        assertEquals("Field Recorder", ((TextView) editor.findViewById(R.id.txt_audio_artist)).getText().toString());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.rl_audio_container).getVisibility());
        // The editor opens its own player for the selected track, keyed by the plain path string.
        assertNotNull(playerOf(track.getAbsolutePath()));
    }

    @Test
    public void previewPausesWhileThePickerIsHiddenAndGoesOnWhenItComesBack() throws Exception {
        // No intent is given; the provider registered in setUp still serves the track.
        ActivityController<AudioPickerActivity> picker = Robolectric.buildActivity(AudioPickerActivity.class).setup();
        TestSupport.idle();
        RecyclerView list = picker.get().findViewById(R.id.rv_audio_picker);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowMediaPlayer player = playerOf(Uri.parse(track.getAbsolutePath()));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // Hiding the picker with pause and stop must pause the preview, and showing it again with
        // start and resume must restart it.
        picker.pause().stop();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        picker.start().resume();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    /**
     * The wanted source is converted the same way the shadow records sources, a Uri with the
     * context or a String path, and the first captured player with that source is returned, or
     * null if none matches.
     */
    private ShadowMediaPlayer playerOf(Object source) {
        DataSource wanted = source instanceof Uri ? DataSource.toDataSource(app, (Uri) source)
                : DataSource.toDataSource((String) source);
        for (ShadowMediaPlayer p : players) {
            if (wanted.equals(p.getDataSource())) {
                return p;
            }
        }
        return null;
    }
}
