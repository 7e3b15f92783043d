/*
 * Robolectric tests of the settings screen. One test picks the external entry in the storage
 * spinner and checks that MediaFiles then builds output paths under the removable card's media
 * directory. It then checks that the up arrow starts MainActivity, and that a new settings screen,
 * built after the static cache is cleared, still shows the stored choice. The other test clicks
 * each contact row and checks the VIEW intent or mail chooser that the row starts.
 */
package com.ixrora.video360editor.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Spinner;

import com.ixrora.video360editor.R;
import com.ixrora.video360editor.TestSupport;
import com.ixrora.video360editor.data.MediaFiles;
import com.ixrora.video360editor.data.StorageSettings;
import com.ixrora.video360editor.ui.activities.main.MainActivity;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Running this both before and after each test keeps neither a leftover value from an earlier
     * test nor this test's choice visible to the next one; the storage test also calls it directly
     * between its two screens.
     */
    @Before
    @After
    public void forgetCachedSetting() throws Exception {
        // StorageSettings keeps the preferences and the value in static fields: clear them as a
        // new process would start, so the value is read from the preferences again.
        for (String name : new String[] {"prefs", "useExternalStorage"}) {
            Field field = StorageSettings.class.getDeclaredField(name);
            // setAccessible lets the test write the field even when it is private; null is passed
            // as the target because the fields are static.
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void externalChoiceMovesOutputAndIsShownAgain() throws Exception {
        Application app = TestSupport.phone();
        // A phone with its emulated primary volume and a removable card: each volume has the
        // app's media directory.
        ShadowEnvironment.addExternalDir("emulated/0");
        // The returned root of the card volume is kept so that its media directory can be picked
        // out by path prefix below.
        File card = ShadowEnvironment.addExternalDir("sdcard1");
        File cardMediaDir = null;
        // getExternalMediaDirs yields one directory per volume; mkdirs makes each exist, and the
        // one under the card root is kept, so if none matches, cardMediaDir stays null and the
        // later path checks throw.
        for (File dir : app.getExternalMediaDirs()) {
            dir.mkdirs();
            if (dir.getAbsolutePath().startsWith(card.getAbsolutePath())) {
                cardMediaDir = dir;
            }
        }
        // The primary volume root lets the test confirm that the default internal choice writes
        // under it.
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();

        ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class).setup();
        Spinner spinner = first.get().findViewById(R.id.storage_spinner);
        String external = app.getString(R.string.storage_external);
        // The spinner holds exactly two entries, internal and external, and internal is selected
        // before anything is chosen.
        assertEquals(2, spinner.getCount());
        assertEquals(app.getString(R.string.storage_internal), spinner.getSelectedItem().toString());
        // The separator is appended so that a sibling directory whose name merely begins with the
        // same text cannot match.
        assertTrue(MediaFiles.getV360Dir().startsWith(primary + File.separator));

        // The external entry's position is not assumed: if position 0 reads the external label the
        // index is 0, otherwise 1, which relies on the count of two checked above.
        int externalIndex = external.equals(spinner.getItemAtPosition(0).toString()) ? 0 : 1;
        spinner.setSelection(externalIndex);
        // Pending main-looper work runs here, so the selection has taken effect before the output
        // paths are read.
        TestSupport.idle();
        // The expected directory is the card's media directory plus "/Pictures/V360/", trailing
        // slash included.
        assertEquals(cardMediaDir.getAbsolutePath() + "/Pictures/V360/", MediaFiles.getV360Dir());
        // New video names start with the V360 directory followed by the "V360_video_" prefix.
        assertTrue(MediaFiles.getUniqueVideoPath().startsWith(cardMediaDir.getAbsolutePath() + "/Pictures/V360/V360_video_"));

        // Back (the toolbar's up arrow) returns to the editor.
        ShadowActivity shadow = shadowOf(first.get());
        // Clicking android.R.id.home simulates the toolbar's up arrow; the screen must start
        // MainActivity and finish itself.
        shadow.clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.get().isFinishing());
        // The remaining lifecycle steps run so the first instance is torn down before the second
        // one is built.
        first.pause().stop().destroy();

        // Clearing the cache here makes the second screen read the stored preference, so the check
        // proves the choice was saved and not merely held in a static field.
        forgetCachedSetting();
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Spinner shown = again.findViewById(R.id.storage_spinner);
        TestSupport.idle();
        assertEquals(external, shown.getSelectedItem().toString());
        assertEquals(cardMediaDir.getAbsolutePath() + "/Pictures/V360/", MediaFiles.getV360Dir());
    }

    @Test
    public void contactRowsOpenTheirLinks() {
        Application app = TestSupport.phone();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Both arrays are parallel: row i must open the URL string at index i.
        int[] rows = {R.id.contact_facebook, R.id.contact_twitter, R.id.contact_web, R.id.contact_youtube};
        int[] urls = {R.string.facebook_url, R.string.twitter_url, R.string.web_url, R.string.youtube_url};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent started by its own click.
            Intent intent = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse(app.getString(urls[i])), intent.getData());
        }

        // The email row wraps a SENDTO mailto intent in a chooser, so the inner intent is read
        // from EXTRA_INTENT.
        activity.findViewById(R.id.contact_email).performClick();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        // For a mailto URI the scheme-specific part is the address itself.
        assertEquals(app.getString(R.string.contact_email), email.getData().getSchemeSpecificPart());
    }
}
