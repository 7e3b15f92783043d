/*
 * Plays a bundled start video in a 360 player fragment and offers a button that opens the video
 * picker. The player fragment reports back through the Delegate callbacks. Once it is ready, the
 * activity loads a raw-resource clip chosen by display size. If playback ends, it shows an error
 * dialog. Playback follows the activity lifecycle: it pauses in onPause and resumes in onResume.
 */
package com.ixrora.video360editor.ui.activities;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ixrora.video360editor.R;
import com.ixrora.video360editor.media.VideoClip;
import com.ixrora.video360editor.ui.ConfirmDialogFragment;
import com.ixrora.video360editor.ui.activities.videoPicker.VideoPickerActivity;
import com.ixrora.video360editor.ui.videoplayer.VideoPlayer360Fragment;

/**
 * A basic activity that is displayed when there is no saved project.
 *
 * It plays a start video and provides access to the
 * video picker functionality
 */
public class NoVideoActivity
    extends AppCompatActivity
    implements VideoPlayer360Fragment.Delegate {

  private VideoPlayer360Fragment playerFragment;
  private ViewGroup addVideoButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    initViews();
  }

  @Override
  public void onBackPressed() {
    // Back closes every activity in this task instead of returning to an earlier screen.
    finishAffinity();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (playerFragment != null) {
      playerFragment.pause();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (playerFragment != null) {
      playerFragment.play();
    }
  }

  private void initViews() {

    setContentView(R.layout.activity_no_video);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    addVideoButton = (ViewGroup) findViewById(R.id.start_btn_add_video);
    // The player is declared in the layout, and its clip is loaded later, in onFragmentReady, once
    // the fragment reports it is ready.
    playerFragment = (VideoPlayer360Fragment) getSupportFragmentManager().findFragmentById(R.id.start_video_player);
    playerFragment.setTitle("no video player");

    addVideoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openVideoPicker();
      }
    });
  }

  // Uses the higher resolution start video on large displays
  private int getStartVideoRes () {
    int startRes = R.raw.start_1080;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      Display.Mode mode = getWindowManager().getDefaultDisplay().getMode();
      // Example: a 2560x1440 display has a side above 2200, so it gets R.raw.start, while
      // 1920x1080 keeps start_1080. Below API 23 Display.Mode is unavailable, so the 1080 clip is
      // always used.
      if (mode.getPhysicalHeight() > 2200  || mode.getPhysicalWidth() > 2200) {
        startRes = R.raw.start;
      }
    }
    return startRes;
  }

  @Override
  public void onFragmentReady(VideoPlayer360Fragment fragment) {

    // The start clip comes from a raw resource whose id is set on the clip below, rather than from
    // a file path.
    VideoClip startVideo = new VideoClip("");
    startVideo.setResourceId(getStartVideoRes());
    playerFragment.loadVideo(startVideo);
  }

  @Override
  public void onPlaybackEnded() {
    // Reaching the end of the start video is reported with an error dialog that has no cancel
    // button.
    showErrorDialog();
  }

  private void showErrorDialog() {
    ConfirmDialogFragment.show(this, false, R.drawable.ic_popup_oops, R.string.dialog_error_title,
        R.string.dialog_error_message, new ConfirmDialogFragment.DialogListener() {
          @Override
          public void onConfirm(DialogFragment dialog) {
            // All three buttons only dismiss the dialog; the activity stays open.
            onNegative(dialog);
          }

          @Override
          public void onNegative(DialogFragment dialog) {
            dialog.dismiss();
          }

          @Override
          public void onClose(DialogFragment dialog) {
            onNegative(dialog);
          }
        });
  }

  private void openVideoPicker() {
    final Intent intent = new Intent(this, VideoPickerActivity.class);
    startActivity(intent);
    // Finished so that going back from the picker does not return to this screen.
    finish();
  }

  @Override
  public void onAudioStopped() {

  }
}
