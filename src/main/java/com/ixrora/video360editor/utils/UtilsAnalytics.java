/*
 * Sends app analytics through the Facebook AppEventsLogger in two forms: named events with a
 * parameter Bundle, passed through logEvent, and user properties, passed through
 * sendUserProperties with a shared callback. initialize must run before any event, because it sets
 * the static logger that every event method reads. Some calls send only once. The own-video count
 * is limited once per process by an in-memory flag, and the swipe refocus event is limited across
 * runs by a flag kept in ConfigPersistentSettings. Saves and shares send an event and then a
 * running total as a user property.
 */
package com.ixrora.video360editor.utils;

import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.ixrora.video360editor.config.ConfigPersistentSettings;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Utils to log Facebook analytics
 */
public class UtilsAnalytics {

    /**
     * Set only by initialize and never cleared; each event method below reads it, so calls made
     * before initialize have no logger to use.
     */
    private static AppEventsLogger logger;
    /**
     * Process-wide and not persisted: it starts false on every launch and becomes true only after
     * logOwnVideoCount sends a count, which also turns canShowOwnVideosPrompt false.
     */
    private static AtomicBoolean ownVideosSeen = new AtomicBoolean(false);
    private static GraphRequest.Callback userPropertiesCallback = new GraphRequest.Callback() {
        @Override
        public void onCompleted(GraphResponse response) {
            // Any non-null response.a() is written to the log as a warning; nothing is retried and
            // no caller is told.
            if (response.a() != null) {
                Log.w("UtilsAnalytics", "FB user properties update failed with error " + response.a());
            }
        }
    };


    public static void initialize(Application application) {
        // Initialize the SDK value if none is set yet
        String facebookNamespace = AppEventsLogger.e();
        // A null result and an empty result from AppEventsLogger.e() are treated alike. The setter
        // below runs in both cases and is skipped once a non-empty value exists.
        if (facebookNamespace == null || facebookNamespace.isEmpty()) {
            AppEventsLogger.b(AppEventsLogger.b(application));
        }

        // Get the logger
        if (logger == null) {
            // Guarded so that a repeat initialize keeps the first logger rather than replacing it.
            logger = AppEventsLogger.a(application);
        }
    }

    private static void sendUserProperties(Bundle properties) {
        AppEventsLogger.a(properties, userPropertiesCallback);
    }

    /**
     * Log when user has seen the sample
     */
    public static void markSamplesSeen() {
        // Set has_seen_samples value to true
        Bundle properties = new Bundle();
        // Stored as the string "true", the same way the other flag values in this class are sent.
        properties.putString("has_seen_samples", "true");
        sendUserProperties(properties);
    }

    /**
     * Log response to Enjoy Question
     * @param answer The user's answer
     */
    public static void logEnjoyAnswer(String answer) {
        Bundle properties = new Bundle();
        properties.putString("answer_to_enjoy_question", answer);
        sendUserProperties(properties);
    }

    /**
     * Log the number of own videos of the user. Note that this will only log the value once.
     * @param value The number of own video the user has
     */
    public static void logOwnVideoCount(int value) {
        // Skips counts below one, so a user with no videos is never marked and can still be
        // prompted. For example, value 0 returns here with the flag still false, while value 3
        // sends the properties and sets the flag.
        if (ownVideosSeen.get() || value < 1) {
            return;
        }
        Bundle properties = new Bundle();
        // This property carries the send time in epoch milliseconds, not a flag value.
        properties.putLong("has_own_360_videos", System.currentTimeMillis());
        properties.putInt("num_own_videos_last_seen", value);
        sendUserProperties(properties);
        // Set only after sending, so any later call in the same process returns at the check
        // above.
        ownVideosSeen.set(true);
    }

    /**
     * @return If the own video count has not been logged yet
     */
    public static boolean canShowOwnVideosPrompt() {
        return !ownVideosSeen.get();
    }

    private static void logVideosSaved() {
        Bundle properties = new Bundle();
        // Reads the stored total without changing it; whatever ConfigPersistentSettings holds at
        // this moment is what gets sent.
        properties.putInt("num_videos_saved", ConfigPersistentSettings.getVideosSavedCount());
        sendUserProperties(properties);
    }

    private static void logVideosShared() {
        Bundle properties = new Bundle();
        properties.putInt("num_videos_shared", ConfigPersistentSettings.getVideosSharedCount());
        sendUserProperties(properties);
    }

