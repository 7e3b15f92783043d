/*
 * Shows the device's audio tracks through AudioPickerAdapter, previews them with a single
 * MediaPlayer, and hands the chosen track back to the caller. The adapter reports back through
 * AudioSelectionListener: selection changes slide the footer in or out, and play and pause
 * requests drive the shared mediaPlayer. Playback failures, whether from onError or from an
 * exception in playTrack, send the failing path to adapter.markSourceBad, which can drop the
 * current selection. Confirming returns the selected AudioItem as the serializable extra "audio"
 * with RESULT_OK, or RESULT_CANCELED when nothing valid is selected. The preview pauses in onStop
 * and resumes in onStart, and onDestroy releases the player and the adapter's cursor.
 */
package com.ixrora.video360editor.ui.activities.audioPicker;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ixrora.video360editor.R;
import com.ixrora.video360editor.media.audio.AudioItem;
import com.ixrora.video360editor.ui.activities.main.MainActivity;
import com.ixrora.video360editor.util.AppUtils;
import com.ixrora.video360editor.util.ViewAnimations;

public class AudioPickerActivity extends AppCompatActivity implements MediaPlayer.OnErrorListener, AudioPickerAdapter.AudioSelectionListener {

    private RecyclerView recyclerView;
    private AudioPickerAdapter adapter;
    private View selectionFooter;
    private Animator footerAnimator;
    private MediaPlayer mediaPlayer;
    private View noAudiosView;
    /**
     * Path most recently handed to the player. onError flags this path as bad and then clears it,
     * so one reported error marks the path only once.
     */
    private String currentSourcePath;
    /**
     * Set only when onStop actually paused a playing preview, so onStart resumes playback only in
     * that case and never starts a track the user had paused.
     */
    private boolean resumePlaybackOnStart;

