/*
 * Checks the path between the empty-project screen and the video picker. Pressing the add button
 * starts VideoPickerActivity and finishes NoVideoActivity. Pressing back on the picker starts
 * NoVideoActivity again and finishes the picker.
 */
package com.ixrora.video360editor.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixrora.video360editor.R;
import com.ixrora.video360editor.TestSupport;
import com.ixrora.video360editor.ui.activities.videoPicker.VideoPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoVideoActivityTest {

    @Test
    public void addButtonOpensPickerAndBackFromItReturns() throws Exception {
        TestSupport.initializedPhone();
        NoVideoActivity noVideo = Robolectric.buildActivity(NoVideoActivity.class).setup().get();
        TestSupport.idle();
        // Setting up the screen starts no other activity, so the next started activity comes from
        // the click.
        assertNull(shadowOf(noVideo).getNextStartedActivity());

        noVideo.findViewById(R.id.start_btn_add_video).performClick();
        Intent toPicker = shadowOf(noVideo).getNextStartedActivity();
        assertEquals(VideoPickerActivity.class.getName(), toPicker.getComponent().getClassName());
        assertTrue(noVideo.isFinishing());

        VideoPickerActivity picker = Robolectric.buildActivity(VideoPickerActivity.class, toPicker).setup().get();
        // Back from the picker does not just close it: it starts NoVideoActivity again, since that
        // screen finished itself when opening the picker.
        picker.onBackPressed();
        Intent back = shadowOf(picker).getNextStartedActivity();
        assertEquals(NoVideoActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(picker.isFinishing());
    }
}
