package com.ixrora.video360editor.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixrora.video360editor.ApplicationV360;

import java.util.concurrent.atomic.AtomicBoolean;

// class to access settings regarding storage
public class StorageSettings {

    /**
     * Loaded lazily from ApplicationV360.application, which must already be set at first use.
     */
    private static SharedPreferences prefs;
    // use external storage
    private static AtomicBoolean useExternalStorage = null;

    private static SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = ApplicationV360.application.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        }

        return prefs;
    }

    // check if external storage can be used
    public static boolean getUseExternalStorage() {
        getPrefs();

        // The value is cached after the first read. Preference edits made elsewhere are not seen
        // afterwards.
        if (useExternalStorage == null) {
            useExternalStorage = new AtomicBoolean(prefs.getBoolean("use_external_storage", false));
        }

        return useExternalStorage.get();
    }

    // save external storage as used
    public static void setUseExternalStorage(boolean isUsed) {
        getUseExternalStorage();
        // getUseExternalStorage runs first, so the cache is not null here.
        useExternalStorage.set(isUsed);
        // apply() writes asynchronously. The cache above is set first, so readers see the new
        // value at once.
        prefs.edit().putBoolean("use_external_storage", isUsed).apply();
    }
}
