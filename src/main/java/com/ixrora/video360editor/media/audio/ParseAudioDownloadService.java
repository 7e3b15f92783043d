/*
 * Fetches the current set of remote audio tracks from a Parse backend on the IntentService worker
 * thread and hands them to the app's AudioManager2. requestAudioSync is the entry point: it starts
 * the service at most once per retryDelay and, while offline or while a fetch is running,
 * schedules itself to run again after that delay on the main thread.
 */
package com.ixrora.video360editor.media.audio;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixrora.video360editor.ApplicationV360;
import com.ixrora.video360editor.R;
import com.ixrora.video360editor.util.AppUtils;
import com.ixrora.video360editor.util.FileUtils;
import com.parse.ParseException;
import com.parse.Parse;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ParseAudioDownloadService extends IntentService {

    /**
     * Static, so this state lives for the process and is shared by every service instance and
     * every caller of requestAudioSync.
     */
    private static boolean parseInitialized = false;
    private static long lastFetchTime = -1L;
    private static AtomicBoolean fetching = new AtomicBoolean(false);
    /**
     * 60 seconds, used both as the retry delay and as the minimum spacing between started fetches.
     */
    private static long retryDelay = 60 * 1000L;
    private static Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            requestAudioSync();
        }
    };

    public ParseAudioDownloadService() {
        super("ParseAudioDownloadServ");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {

        Application app = ApplicationV360.application;
        if (!parseInitialized) {
            // Initialize Parse
            Parse.initialize(new Parse.Configuration.Builder(app)
                    .applicationId(FileUtils.getStringSafe(R.string.parse_app_id))
                    .clientKey(FileUtils.getStringSafe(R.string.parse_client_key))
                    .server(FileUtils.getStringSafe(R.string.parse_server))
                    .enableLocalDataStore()
                    .build());
            parseInitialized = true;
        }

        List<RemoteTrack> tracks = new ArrayList<>();
        try {
            fetching.set(true);
            // The track class name is not fixed: it is read from the "name" field of the first
            // ChosenAudioClass object, and that class is then queried.
            ParseQuery query = ParseQuery.getQuery(ParseQuery.getQuery("ChosenAudioClass").getFirst().getString("name"));
            query.orderByAscending("sort_value,updatedAt");
            for (ParseObject po : (List<ParseObject>) query.find()) {
                    RemoteTrack track = RemoteTrack.fromParseObject(po);
                    Log.d("ParseAudioDownloadServ", "title : "+track.getTitle());
                    tracks.add(track);
            }
            // Tracks reach the manager only if both queries succeed; a ParseException is just
            // logged and nothing is updated.
            AudioManager2 audioController = ApplicationV360.getAudioController();
            if (audioController != null) {
                audioController.updateRemoteTracks(tracks);
            }
        } catch (ParseException e) {
            Log.e("ParseAudioDownloadServ", e.getMessage());
        } finally {
            fetching.set(false);
        }
    }

    public static void requestAudioSync() {

        Context ctx = ApplicationV360.application;
        if (!AppUtils.isNetworkConnected(ctx) || fetching.get()) {
            Log.w("ParseAudioDownloadServ", "-----NO INTERNET CONNECTION DETECTED, ADDING RETRY----");
            // Removing first keeps at most one retry queued, however often this is called.
            handler.removeCallbacks(retryRunnable);
            handler.postDelayed(retryRunnable, retryDelay);
            return;
        }

        boolean first = lastFetchTime == -1L;
        // Example: a fetch started at time t makes a call at t+30 s do nothing, with no retry
        // queued, while a call at t+60 s starts a new one.
        boolean enoughTimeWentBy = System.currentTimeMillis() - lastFetchTime >= retryDelay;
        if (first || enoughTimeWentBy) {
            ctx.startService(new Intent(ctx, ParseAudioDownloadService.class));
            // The time is taken when the service is started, not when its fetch ends.
            lastFetchTime = System.currentTimeMillis();
            handler.removeCallbacks(retryRunnable);
        }
    }
}
