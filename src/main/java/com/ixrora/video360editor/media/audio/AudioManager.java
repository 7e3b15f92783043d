/*
 * Keeps the list of tracks on offer: downloaded local tracks plus remote stock entries that have
 * no downloaded copy. retrieveLocalAudios reads the saved JSON list of local tracks, and
 * refreshParseAudios receives stock entries. Both rebuild `audios` through refreshAudioList, which
 * also tells listeners about stock entries seen for the first time. downloadAudio fetches a track
 * and its thumbnail on a background thread, then adds it to the local list and rewrites the JSON
 * file. A local track's ID is matched against stock ids so that a downloaded entry is not listed
 * twice.
 */
package com.ixrora.video360editor.media.audio;

import android.content.Context;
import android.util.Log;

import com.ixrora.video360editor.common.ProgressHandlerError;
import com.ixrora.video360editor.common.ProgressHandlerErrorFinish;
import com.ixrora.video360editor.config.ConfigFile;
import com.ixrora.video360editor.utils.UtilsAndroid;
import com.ixrora.video360editor.utils.UtilsAudio;
import com.ixrora.video360editor.utils.UtilsFile;
import com.ixrora.video360editor.utils.UtilsString;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioManager {

    private static final String TAG = "AudioManager";

    /**
     * downloadAudio appends to this list from a background thread while refreshAudioList and
     * saveLocalAudiosToJson iterate it; a copy-on-write list gives each iteration a snapshot. The
     * other lists are plain ArrayLists.
     */
    private List<Audio> localAudios = new CopyOnWriteArrayList<>();
    /**
     * Every stock entry merged so far; newParseAudios holds the entries from the latest batch
     * until refreshAudioList merges them.
     */
    private List<ParseStockAudio> parseAudios = new ArrayList<>();
    private List<ParseStockAudio> newParseAudios = new ArrayList<>();
    /**
     * Cleared and refilled in place on each refresh, so the list returned by getAudios changes
     * under its holder.
     */
    private List<Audio> audios = new ArrayList<>();
    private List<Audio> newAvailableAudios = new ArrayList<>();
    private List<Listener> listeners = new ArrayList<>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public List<Audio> getAudios() {
        return audios;
    }

    /**
     * Progress is split into halves: file progress 0.4 reports 0.2, and thumbnail progress 0.4
     * reports 0.7. The error flag is read right after downloadAudioFile returns, so only errors
     * reported before then skip the remaining steps and onFinish.
     */
    public void downloadAudio(final Audio audio, final Context context, final ProgressHandlerErrorFinish handler) {
        Log.d(TAG, "start dwn");
        final AtomicBoolean error = new AtomicBoolean(false);
        UtilsAndroid.executeOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                File audioCacheDir = ConfigFile.getAudioCacheDir(context);
                UtilsAudio.downloadAudioFile(audio, audioCacheDir, new ProgressHandlerError() {
                    @Override
                    public void onProgress(double progress) {
                        handler.onProgress(progress / 2d);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        error.set(true);
                        handler.onError(errorMessage);
                    }
                });
                if (!error.get())  {
                    // A thumbnail error is passed on to the handler but does not stop the track
                    // from being added and saved.
                    UtilsAudio.downloadThumbnailForAudio(audio, audioCacheDir, new ProgressHandlerError() {
                        @Override
                        public void onProgress(double progress) {
                            handler.onProgress(0.5d + progress / 2d);
                        }

                        @Override
                        public void onError(String errorMessage) {
                            handler.onError(errorMessage);
                        }
                    });
                    UtilsAudio.loadAudioInfos(audio);
                    // `audios` is not rebuilt here; the track takes the place of its remote entry
                    // only on the next refresh.
                    localAudios.add(audio);
                    saveLocalAudiosToJson(context);
                    handler.onFinish();
                }
            }
        });
    }

    /**
     * Builds a remote-only track with an empty file path. Artists are joined by
     * UtilsString.createTokenableString with a space. The entry needs at least one thumbnail: an
     * empty array throws ArrayIndexOutOfBoundsException on thumbnails[0].
     */
    private Audio parseAudioToAudio(ParseStockAudio parseAudio) {
        Audio audio = new Audio("");
        audio.setID(parseAudio.getId());
        audio.setRemoteFilePath(parseAudio.getPreviewUrl());
        String artist = UtilsString.createTokenableString(parseAudio.getArtists(), " ");
        audio.setArtist(artist);
        audio.setTitle(parseAudio.getTitle());
        audio.setID3Metadata(parseAudio.getStockAnalysis());
        audio.setRemoteThumbnailFilePath(parseAudio.getThumbnails()[0].getUrl());
        return audio;
    }

    /**
     * Rewrites the whole file from localAudios: the old file is deleted first, then the JSON array
     * is written.
     */
    private void saveLocalAudiosToJson(Context context) {
        JSONArray jsonArray = new JSONArray();
        for(Audio audio : localAudios) {
            jsonArray.put(audio.toJSONObject());
        }

        String filePath = ConfigFile.getLocalAudiosFilePath(context);
        UtilsFile.deleteFileIfExists(filePath);
        String jsonString = jsonArray.toString();
        UtilsFile.writeToFile(jsonString, filePath);
    }

    /**
     * localAudios is not cleared first, so each call appends what it reads. Read and parse errors
     * go to UtilsAndroid.throwException. Entries whose file is gone from storage are skipped and
     * logged, and drop out of the saved file at the next save. The list is refreshed only when the
     * JSON file exists.
     */
    public void retrieveLocalAudios(Context context) {
        Log.d(TAG, "Retrieving local audios");
        String jsonFilePath = ConfigFile.getLocalAudiosFilePath(context);
        if(!UtilsFile.fileExists(jsonFilePath)) {
            Log.d(TAG, "No local audios found");
        }
        else {
            String jsonString = "";
            try {
                jsonString = UtilsFile.getStringFromFile(jsonFilePath);
            } catch (Exception e) {
                UtilsAndroid.throwException("Could not retrieve local audios");
            }
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(jsonString);
            } catch (JSONException e) {
                UtilsAndroid.throwException("Could not retrieve local audio list");
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonAudio = null;
                try {
                    jsonAudio = (JSONObject) jsonArray.get(i);
                } catch (JSONException e) {
                    UtilsAndroid.throwException("Could not retrieve local audio");
                }
                Audio audio = new Audio(jsonAudio);
                if (UtilsFile.fileExists(audio.getFilePath()))
                    localAudios.add(audio);
                else
                    Log.e(TAG, "Error : local json audio doesnt exist in storage");
            }
            refreshAudioList();
        }
    }

    /**
     * Incoming entries are filtered only against entries already merged, so a duplicate id within
     * one batch is kept twice.
     */
    public void refreshParseAudios(List<ParseStockAudio> parseAudios) {
        newParseAudios.clear();
        for (ParseStockAudio parseAudio : parseAudios) {
            if(!hasParseAudio(parseAudio)) {
                newParseAudios.add(parseAudio);
            }
        }
        refreshAudioList();
    }

    /**
     * Order is local tracks, then known stock entries without a download, then new ones. E.g.
     * known {a,b}, local copy of b, new {c}: audios = locals, a, c; listeners get [c]; known
     * becomes {a,b,c}. Listeners receive the newAvailableAudios list itself, which is cleared on
     * the next refresh.
     */
    private void refreshAudioList() {
        audios.clear();
        audios.addAll(localAudios);

        for (ParseStockAudio parseAudio : parseAudios) {
            if(!parseAudioDownloaded(parseAudio)) {
                audios.add(parseAudioToAudio(parseAudio));
            }
        }

        newAvailableAudios.clear();
        for (ParseStockAudio parseAudio : newParseAudios) {
            if(!parseAudioDownloaded(parseAudio)) {
                Audio audio = parseAudioToAudio(parseAudio);
                audios.add(audio);
                newAvailableAudios.add(audio);
            }
        }

        if(!newAvailableAudios.isEmpty()) {
            for(Listener listener : listeners) {
                // Null listeners are skipped.
                if(listener != null)
                    listener.onNewRemoteAudios(newAvailableAudios);
            }
        }

        // Merging only after building the list keeps this batch out of the "known" loop above, so
        // each entry is added to `audios` once.
        parseAudios.addAll(newParseAudios);
        newParseAudios.clear();

    }

    /**
     * Linear search by id; each merged entry's id must be non-null because equals is called on it.
     */
    private boolean hasParseAudio(ParseStockAudio newParseStockAudio) {
        for (ParseStockAudio parseAudio : parseAudios) {
            if(parseAudio.getId().equals(newParseStockAudio.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Also a linear search; a downloaded track whose ID is null never matches.
     */
    private boolean parseAudioDownloaded(ParseStockAudio parseAudio) {
        for(Audio audio : localAudios) {
            if(parseAudio.getId().equals(audio.getID())) {
                return true;
            }
        }
        return false;
    }

    public interface Listener {
        void onNewRemoteAudios(List<Audio> newAudios);
    }
}
