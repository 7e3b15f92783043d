/*
 * Runs the save of the current project and shows its progress, then switches to a view that plays
 * back and shares the finished video. Three flags gate that switch. saved is set by the project's
 * onFinished callback, playerReady by the player fragment and controlsReady by the controls
 * fragment. Each of these callbacks calls showShareView once the other two flags are already true.
 * Progress updates are posted to the main thread before they touch the progress view. After
 * saving, back or up offers to start a new project or keep editing, and both choices return to
 * MainActivity.
 */
package com.ixrora.video360editor.ui.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixrora.video360editor.ApplicationV360;
import com.ixrora.video360editor.R;
import com.ixrora.video360editor.VideoProject;
import com.ixrora.video360editor.common.TimeCallback;
import com.ixrora.video360editor.media.VideoClip;
import com.ixrora.video360editor.ui.ConfirmDialogFragment;
import com.ixrora.video360editor.ui.activities.main.MainActivity;
import com.ixrora.video360editor.ui.videoplayer.VideoPlayer360Fragment;
import com.ixrora.video360editor.ui.videoplayer.controls.VideoPlayer360ControlsFragment;
import com.ixrora.video360editor.util.AppUtils;
import com.github.lzyzsd.circleprogress.DonutProgress;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An activity that saves the current project, shows the saving progress
 * and then plays back and shares the result.
 */
