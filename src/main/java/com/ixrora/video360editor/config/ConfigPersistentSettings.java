/*
 * Stores whether external storage should be used in a private SharedPreferences file, with an
 * in-memory copy so reads after the first skip the preference lookup. The preferences object is
 * created lazily from the application instance.
 */
package com.ixrora.video360editor.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixrora.video360editor.ApplicationV360;

import java.util.concurrent.atomic.AtomicBoolean;

public class ConfigPersistentSettings {

    private static SharedPreferences preferences;
    private static final String PREF_NAME = "SETTINGS";
    private static final String PREF_USE_EXTERNAL_STORAGE = "use_external_storage";
    /**
     * Null until the first read or write; after that it holds the cached flag.
     */
    private static AtomicBoolean use_external = null;

    private static SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = ApplicationV360.INSTANCE.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }
        return preferences;
    }


    public static boolean shouldUseExternalStorage() {

        // load from preferences or use cached value
        getPreferences();
        // The first call loads the stored value, which is false when it was never set.
        if (use_external == null) {
            use_external = new AtomicBoolean(preferences.getBoolean(PREF_USE_EXTERNAL_STORAGE, false));
        }
        return use_external.get();
    }


    public static void setPrefUseExternalStorage(boolean useExternalStorage) {
        getPreferences();
        if (use_external == null) {
            use_external = new AtomicBoolean(useExternalStorage);
        } else {
            use_external.set(useExternalStorage);
        }
        // apply() writes in the background while the cache changes at once, so later reads see the
        // new value immediately.
        preferences.edit().putBoolean(PREF_USE_EXTERNAL_STORAGE, useExternalStorage).apply();
    }
}
