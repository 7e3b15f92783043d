/*
 * Lets the user choose internal or external storage from a spinner, shows a version label and sets
 * up contact links that open web pages or start an email. The spinner's starting position is read
 * from StorageSettings. Each selection is written back to StorageSettings by matching the chosen
 * label's text. Below Lollipop the storage row is hidden. Back and up both open MainActivity and
 * finish this screen.
 */
package com.ixrora.video360editor.ui.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixrora.video360editor.R;
import com.ixrora.video360editor.data.StorageSettings;
import com.ixrora.video360editor.ui.activities.main.MainActivity;
import com.ixrora.video360editor.util.AppUtils;

/**
 * An activity that allows the user to configure application settings
 */
public class SettingsActivity
    extends AppCompatActivity
    implements AdapterView.OnItemSelectedListener {

  /**
   * The localized labels the spinner entries are compared against, both to set the starting
   * position and to decode a selection.
   */
  private String internalLabel;
  private String externalLabel;

  Spinner storageSpinner;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);

    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setTitle(getResources().getString(R.string.settings));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);

    internalLabel = getResources().getString(R.string.storage_internal);
    externalLabel = getResources().getString(R.string.storage_external);

    storageSpinner = (Spinner) findViewById(R.id.storage_spinner);
    final ArrayAdapter<CharSequence> storageAdapter = ArrayAdapter.createFromResource(
        this, R.array.storage_options, R.layout.dark_spinner_item);

    storageAdapter.setDropDownViewResource(R.layout.dark_spinner_dropdown_item);
    storageSpinner.setAdapter(storageAdapter);
    storageSpinner.setOnItemSelectedListener(this);

    final String[] storage_options =
        getResources().getStringArray(R.array.storage_options);

    // No fixed order is assumed for the options array: if its first entry is the external label,
    // external is index 0 and internal is 1; otherwise it is the reverse. This relies on the array
    // holding exactly these two labels.
    int externalIndex = storage_options[0].equals(externalLabel) ? 0 : 1;
    int internalIndex =  externalIndex == 0 ? 1 : 0;
    // The listener is already attached, so this selection can reach onItemSelected, which writes
    // the same value back.
    storageSpinner.setSelection(StorageSettings.getUseExternalStorage() ? externalIndex : internalIndex);

    final TextView version = (TextView) findViewById(R.id.settings_version_name);
    final String package_name_version = "1.0.6";
    version.setText(package_name_version);

    findViewById(R.id.contact_facebook).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AppUtils.openFacebookPage(SettingsActivity.this);
      }
    });

    findViewById(R.id.contact_twitter).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openWebLink(R.string.twitter_url);
      }
    });

    findViewById(R.id.contact_web).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openWebLink(R.string.web_url);
      }
    });

    findViewById(R.id.contact_youtube).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openWebLink(R.string.youtube_url);
      }
    });

    findViewById(R.id.contact_email).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        sendEmail();
      }
    });

    // On devices below API 21 the storage choice is not offered at all.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      findViewById(R.id.storage_line_item).setVisibility(View.GONE);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // Home does the same as back and opens MainActivity.
      onBackPressed();
    }
    return true;
  }

  private void sendEmail() {
    final String contactEmailAddress = getResources().getString(R.string.contact_email);
    // Only the address from resources is passed; the other two arguments are null.
    AppUtils.sendEmail(this, contactEmailAddress, null, null);
  }

  private void openWebLink(int urlRes) {
    AppUtils.openUrlFromResource(this, urlRes);
  }

  @Override
  public void onItemSelected(AdapterView<?> adapterView, View view,
                             int position, long id) {
    // The selection is matched by label text rather than by position, so the mapping holds
    // whatever order the array uses; a label that matches neither leaves the setting unchanged.
    String option = adapterView.getItemAtPosition(position).toString();
    if (option.equals(internalLabel)) {
      StorageSettings.setUseExternalStorage(false);
    } else if (option.equals(externalLabel)) {
      StorageSettings.setUseExternalStorage(true);
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> adapterView) {
    // NOOP
  }

  @Override
  public void onBackPressed() {
    // Back always opens MainActivity, whatever screen this activity was opened from.
    startActivity(new Intent(this, MainActivity.class));
    finish();
  }
}
