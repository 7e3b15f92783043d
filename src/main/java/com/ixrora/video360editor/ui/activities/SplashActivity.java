/*
 * Requests read access to external storage, initializes the application in a background task, then
 * opens MainActivity if a saved project exists or NoVideoActivity if not. The splash stays on
 * screen for at least MIN_SPLASH_TIME milliseconds. The time initialization took is measured, and
 * the remainder is waited out on a main-thread handler. If permission is denied, initialization is
 * never started and the splash stays.
 */
package com.ixrora.video360editor.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.ixrora.video360editor.ApplicationV360;
import com.ixrora.video360editor.R;
import com.ixrora.video360editor.VideoProject;
import com.ixrora.video360editor.ui.activities.main.MainActivity;

/**
 * A simple splash activity that is responsible for initializing the application.
 * Also checks whether the user has saved project to open next
 */
public class SplashActivity
    extends Activity {

  private static final int PERMISSION_READ_EXTERNAL_STORAGE = 0;

  /**
   * Bound to the main looper, so the delayed start runs on the UI thread.
   */
  private Handler handler = new Handler(Looper.getMainLooper());

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
          PERMISSION_READ_EXTERNAL_STORAGE);
    } else {
      initApp();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_READ_EXTERNAL_STORAGE:
        // Only the first result is checked, which matches the single permission requested.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          initApp();
        }
    }
  }

  private void initApp() {

    final long start = System.currentTimeMillis();

    new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... voids) {
        ApplicationV360.initializeSynchronous();
        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Skipped when the activity is already finishing, for example after back was pressed
        // during initialization.
        if (!isFinishing()) {
          long stop = System.currentTimeMillis();
          int diffMillis = (int) (stop - start);
          scheduleStart (diffMillis);
        }
      }

    }.execute();

  }

  private static final int MIN_SPLASH_TIME = 2000;

  private void scheduleStart (final int diffMillis) {
    // Example: if initialization took 500 ms, the next screen opens after a further 1500 ms; if it
    // took 2300 ms, it opens at once.
    if (diffMillis >= MIN_SPLASH_TIME) {
      openNextScreen();
    } else {
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          // Checked again because the activity may have started finishing during the delay.
          if (!isFinishing()) {
            openNextScreen();
          }
        }
      }, MIN_SPLASH_TIME - diffMillis);
    }
  }

  @Override
  public void onBackPressed() {
    finishAffinity();
  }

  private void openNextScreen() {

    boolean hasSavedProject = VideoProject.hasSavedProject(this);

    Intent intent;
    Bundle bundle = new Bundle();

    if (hasSavedProject) {
      intent = new Intent(this, MainActivity.class);
    } else {
      intent = new Intent(this, NoVideoActivity.class);
    }

    // The same extra is set for both targets.
    bundle.putBoolean("from_splash", true);
    intent.putExtras(bundle);
    startActivity(intent);
    // Finished so that back from the next screen does not return to the splash.
    finish();
  }
}