    /**
     * Called when the activity is starting
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set up the audio player
        mediaPlayer = new MediaPlayer();
        // The listener is attached before anything can play, so errors from the very first preview
        // reach onError.
        mediaPlayer.setOnErrorListener(this);

        // Initialize the view components
        initViews();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        // Show error
        AppUtils.showToast(getResources().getString(R.string.picker_player_error) + "( " + what + ", " + extra + ")", true);

        // Update adapter
        if (adapter != null && currentSourcePath != null) {
            adapter.markSourceBad(currentSourcePath);
            currentSourcePath = null;
        }

        // Returning false reports the error as not handled to MediaPlayer.
        return false;
    }

    private void initViews() {

        setContentView(R.layout.activity_picker_audio);
        // Initialize variables

        Toolbar toolbar = (Toolbar) findViewById(R.id.audio_picker_toolbar);
        setSupportActionBar(toolbar);

        // The action bar is non-null here because the toolbar was installed as the support action
        // bar just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.toolbar_title_music));


        selectionFooter = findViewById(R.id.audio_selection_footer);

        // Initialize the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.rv_audio_picker);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter queries MediaStore inside its constructor, so its item count is already
        // known when updateEmptyState runs below.
        adapter = new AudioPickerAdapter(this, this);
        recyclerView.setAdapter(adapter);
        noAudiosView = findViewById(R.id.no_audios_messaging);

        // Set up the confirm button
        findViewById(R.id.audio_picker_confirm).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });

        // Nothing else in this class calls this, so the empty message reflects the item count read
        // when the activity was created.
        updateEmptyState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, including ids this switch does not handle.
        return true;
    }

    private void setViewVisibility(View view, int visibility) {

        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    private void updateEmptyState() {

        // Update views
        if (adapter != null) {

            boolean hasAudio = adapter.getItemCount() > 0;
            setViewVisibility(recyclerView, hasAudio ? View.VISIBLE : View.GONE);
            setViewVisibility(noAudiosView, hasAudio ? View.GONE : View.VISIBLE);
        }
    }

    private void updateFooter() {

        Animator footerAnimation = null;

        // Animate selection bar
        if (adapter != null) {

            // Selected
            if (adapter.getSelectedTrack() != null && selectionFooter.getVisibility() == View.GONE) {
                footerAnimation = createFooterAnimator(true);
            }
            // Deselected
            else if (adapter.getSelectedTrack() == null && selectionFooter.getVisibility() == View.VISIBLE){
                footerAnimation = createFooterAnimator(false);
            }

            if (footerAnimation != null) {

                // End any running animation before starting the new one
                if (footerAnimator != null && footerAnimator.isRunning()) {
                    // end() jumps the old animation to its final values and runs its listeners, so
                    // its visibility change finishes before the new animation starts.
                    footerAnimator.end();
                }

                footerAnimator = footerAnimation;
                footerAnimator.start();
            }
        }
    }

    private void confirmSelection() {

        // Get the intent
        Intent intent = getCallingActivity() != null ? new Intent() : new Intent(this, MainActivity.class);

        // Check to make sure there is a valid audio track selection
        if (adapter != null && adapter.getSelectedTrack() != null) {

            // Return with success
            Bundle bundle = new Bundle();
            // getSelectedTrack returns null for a disabled track, so a track that was marked bad
            // after being selected falls through to the cancel branch.
            bundle.putSerializable("audio", adapter.getSelectedTrack());
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
        else {

            // Return with failure
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private Animator createFooterAnimator(boolean visible) {

        // A translation of 0 puts the footer back in place, and a translation equal to its
        // measured height slides it down by its own height.
        Animator animator = ObjectAnimator.ofFloat(
            selectionFooter,
            "translationY",
            visible ? 0 : selectionFooter.getMeasuredHeight());
        animator.addListener(ViewAnimations.createVisibilityListener(selectionFooter, visible));
        animator.setDuration(getResources().getInteger(R.integer.animation_duration_medium));

        return animator;
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Resume a preview that was playing when the activity was stopped
        if (resumePlaybackOnStart && mediaPlayer != null) {
            resumePlaybackOnStart = false;
            // start() on a paused player continues from the position where onStop paused it.
            mediaPlayer.start();
        }
    }

    @Override
    protected void onStop() {

        // Pause an active preview while the activity is not visible
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // Pausing happens before super.onStop, and only a player that is actually playing sets
            // the resume flag.
            mediaPlayer.pause();
            resumePlaybackOnStart = true;
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {

        // Cancel animations
        if (footerAnimator != null && footerAnimator.isRunning()) {
            // cancel() stops the footer animation where it is instead of jumping it to its end
            // values.
            footerAnimator.cancel();
        }

        // Release the media player
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        // Release the adapter
        if (adapter != null) {
            // Closes the adapter's cursor and drops its listener, so no adapter callbacks reach
            // this activity after it is destroyed.
            adapter.release();
        }

        super.onDestroy();
    }

    @Override
    public void onTrackSelected() {
        updateFooter();
    }

    @Override
    public void onTrackDeselected() {
        updateFooter();
    }

    @Override
    public void onTrackUnplayable() {
        AppUtils.showShortToast(getResources().getString(R.string.bad_audio_source));
        updateFooter();
    }

    @Override
    public void playTrack(AudioItem audioItem) {

        // Pause if player active
        String sourcePath = audioItem.getFilePath();
        Uri source = Uri.parse(sourcePath);
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }

        // Play
        try {
            // reset() returns the player to its idle state, so setDataSource is accepted whatever
            // state the previous preview left it in.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(this, source);
            // The path is recorded before prepare, so an error reported later through onError is
            // tied to this source.
            currentSourcePath = sourcePath;
            // prepare() is synchronous and blocks until the source is ready. An unreadable file
            // throws here and ends up in the catch block.
            mediaPlayer.prepare();
            mediaPlayer.start();
        }
        catch(Exception e) {
            // A failed start shows a toast and marks the path bad in the adapter, which dims the
            // row and deselects it if it was the selected track.
            reportBadSource(sourcePath);
            e.printStackTrace();
        }
    }

    @Override
    public void onPlaybackPaused() {

        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    private void reportBadSource(String path) {

        // Show error
        AppUtils.showShortToast(getResources().getString(R.string.bad_audio_source));

        // Update adapter
        if (adapter != null && path != null) {
            adapter.markSourceBad(path);
        }
    }
}
