/*
 * Keeps one combined list of audio tracks: items already downloaded to the device, followed by
 * remote tracks that have no local copy. Downloaded items persist as a JSON array in the app files
 * and are reloaded by loadLocalAudios; remote tracks arrive through updateRemoteTracks, are staged
 * in pendingTracks and merged by rebuildAudios, which notifies listeners with the tracks that
 * batch added. downloadAudio works on a background thread and adds the finished item to the local
 * list under the same monitor the synchronized methods use.
 */
package com.ixrora.video360editor.media.audio;

import android.content.Context;
import android.util.Log;

import com.ixrora.video360editor.common.ExportListener;
import com.ixrora.video360editor.common.ResultListener;
import com.ixrora.video360editor.data.MediaFiles;
import com.ixrora.video360editor.util.AppUtils;
import com.ixrora.video360editor.util.FileUtils;
import com.ixrora.video360editor.util.MediaMetadataUtils;
import com.ixrora.video360editor.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioManager2 {

    /**
     * Items with a file on the device; the whole list is rewritten to the JSON file after each
     * download.
     */
    private List<AudioItem> localAudios = new ArrayList<>();
    private List<RemoteTrack> remoteTracks = new ArrayList<>();
    /**
     * Tracks from the latest batch not seen before; emptied at the end of every rebuild, after
     * being moved into remoteTracks.
     */
    private List<RemoteTrack> pendingTracks = new ArrayList<>();
    /**
     * Cleared and refilled in place by rebuildAudios, so the reference from getAudios keeps
     * showing the current contents.
     */
    private List<AudioItem> audios = new ArrayList<>();
    /**
     * Reused for every notification, so a listener that keeps this list sees it cleared on the
     * next rebuild.
     */
    private List<AudioItem> newAudios = new ArrayList<>();

    public interface AudioListener {
        void onAudiosChanged(List<AudioItem> audios);
    }

    private List<AudioListener> listeners = new ArrayList<>();

    public void addListener(AudioListener l) {
        listeners.add(l);
    }

    public void removeListener(AudioListener l) {
        listeners.remove(l);
    }

    public List<AudioItem> getAudios() {
        return audios;
    }

    public void downloadAudio(final AudioItem audio, final Context context, final ExportListener listener) {
        Log.d("AudioManager", "start dwn");
        final AtomicBoolean failed = new AtomicBoolean(false);

        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                File appDirectory = MediaFiles.getAppFilesDir(context);
                MediaMetadataUtils.downloadAudioFile(audio, appDirectory, new ResultListener() {
                    @Override
                    public void onValue(double current) {
                        // The file download fills the first half of the progress and the thumbnail
                        // the second: 0.6 here reports 0.3, while 0.6 from the thumbnail reports
                        // 0.8.
                        listener.onProgress(current / 2);
                    }
                    @Override
                    public void onError(String message) {
                        failed.set(true);
                        listener.onError(message);
                    }
                });
                // Thumbnail, metadata and the save are skipped when the file download has reported
                // an error by this point. A thumbnail error only reaches the listener, so the item
                // is still saved and onFinish is still called.
                if (!failed.get()) {
                    MediaMetadataUtils.downloadThumbnail(audio, appDirectory, new ResultListener() {
                        @Override
                        public void onValue(double current) {
                            listener.onProgress(0.5 + current / 2);
                        }

                        @Override
                        public void onError(String message) {
                            listener.onError(message);
                        }
                    });
                    MediaMetadataUtils.readAudioMetadata(audio);
                    synchronized (AudioManager2.this) {
                        localAudios.add(audio);
                        saveLocalAudios(context);
                    }
                    listener.onFinish();
                }
            }
        });
    }

    /**
     * Builds an item with an empty file path from a track's fields; the track must have at least
     * one image, because element 0 is read.
     */
    private AudioItem convertTrack(RemoteTrack track) {

        AudioItem audioItem = new AudioItem("");
        audioItem.setId(track.getId());
        audioItem.setDownloadUrl(track.getPreviewUrl());
        audioItem.setArtist(StringUtils.join(track.getArtists(), " "));
        audioItem.setTitle(track.getTitle());
        audioItem.setAnalysis(track.getStockAnalysis());
        audioItem.setThumbnailUrl(track.getImages()[0].getUrl());
        return audioItem;
    }

    private void saveLocalAudios(Context context) {

        JSONArray ja = new JSONArray();
        for (AudioItem audio : localAudios) {
            ja.put(audio.toJson());
        }

        String path = MediaFiles.getLocalAudiosJsonPath(context);
        // The file is replaced whole with the current list.
        FileUtils.deleteFile(path);
        FileUtils.writeTextFile(ja.toString(), path);
    }

    public void loadLocalAudios(Context context) {

        Log.d("AudioManager", "Retrieving local audios");

        String path = MediaFiles.getLocalAudiosJsonPath(context);

        if (!FileUtils.fileExists(path)) {
            Log.d("AudioManager", "No local audios found");
            return;
        }

        String json = "";
        try {
            json = FileUtils.readFileText(path);
        } catch (Exception e) {
            AppUtils.logAndThrow("Could not retrieve local audios");
        }

        JSONArray ja = null;
        try {
            ja = new JSONArray(json);
        } catch (JSONException e) {
            AppUtils.logAndThrow("Could not retrieve local audio list");
        }

        for (int i=0; i < ja.length(); i++) {

            JSONObject jo = null;
            try {
                jo = (JSONObject) ja.get(i);
            } catch (JSONException e) {
                AppUtils.logAndThrow("Could not retrieve local audio");
            }

            // Entries whose file is gone are left out of localAudios, so the next save drops them
            // from the JSON file too.
            AudioItem audio = new AudioItem(jo);
            if (FileUtils.fileExists(audio.getFilePath())) {
                localAudios.add(audio);
            } else {
                Log.e("AudioManager", "Error : local json audio doesnt exist in storage");
            }
        }

        rebuildAudios();
    }

    public synchronized void updateRemoteTracks(List<RemoteTrack> loadedTracks) {

        pendingTracks.clear();
        for (RemoteTrack track : loadedTracks) {
            // Tracks are only checked against those merged by earlier calls, not against others in
            // the same batch.
            if (!isInRemoteTracks(track)) {
                pendingTracks.add(track);
            }
        }

        rebuildAudios();
    }

    private synchronized void rebuildAudios() {

        // Order in the result: local items, then remote tracks from earlier batches, then this
        // batch's new tracks; any remote track matching a local item's ID is left out. Example:
        // remote {A}, local holds B, pending {B, C} gives local items, A, C; listeners get [C] and
        // remoteTracks becomes {A, B, C}.
        audios.clear();
        audios.addAll(localAudios);

        for (RemoteTrack track : remoteTracks) {
            if (!isInLocalAudios(track)) {
                audios.add(convertTrack(track));

            }
        }

        newAudios.clear();
        for (RemoteTrack track : pendingTracks) {
            if (!isInLocalAudios(track)) {
                AudioItem audio = convertTrack(track);
                audios.add(audio);
                newAudios.add(audio);
            }
        }

        if (!newAudios.isEmpty()) {
            // Listeners run on the calling thread while this object's monitor is held.
            for (AudioListener l : listeners) {
                if (l != null) l.onAudiosChanged(newAudios);
            }
        }

        remoteTracks.addAll(pendingTracks);
        pendingTracks.clear();
    }

    private boolean isInRemoteTracks(RemoteTrack track) {

        for (RemoteTrack t : remoteTracks) {
            if (t.getId().equals(track.getId())) {
                return true;
            }
        }
        return false;
    }

    private boolean isInLocalAudios(RemoteTrack track) {

        for (AudioItem audio : localAudios) {
            if (track.getId().equals(audio.getId())) {
                return true;
            }
        }
        return false;
    }

}
