/*
 * Saves the current project, encodes it into the output file through VideoEncoder, and shows the
 * progress as a donut with a countdown of the time remaining. When encoding finishes, the progress
 * layout is replaced by a share layout and the saved video is loaded into the 360 player. That
 * swap waits on three flags: whichever of onVideoSaved, onPlayerCreated or onControlsCreated runs
 * last calls showShareLayout. Every popup goes through PopupManager with a string identifier, and
 * the positive, negative and cancel callbacks switch on that identifier to retry, change encoder,
 * send an email, open settings or return to the main screen. Encoder callbacks touch the UI only
 * through UtilsAndroid.runOnMainThread.
 */
package com.ixrora.video360editor.ui.activities.save;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrora.video360editor.ApplicationV360;
import com.ixrora.video360editor.R;
import com.ixrora.video360editor.common.handlers.ProjectSaveHandler;
import com.ixrora.video360editor.config.ConfigFile;
import com.ixrora.video360editor.config.ConfigPersistentSettings;
import com.ixrora.video360editor.model.Audio;
import com.ixrora.video360editor.model.ProjectV360;
import com.ixrora.video360editor.model.Video;
import com.ixrora.video360editor.ui.PopupManager;
import com.ixrora.video360editor.ui.activities.NoVideoActivity;
import com.ixrora.video360editor.ui.activities.main.MainActivity;
import com.ixrora.video360editor.ui.activities.settings.SettingsActivity;
import com.ixrora.video360editor.ui.ratingDialog.RatingDialogFragment;
import com.ixrora.video360editor.ui.videoplayer.VideoPlayer360Fragment;
import com.ixrora.video360editor.ui.videoplayer.controls.VideoPlayer360ControlsFragment;
import com.ixrora.video360editor.utils.UtilsAnalytics;
import com.ixrora.video360editor.utils.UtilsAndroid;
import com.ixrora.video360editor.utils.UtilsMedia;
import com.ixrora.video360editor.utils.UtilsTime;
import com.ixrora.videoencoder.VideoEncoder;
import com.ixrora.videoencoder.models.Project;
import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.github.lzyzsd.circleprogress.DonutProgress;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class SaveActivity extends AppCompatActivity
        implements
        ProjectSaveHandler,
        PopupManager.Handler,
        RatingDialogFragment.Delegate,
        VideoPlayer360Fragment.Delegate,
        VideoPlayer360ControlsFragment.Delegate,
        VideoEncoder.Delegate,
        FacebookCallback<Sharer.Result>
{
    /**
     * Only created when the share dialog can show video content. In the fallback layout it stays
     * null.
     */
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;

    private LinearLayout progressLayout;
    private RelativeLayout shareLayout;
    private View shareMessage;

    private DonutProgress savingProgress;
    private TextView timeRemainingText;

    /**
     * These three flags are created in onCreate. Together they decide when showShareLayout may
     * run, so the saved video is never loaded into a player or controls that are not ready yet.
     */
    private AtomicBoolean encodingFinished;
    private AtomicBoolean playerReady;
    private AtomicBoolean controlsReady;
    /**
     * Stops the back-press popup from being stacked. It is cleared again when that popup is
     * answered or cancelled.
     */
    private AtomicBoolean returnPopupShown = new AtomicBoolean(false);

    private VideoPlayer360Fragment playerFragment;
    private ProjectV360 projectV360;
    private Project encoderProject;
    /**
     * Id returned by the last successful encode call. It is reused when the reselect popup resets
     * the progress display.
     */
    private long encodeId;

    //The bottom message
    private Animator shareAnimator= null;

    /**
     * Set when the encoder-error email is launched. onResume then sends the user back to the main
     * screen once they return.
     */
    private boolean restartPending = false;

    /**
     * Throttle state for onEncodingProgress: the time, progress and remaining estimate of the last
     * UI update.
     */
    private long lastProgressTime = 0;
    private int lastProgress = 0;
    private long lastRemainingMillis = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        encodingFinished = new AtomicBoolean(false);
        playerReady = new AtomicBoolean(false);
        controlsReady = new AtomicBoolean(false);

        // The project is saved and then fetched again, so the rest of the screen works on the
        // instance read after the save.
        projectV360= ApplicationV360.getProject(this);
        if (projectV360 != null) {
            projectV360.save();
            projectV360 = ApplicationV360.getProject(this);
        }
        // Without a project or clips there is nothing to encode. The activity hands over to
        // NoVideoActivity and returns before any UI is built.
        if (projectV360 == null || projectV360.getClips().isEmpty()) {
            Log.e("SaveActivity", "Could not retrieve project in SaveActivity");
            openNoVideoActivity();
            return;
        }

        //Init the ui
        initUi();

        //Init the social buttons
        if (!ShareDialog.canShow(ShareVideoContent.class)) {
            // The share dialog cannot show video here, so the dedicated share button is hidden and
            // the fallback button is shown instead; its text starts the generic share.
            findViewById(R.id.share_facebook).setVisibility(View.GONE);
            findViewById(R.id.txt_save_share).setVisibility(View.GONE);
            findViewById(R.id.btn_share_fallback).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareVideo();
                }
            });
        } else {
            // Routes share results back to this activity's onSuccess, onError and onCancel through
            // the callback manager.
            callbackManager = CallbackManager.Factory.create();
            shareDialog = new ShareDialog(this);
            shareDialog.registerCallback(callbackManager, this);
        }

        if (projectV360!=null) {
            encoderProject = projectV360.toEncoderProject();

            try {
                // The delegate must be registered before encode runs, or its callbacks would not
                // reach this activity. On failure, -1 is passed as the encoder type, so the error
                // handler shows the fatal encoder dialog unless the message reports a full disk.
                VideoEncoder.getInstance(this).setDelegate((VideoEncoder.Delegate) this);
            } catch (Exception e) {
                onEncodingError(-1, -1, e);
                return;
            }

            // Projects that need the default encoder use type 0 without asking. Otherwise a stored
            // choice is reused; a negative stored value means none was remembered, so the choice
            // dialog asks (positive picks 0, negative picks 1).
            if(VideoEncoder.requiresDefaultEncoder(encoderProject)) {
                startEncoding(0);
            }
            else {
                //Ask for the encoder unless a choice was remembered
                int savedEncoderType = ConfigPersistentSettings.getEncoderType();
                if (savedEncoderType<0) {
                    showEncoderChoiceDialog();
                }
                else {
                    startEncoding(savedEncoderType);
                }
            }
        }
    }


    private void startEncoding(int encoderType) {
        try {
            // Keeps the id so later popups can refer to this run. If encode throws, the error
            // handler receives the id of the previous run.
            encodeId = VideoEncoder.getInstance(this).encode(encoderProject, ConfigFile.getOutputPath(), encoderType);
        } catch (Exception e) {
            onEncodingError(encodeId, -1, e);
        }
    }

    /////////////////// Initialization //////////////////////////////////////////////////////////////////////////////

    private void initUi() {
        setContentView(R.layout.activity_save);
        // Keeps the display on while the encode, which can take minutes, is running.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

        ActionBar ab = getSupportActionBar();
        if (ab!=null) {
            ab.a("");
            ab.b(true);
            ab.a(true);
        }

        progressLayout = (LinearLayout) findViewById(R.id.progress_save);
        shareLayout = (RelativeLayout)findViewById(R.id.layout_view_share);
        shareMessage = findViewById(R.id.share_message);

        //Init the 360 video player
        playerFragment = (VideoPlayer360Fragment) getSupportFragmentManager().findFragmentById(R.id.video_player_save);
        // Links player and controls in both directions. Their creation callbacks set playerReady
        // and controlsReady.
        playerFragment.setName("saving player");

        VideoPlayer360ControlsFragment controlsFragment = (VideoPlayer360ControlsFragment) getSupportFragmentManager().findFragmentById(R.id.save_player_controls);
        playerFragment.setControls(controlsFragment);
        controlsFragment.setPlayer(playerFragment);

        savingProgress = (DonutProgress)findViewById(R.id.saving_progress);
        timeRemainingText = (TextView)findViewById(R.id.save_time_remaining);

        // The share layout stays hidden until showShareLayout runs after encoding.
        shareLayout.setVisibility(View.GONE);
        savingProgress.setProgress(0);

        //Click on the share button, the bottom message will be displayed.
        findViewById(R.id.txt_save_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareVideo();
            }
        });

        //Open the share dialog Facebook
        findViewById(R.id.share_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareOnFacebook();
            }
        });

        // The first time ever, the normal rating dialog is shown and marked as prompted. After
        // that, the reminder is shown once each time onRatingChoice has set the pending flag.
        if (!ConfigPersistentSettings.isRatingPrompted()) {
            //Prompt rating app window
            ConfigPersistentSettings.setRatingPrompted(true);
            RatingDialogFragment.newInstance().show(getSupportFragmentManager(), "RatingDialog");
        } else if (ConfigPersistentSettings.isRatingReminderPending()) {
            //Prompt rating app window
            ConfigPersistentSettings.setRatingReminderPending(false);
            RatingDialogFragment.newReminderInstance(2).show(getSupportFragmentManager(), "RatingDialog");
        }
    }

    private void cancelShareAnimation() {
        //End the animation for the bottom message
        if (shareAnimator != null && shareAnimator.isRunning()) {
            shareAnimator.end();
        }
    }

    /**
     * Pauses playback, fades the bottom share message in over 300 ms, then lets the project run
     * the platform share. onResume resets the alpha to 0, so the message is hidden again on
     * return.
     */
    private void shareVideo() {
        playerFragment.pause();
        cancelShareAnimation();

        //Display the bottom message
        shareAnimator = ObjectAnimator.ofFloat(shareMessage, "alpha", 1f);
        shareAnimator.setDuration(300);
        shareAnimator.start();

        projectV360.share(this);
    }

    /**
     * Runs on the main thread from onEncodingFinished. Absent audio tracks are logged as zero
     * duration and volume with a false presence flag.
     */
    public void onVideoSaved() {
        encodingFinished.set(true);

        //collect data for analytics
        Audio track1 = projectV360.getFirstAudio(), track2 = projectV360.getSecondAudio();
        UtilsAnalytics.logExport(
                projectV360.getType(),
                track1 != null ? track1.getDuration() : 0,
                projectV360.getTotalDuration(),
                track1 != null ? track1.getVolume() : 0,
                track2 != null ? track2.getVolume() : 0,
                projectV360.getClips().size(),
                track1 != null,
                track2 != null,
                track1 != null && track1.isAvailable(this),
                projectV360.getStyle(),
                (projectV360.getOverlayCount() > 0));

        // If a fragment is not ready yet, its own creation callback will show the share layout
        // later instead.
        if (playerReady.get() && controlsReady.get()) {
            showShareLayout();
        }
    }

    private void showShareLayout() {
        // Can be reached from any of the three readiness paths. It forces the donut to 100 and
        // loads the saved video.
        savingProgress.setProgress(100);
        progressLayout.setVisibility(View.GONE);
        shareLayout.setVisibility(View.VISIBLE);
        loadSavedVideo();
    }

    private void loadSavedVideo() {
        // Also used by reloadVideo after the player error dialog is closed.
        Video saveVideo = projectV360.getSavedVideo();
        playerFragment.setVideo(saveVideo);
    }

    /////////// Activity lifecycle ///////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onPause() {
        super.onPause();
        if(playerFragment!=null) {
            playerFragment.pause();
        }
    }

    private void returnToMain(boolean clearProject) {
        // clearProject is true only when the user chose a new project. The edit choice keeps the
        // project for the main screen.
        if(clearProject) {
            projectV360.clear();
        }
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes this screen, so back from the main screen does not return to a
        // finished save.
        finish();
    }

    private void openNoVideoActivity() {
        startActivity(new Intent(this, NoVideoActivity.class));
        finish();
    }

    /////////// Delegates ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onPlayerCreated(VideoPlayer360Fragment sender) {
        // Player half of the readiness gate. The share layout appears only if encoding and
        // controls are both done.
        playerReady.set(true);
        Log.d("SaveActivity", "player created");
        if (encodingFinished.get() && controlsReady.get()) {
            showShareLayout();
        }
    }

    @Override
    public void onControlsCreated(VideoPlayer360ControlsFragment sender) {
        Log.d("SaveActivity", "controls created");
        // Controls half of the same gate as onPlayerCreated.
        controlsReady.set(true);
        if (encodingFinished.get() && playerReady.get()) {
            showShareLayout();
        }
    }

    @Override
    public void onError() {
        // A player failure shows the generic error dialog. Any answer to it reloads the saved
        // video.
        showErrorDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        cancelShareAnimation();
        shareMessage.setAlpha(0);

        // The user is back from the encoder-error email, so the screen goes to the main activity
        // without clearing the project.
        if (restartPending) {
            returnToMain(false);
        }
    }

    @Override
    public void onBackPressed() {

        //Don't show the popup again while it is already displayed
        if (encodingFinished.get() && !returnPopupShown.get()) {
            returnPopupShown.set(true);
            PopupManager.show(
                    this,
                    "returnToMain",
                    true,
                    R.drawable.ic_popup_new,
                    R.string.popup_new_project_title,
                    R.string.popup_new_project_desc_post_save,
                    R.string.label_new,
                    R.string.label_edit
            );
        }
    }

    private void closeAndReturnToMain(DialogFragment dialog, boolean clearProject) {
        // Navigates first, then dismisses the popup and allows the back popup to be shown again.
        returnToMain(clearProject);
        dialog.dismiss();
        returnPopupShown.set(false);
    }

    private void closeErrorDialog(DialogFragment dialog) {
        reloadVideo();
        dialog.dismiss();
    }

    private void openSettingsFromDialog(DialogFragment dialog) {
        // Returns to the main screen first so that settings open on top of it; the save screen is
        // finished.
        returnToMain(false);
        dialog.dismiss();
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * If the remember box is ticked, the type is stored and the next save skips the dialog, since
     * a stored value of 0 or more is reused. Without a dialog view nothing is stored, but encoding
     * still starts.
     */
    private void chooseEncoder(DialogFragment dialog, int encoderType) {

        final View view = dialog.getView();
        if (view!=null) {

            final CheckBox rememberCheckbox = (CheckBox)view.findViewById(R.id.remember_checkbox);
            if (rememberCheckbox.isChecked()) {
                ConfigPersistentSettings.setEncoderType(encoderType);
            }
        }

        startEncoding(encoderType);
        dialog.dismiss();
    }

    /////////// Popup listeners ///////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onPopupPositive(String identifier, DialogFragment dialog) {
        switch (identifier) {
            case "returnToMain":
                closeAndReturnToMain(dialog, true);
                break;

            case "errorDialog":
                closeErrorDialog(dialog);
                break;

            case "noSpaceDialog":
                openSettingsFromDialog(dialog);
                break;

            // Flags a restart, then opens an email with the device description. The manufacturer's
            // first letter is capitalised, so "xyz" with model "A1" gives "Xyz A1".
            case "encoderErrorDialog": {
                restartPending = true;
                String device = Build.MANUFACTURER.substring(0,1).toUpperCase()+Build.MANUFACTURER.substring(1)+" "+Build.MODEL;
                String androidVersion = " - Android "+Build.VERSION.RELEASE;
                String appVersion = " - V360 Version 2.0.11";
                UtilsAndroid.sendEmail(this, getString(R.string.contact_email), getString(R.string.fatal_encoding_error_email_subject), device+androidVersion+appVersion);
                break;
            }
            case "chooseEncoderDialog":{
                chooseEncoder(dialog, 0);
                break;
            }
            case "encoderReselectDialog":{
                // Resets the donut and countdown before retrying. Progress 0 differs from a
                // previous non-zero progress, so the UI shows 0 at once. Encoding then restarts
                // with type 0.
                onEncodingProgress(encodeId, 0, 0, 0);
                startEncoding(0);
                dialog.dismiss();
                break;
            }
            default:
                dialog.dismiss();
                break;
        }
    }

    @Override
    public void onPopupNegative(String identifier, DialogFragment dialog) {
        switch (identifier) {
            case "returnToMain":
                closeAndReturnToMain(dialog, false);
                break;

            case "errorDialog":
                closeErrorDialog(dialog);
                break;

            case "noSpaceDialog":
                openSettingsFromDialog(dialog);
                break;

            case "encoderErrorDialog":{
                closeAndReturnToMain(dialog, false);
                break;
            }
            case "chooseEncoderDialog":
            {
                chooseEncoder(dialog, 1);
                 break;
             }
            case "encoderReselectDialog":{
                // Declining the retry takes the same email-and-restart path as the fatal encoder
                // dialog.
                onPopupPositive("encoderErrorDialog", dialog);
                 break;
             }
            default:
                dialog.dismiss();
                break;
        }
    }

    @Override
    public void onPopupCancel(String identifier, DialogFragment dialog) {
        switch (identifier) {
            case "returnToMain":
                // Cancelling the back popup only closes it and lets back show it again later.
                returnPopupShown.set(false);
                dialog.dismiss();
                break;

            case "errorDialog":
                closeErrorDialog(dialog);
                break;

            case "noSpaceDialog":
                openSettingsFromDialog(dialog);
                break;

            // Cancelling any encoder dialog abandons the save and returns to the main screen,
            // keeping the project.
            case "encoderErrorDialog":
            case "encoderReselectDialog":
            case "chooseEncoderDialog":
                closeAndReturnToMain(dialog, false);
                break;

            default:
                dialog.dismiss();
                break;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home button is treated exactly like the back key.
            case android.R.id.home:
                onBackPressed();
            default:
                break;
        }
        return true;
    }

    private void showErrorDialog() {
        PopupManager.show(
                this,
                "errorDialog",
                false,
                R.drawable.ic_popup_oops,
                R.string.dialog_error_title,
                R.string.dialog_error_message
        );
    }

    private void showEncoderErrorDialog() {
        PopupManager.show(
                this,
                "encoderErrorDialog",
                false,
                R.drawable.ic_popup_oops,
                R.string.fatal_encoding_error_title,
                R.string.fatal_encoding_error_desc,
                R.string.fatal_encoding_error_action
        );
    }

    private void reloadVideo() {
        loadSavedVideo();
    }

    /**
     * Every answer to this popup leads to the settings screen through openSettingsFromDialog.
     */
    public void showNoSpaceDialog() {
        PopupManager.show(
                this,
                "noSpaceDialog",
                false,
                R.drawable.ic_popup_warning,
                R.string.no_space_left_title,
                R.string.no_space_left_text
        );
    }

    private void showEncoderChoiceDialog() {
        // Uses a custom layout holding the remember_checkbox that chooseEncoder reads.
        PopupManager.show(
                this,
                "chooseEncoderDialog",
                R.layout.dialog_encoder_choice
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the share callback manager, which is how onSuccess, onError and
        // onCancel get called.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void shareOnFacebook() {
        // Shares the encoded file from its local path as a file URI, with the hashtag taken from
        // resources.
        Uri videoFileUri = Uri.fromFile(new File(projectV360.getSavedVideo().getPath()));

        ShareVideo video = new ShareVideo.Builder()
                .setLocalUrl(videoFileUri)
                .build();

        ShareVideoContent content = new ShareVideoContent.Builder()
                .setVideo(video)
                .setShareHashtag(new ShareHashtag.Builder().setHashtag(getResources().getString(R.string.share_hashtag)).build())
                .build();

        shareDialog.b(content);
    }

    @Override
    public void onSuccess(Sharer.Result result) {
    }

    @Override
    public void onError(FacebookException e) {
        // The identifier matches no case in the popup handlers, so any answer just dismisses the
        // popup.
        PopupManager.show(
                this,
                "FACEBOOK_ERROR",
                false,
                R.drawable.ic_popup_warning,
                R.string.dialog_error_title,
                R.string.oops_share_generic_error
        );
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onRatingChoice(boolean disable) {
        // Stored flag that initUi reads on the next save to decide whether to show the rating
        // reminder.
        ConfigPersistentSettings.setRatingReminderPending(disable);
    }

    @Override
    public void onDestroy() {
        // Stops any running fade and drops its reference before the activity's views go away.
        cancelShareAnimation();
        shareAnimator = null;
        super.onDestroy();
    }

    @Override
    public void onFatalError(Exception e) {
        // Unrecoverable encoder failures are reported to Crashlytics and close the screen without
        // a popup.
        Crashlytics.logException(e);
        finish();
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onEncodingStarted(long encoderId) {
    }

    @Override
    public void onEncodingProgress(long encoderId, final int progress, long elapsedTimeMillis, long estimatedTimeRemaining) {

        // Example: the last update was at 10000 ms with 60000 left at progress 40. A call at 11200
        // still at 40 gives 58800 and updates the UI, because at least 1000 ms have passed. A call
        // at 10500 still at 40 is skipped.
        long now = System.currentTimeMillis();
        long estTimeMillis = estimatedTimeRemaining;
        //Same progress as before: count down from the last estimate
        if (progress == lastProgress && progress != 0) {
            // The encoder has not advanced, so the countdown is driven locally from the last
            // estimate instead of the encoder's value.
            estTimeMillis = lastRemainingMillis - (now - lastProgressTime);
        }

        // The UI is updated only when the progress changes, or at least once a second, so frequent
        // callbacks do not flood the main thread.
        if ((progress != lastProgress) || ((now - lastProgressTime) >= 1000)) {
            lastRemainingMillis = estTimeMillis;
            lastProgress = progress;
            lastProgressTime = now;
            // A final copy of the estimate, so the runnable sees the value computed for this call.
            final long remaining = estTimeMillis;
            UtilsAndroid.runOnMainThread(this, new Runnable() {
                @Override
                public void run() {
                    savingProgress.setProgress(progress);
                    timeRemainingText.setText(getResources().getString(R.string.time_remaining, UtilsTime.formatTime((int) remaining)));
                }
            });

        }
    }

    @Override
    public void onEncodingFinished(long encoderId, final String filePath, long totalTimeMillis) {

        UtilsAndroid.runOnMainThread(this, new Runnable() {
            @Override
            public void run() {
                savingProgress.setProgress(100);
                timeRemainingText.setText(getResources().getString(R.string.time_remaining, UtilsTime.formatTime(0)));
                // Builds the saved video with a measured duration and stores it on the project
                // before onVideoSaved, so loadSavedVideo finds it.
                Video video = new Video(filePath);
                video.setDuration((int) UtilsMedia.getDuration(SaveActivity.this, filePath, false));
                projectV360.setSavedVideo(video);
                onVideoSaved();
            }
        });
    }

    @Override
    public void onEncodingError(long encoderId, final int encoderType, Throwable error) {

        String errStr = error.toString();
        // A full disk is detected by the error text alone. Such errors are not reported to
        // Crashlytics and lead to the settings popup.
        final boolean noSpace = errStr.toLowerCase().contains("no space left on device");

        final StringBuilder errorStr;
        if (encoderProject==null) {
            errorStr = new StringBuilder("Project is null!");
        }
        else {
            errorStr = new StringBuilder("Project: ");
        }

        // Other errors are logged with the encoder type, the total duration and the project
        // description, so crash reports show what was being encoded.
        if (!noSpace) {
            Log.e("SaveActivity", "Encoder error", error);
            if (encoderProject!=null) {
                errorStr.append(encoderProject.toString());
                errorStr.append("[encoderType: ").append(encoderType).append("; total duration: ").append(encoderProject.getTotalDuration()).append("]");
                errorStr.append(encoderProject.toString());
            }
            Crashlytics.log(errorStr.toString());
            Crashlytics.logException(error);
        }

        UtilsAndroid.runOnMainThread(this, new Runnable() {
            @Override
            public void run() {

                if (noSpace) {
                    showNoSpaceDialog();
                }
                else if(encoderType == 1) {
                    PopupManager.show(
                            SaveActivity.this,
                            "encoderReselectDialog",
                            true,
                            R.drawable.ic_popup_oops,
                            R.string.fatal_encoding_error_title,
                            R.string.fatal_encoding_error_ffmpeg_offer_restart,
                            R.string.fatal_encoding_error_retry,
                            R.string.fatal_encoding_error_action
                    );
                }
                else {
                    showEncoderErrorDialog();
                }
            }
        });
    }
}