public class SaveActivity
    extends AppCompatActivity
    implements TimeCallback, VideoPlayer360Fragment.Delegate,
    VideoPlayer360ControlsFragment.Delegate {

  private VideoProject project;
  private RelativeLayout shareLayout;
  private LinearLayout progressLayout;
  private DonutProgress progressView;

  private View shareMessage;
  private Animator fadeAnimator = null;

  /**
   * Each flag is set by its own callback, and that callback then checks the other two, so the
   * order in which the three events arrive does not matter.
   */
  private AtomicBoolean saved;
  private AtomicBoolean playerReady;
  private AtomicBoolean controlsReady;
  /**
   * Stops onBackPressed from opening a second dialog while one is already open.
   */
  private AtomicBoolean dialogShowing = new AtomicBoolean(false);

  private VideoPlayer360Fragment playerFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupViews();
    saved = new AtomicBoolean(false);
    playerReady = new AtomicBoolean(false);
    controlsReady = new AtomicBoolean(false);

    // The project is shared through the application object. This activity registers as its
    // listener before starting it, so progress and completion come back here.
    project = ApplicationV360.getCurrentProject();

    if (project != null) {
      project.setListener(this);
      project.start();
    } else {
      Log.e("SaveActivity", "Current project is null");
    }
  }

  private void setupViews() {
    setContentView(R.layout.activity_save);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setTitle("");
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    progressLayout = (LinearLayout) findViewById(R.id.progress_save);
    shareLayout = (RelativeLayout) findViewById(R.id.layout_view_share);
    shareMessage = findViewById(R.id.share_message);
    playerFragment = (VideoPlayer360Fragment) getSupportFragmentManager().findFragmentById(R.id.video_player_save);
    playerFragment.setTitle("saving player");

    VideoPlayer360ControlsFragment controls =
        (VideoPlayer360ControlsFragment) getSupportFragmentManager().findFragmentById(R.id.save_player_controls);

    // The player and controls are linked in both directions, so each can reach the other.
    playerFragment.setControlsFragment(controls);
    controls.setPlayerFragment(playerFragment);

    progressView = (DonutProgress) findViewById(R.id.saving_progress);
    shareLayout.setVisibility(View.GONE);
    progressView.setProgress(0);

    ViewGroup shareBtn = (ViewGroup) findViewById(R.id.txt_save_share);
    shareBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        shareProject();
      }
    });
  }

  private void shareProject () {

    // Playback pauses and the share message fades to full opacity over 300 ms before the project's
    // share flow starts.
    playerFragment.pause();

    // A fade still in progress is ended first, so the new animation starts from a settled alpha.
    if (fadeAnimator != null && fadeAnimator.isRunning()) {
      fadeAnimator.end();
    }
    fadeAnimator = ObjectAnimator.ofFloat(this.shareMessage, "alpha", 1f);
    fadeAnimator.setDuration(300);
    fadeAnimator.start();
    project.share(this);
  }

  @Override
  public void onFinished() {
    saved.set(true);

    // Example: if the player and controls reported ready while the save was running, both flags
    // are already true and the share view opens now; otherwise, whichever of those callbacks
    // arrives later opens it.
    if (playerReady.get() && controlsReady.get()) {
      showShareView();
    }
  }

  private void showShareView () {
    // Sets the ring to 100 whatever fraction was last reported, before the progress layout is
    // hidden.
    progressView.setProgress(100);
    progressLayout.setVisibility(View.GONE);
    shareLayout.setVisibility(View.VISIBLE);
    loadPlayback();
  }

  @Override
  public void onProgress(final double progress) {
    AppUtils.runOnMainThread (this, new Runnable() {
      @Override
      public void run() {
        // Progress arrives as a fraction, so 0.42 becomes 42; the cast truncates, so 0.999 shows
        // 99.
        progressView.setProgress((int) (progress * 100));
      }
    });
  }

  private void loadPlayback() {
    VideoClip videoClip = project.getFinalVideo();
    playerFragment.loadVideo(videoClip);
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (playerFragment != null) {
      playerFragment.pause();
    }
  }

  private void goToMain(final boolean newProject) {

    // Keeping the edit saves the project as it is; a new project clears its video list instead,
    // and nothing is saved.
    if (!newProject) {
      project.save();
    } else {
      project.setVideos(new ArrayList<>());
    }

    final Intent intent = new Intent(this, MainActivity.class);
    startActivity(intent);
    finish();
  }

  @Override
  public void onFragmentReady(VideoPlayer360Fragment fragment) {
    playerReady.set(true);
    Log.d("SaveActivity", "player created");
    if (saved.get() && controlsReady.get()) {
      showShareView();
    }
  }

  @Override
  public void onControlsAttached(VideoPlayer360ControlsFragment controls) {
    Log.d("SaveActivity", "controls created");
    controlsReady.set(true);
    if (saved.get() && playerReady.get()) {
      showShareView();
    }
  }

  @Override
  public void onAudioStopped() {

  }

  @Override
  public void onPlaybackEnded() {
    showSaveError();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (fadeAnimator != null && fadeAnimator.isRunning()) {
      fadeAnimator.end();
    }
    // The share message is reset to transparent, so it only shows again after the next share tap.
    shareMessage.setAlpha(0f);
  }

  @Override
  public void onBackPressed() {

    // Until saving has finished, back does nothing.
    if (saved.get() && !dialogShowing.get()) {
      dialogShowing.set(true);
      ConfirmDialogFragment.show(this, true, R.drawable.ic_popup_new,
          R.string.popup_new_project_title,
          R.string.popup_new_project_desc_post_save,
          new ConfirmDialogFragment.DialogListener() {

        private void handleChoice(DialogFragment dialog, boolean newProject) {
          goToMain(newProject);
          dialog.dismiss();
          dialogShowing.set(false);
        }

            @Override
            public void onConfirm(DialogFragment dialog) {
              // The confirm button, labelled with label_new, starts a fresh project; the cancel
              // button, labelled with label_edit, saves and keeps the current one.
              handleChoice(dialog, true);
            }

            @Override
            public void onClose(DialogFragment dialog) {
              // Closing only dismisses the dialog and stays on this screen.
              dialog.dismiss();
              dialogShowing.set(false);
            }

            @Override
            public void onNegative(DialogFragment dialog) {
              handleChoice(dialog, false);
            }

          }, getResources().getString(R.string.label_new), getResources().getString(R.string.label_edit));
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    }
    // Every menu item is reported as handled, but only home triggers an action.
    return true;
  }

  private void showSaveError() {
    ConfirmDialogFragment.show(this, false, R.drawable.ic_popup_oops, R.string.dialog_error_title,
        R.string.dialog_error_message, new ConfirmDialogFragment.DialogListener() {
          @Override
          public void onConfirm(DialogFragment dialog) {
            // Every button of this dialog reloads the final video into the player.
            reloadPlayback();
            dialog.dismiss();
          }

          @Override
          public void onNegative(DialogFragment dialog) {
            onConfirm(dialog);
          }

          @Override
          public void onClose(DialogFragment dialog) {
            onConfirm(dialog);
          }
        });
  }

  private void reloadPlayback () {
    loadPlayback();
  }

  public void showNoSpaceDialog () {
    ConfirmDialogFragment.show(this, false, R.drawable.ic_popup_warning,
        R.string.no_space_left_title,
        R.string.no_space_left_text, new ConfirmDialogFragment.DialogListener() {
      @Override
      public void onConfirm(DialogFragment dialog) {
        // Every button saves the project and returns to the main screen.
        goToMain(false);
        dialog.dismiss();
      }

      @Override
      public void onNegative(DialogFragment dialog) {
        onConfirm(dialog);
      }

      @Override
      public void onClose(DialogFragment dialog) {
        onConfirm(dialog);
      }
    });
  }
}