    public static void logVideoSaved(
            long durationMillis,
            long musicDurationMillis,
            float volume,
            float musicVolume,
            float voiceover,
            int numClips,
            boolean hasMusic,
            boolean hasVoiceOver,
            boolean hasStockMusic,
            boolean hasTitleClip,
            boolean hasCustomFocusPoint) {
        Bundle params = new Bundle();
        params.putLong("video_duration", durationMillis);
        params.putFloat("video_volume", volume);
        params.putFloat("music_volume", musicVolume);
        params.putFloat("voice_volume", voiceover);
        params.putInt("num_clips", numClips);
        // Booleans go out as strings: true + "" gives "true" and false gives "false".
        params.putString("has_title_clip", hasTitleClip + "");
        params.putString("has_custom_focus", hasCustomFocusPoint + "");
        params.putString("has_music", hasMusic + "");
        params.putString("has_voice_over", hasVoiceOver + "");
        params.putString("has_stock_music", hasStockMusic + "");
        params.putLong("music_duration", musicDurationMillis);

        // The event is sent first, then the num_videos_saved user property, as two separate sends.
        logEvent("saved_video", params);
        logVideosSaved();
    }

    public static void logBeganSaveProcess(
            long durationMillis,
            long musicDurationMillis,
            boolean hasMusic,
            boolean hasStockMusic) {
        Bundle params = new Bundle();
        params.putLong("video_duration", durationMillis);
        params.putString("has_music", hasMusic + "");
        params.putString("has_stock_music", hasStockMusic + "");
        params.putLong("music_duration", musicDurationMillis);

        logEvent("began_save_process", params);
    }

    public static void logVideoShared(String service) {
        Bundle params = new Bundle();
        params.putString("service", service);

        logEvent("shared_video", params);
        logVideosShared();
    }

    public static void logButtonTapped(String buttonName) {
        Bundle params = new Bundle();
        params.putString("action_type", buttonName);

        logEvent("tapped_button", params);
    }

    public static void logRefocusBySwipe() {
        // Persistent guard: once the stored flag is set, this returns early. The event is
        // therefore sent at most once for as long as the flag stays true.
        if (ConfigPersistentSettings.isRefocusBySwipeLogged()) {
            return;
        }
        // A null Bundle makes logEvent use the logger call that takes only the event name.
        logEvent("refocus_by_swipe", null);
        ConfigPersistentSettings.setRefocusBySwipeLogged(true);
    }

    public static void logChangedSaveLocation() {
        // Calls the logger directly instead of going through logEvent, so no exception is caught
        // here; initialize has to have run first.
        logger.a("changed_save_location");
    }

    public static void logToggled360Filter() {
        logger.a("toggled_360_filter");
    }

    public static void logSortByDrag() {
        logger.a("sort_by_drag");
    }

    public static void logTitleClipCreated(
            String font,
            String backgroundColor,
            String fontColor,
            int duration,
            int characterCount,
            boolean hasBackgroundMedia,
            boolean hasBorder) {
        Bundle params = new Bundle();
        params.putString("font", font);
        params.putString("background_color", backgroundColor);
        params.putString("font_color", fontColor);
        params.putInt("duration", duration);
        params.putInt("num_characters", characterCount);
        params.putString("has_media_background", hasBackgroundMedia + "");
        params.putString("has_border", hasBorder + "");

        logEvent("created_title_clip", params);
    }

    private static void logEvent(String eventName, Bundle parameters) {
        // Every exception is swallowed, so a failing or still-null logger never reaches the caller
        // and the event is simply lost.
        try {
            if (parameters == null) {
                logger.a(eventName);
            } else {
                logger.a(eventName, parameters);
            }
        } catch (Exception e) {
            // don't crash for analytics logging
        }
    }

    public static void logPurchaseInitiated(String sku) {
        Bundle params = new Bundle();
        params.putString("sku", sku);
        logEvent("purchase_initiated", params);
    }

    public static void logPurchaseReceived(String sku, String orderId) {
        Bundle params = new Bundle();
        params.putString("sku", sku);
        params.putString("order_id", orderId);
        logEvent("purchase_received_new", params);
    }

    public static void logPurchaseCanceled(String sku) {
        Bundle params = new Bundle();
        params.putString("sku", sku);
        logEvent("purchase_canceled", params);
    }

    public static void logPurchaseError(String sku, int errorCode) {
        Bundle params = new Bundle();
        params.putString("sku", sku);
        params.putInt("error_code", errorCode);
        logEvent("purchase_error", params);
    }

    public static void logPurchaseFailedValidation(String sku, String purchaseId) {
        Bundle params = new Bundle();
        params.putString("sku", sku);
        params.putString("purchase_id", purchaseId);
        logEvent("purchase_failed_validation", params);
    }
}
