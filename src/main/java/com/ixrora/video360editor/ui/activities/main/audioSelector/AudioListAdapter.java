/*
 * Shows the app-wide audio list as selectable rows and turns taps into preview, use and clear
 * events for an AudioActionListener. The constructor copies the controller's current audios and
 * registers the adapter as its listener, and later batches from onAudiosChanged are appended on
 * the main thread. Tapping a row marks it selected and buffering and asks for a preview; the row's
 * use button hands the selected item to onAudioSelected and drops the selection. selectedPosition,
 * -1 when nothing is selected, is shared by binding, selection, playback and clearing, and an
 * audio counts as playable when it has a local file path or the device is online.
 */
package com.ixrora.video360editor.ui.activities.main.audioSelector;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrora.video360editor.ApplicationV360;
import com.ixrora.video360editor.R;
import com.ixrora.video360editor.media.audio.AudioItem;
import com.ixrora.video360editor.media.audio.AudioManager2;
import com.ixrora.video360editor.util.AppUtils;
import com.ixrora.video360editor.util.MediaUtils;
import com.ixrora.video360editor.util.StringUtils;
import com.ixrora.video360editor.util.ViewAnimations;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Adapter for Audio List
 */

public class AudioListAdapter extends RecyclerView.Adapter<AudioViewHolder> implements AudioManager2.AudioListener {

    /**
     * Backing list for the rows, in the order the controller delivered them; new batches are
     * appended, not merged.
     */
    private List<AudioItem> audios;
    /**
     * Scratch list reused by playRandom to gather items that have a local file path; it is cleared
     * before each use.
     */
    private List<AudioItem> playableAudios;
    private AudioManager2 audioManager;
    private LayoutInflater inflater;
    private AudioActionListener listener;
    private Context context;
    /**
     * Adapter index of the previewed row, or -1 for none; the row at this index shows the selected
     * indicator.
     */
    private int selectedPosition;

    /**
     * Resource strings are loaded once so the unavailable-audio toasts can be shown from posted
     * runnables.
     */
    private String noInternetMessage;
    private String otherUnavailableMessage;

    private RecyclerView recyclerView;

    private Random random;

    public AudioListAdapter(Context context, AudioActionListener listener, RecyclerView recyclerView) {
        noInternetMessage = context.getResources().getString(R.string.music_unavailable_internet);
        otherUnavailableMessage = context.getResources().getString(R.string.music_unavailable_other);
        inflater = LayoutInflater.from(context);
        audios = new ArrayList<>();
        playableAudios = new ArrayList<>();

        loadAudios();

        this.listener = listener;
        this.context = context;
        audioManager = ApplicationV360.getAudioController();
        selectedPosition = -1;
        this.recyclerView = recyclerView;
        random  = new Random();
    }

    /**
     * Does nothing when the application has no audio controller, which leaves the list empty and
     * the adapter unregistered.
     */
    private void loadAudios() {
        AudioManager2 audioController = ApplicationV360.getAudioController();
        if(audioController != null) {
            audios.clear();
            audios.addAll(audioController.getAudios());
            audioController.addListener(this);
        }
    }

    @Override
    public void onAudiosChanged(final List<AudioItem> updatedAudios) {
        // The update is posted to the main thread because RecyclerView data and its notifications
        // must change there, so the list is also changed inside the runnable.
        AppUtils.runOnMainThread(context, new Runnable() {
            @Override
            public void run() {
                audios.addAll(updatedAudios);
                AudioListAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_audio, parent, false);
        AudioViewHolder holder = new AudioViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final AudioViewHolder holder, int position) {
        AudioItem audio = audios.get(position);
        if(audio != null) {
            String imagePath = audio.getThumbnailUrl();
            // The thumbnail URL is the image key. The thumbnail path is used only when the URL is
            // null.
            if (imagePath == null) {
                imagePath = audio.getThumbnailPath();
            }
            String artistName = audio.getArtist();
            String title = audio.getTitle();

            MediaUtils.loadPlaceholderThumbnail(holder.thumbnail, imagePath);

            if(StringUtils.isNotEmpty(artistName)) {
                holder.artistText.setText(artistName);
            } else {
                holder.artistText.setText("");
            }

            if(StringUtils.isNotEmpty(title)) {
                holder.titleText.setText(title);
            } else {
                holder.titleText.setText("");
            }
        }

        // Only the selected row shows the buffer dots or the audio bars, chosen by
        // isBuffering.
        if(selectedPosition == position) {
            holder.selectedIndicator.setVisibility(View.VISIBLE);
            holder.bufferDots.setVisibility(audio.isBuffering() ? View.VISIBLE : View.GONE);
            holder.audioBars.setVisibility(!audio.isBuffering() ? View.VISIBLE : View.GONE);
        } else {
            holder.selectedIndicator.setVisibility(View.GONE);
        }

        // The bars animation is started on every bind; whether it is seen depends on the
        // visibility set above.
        ViewAnimations.startDrawableAnimation(holder.audioBars);

        // Listeners are reattached on each bind, and the row click resolves its position at click
        // time through the holder.
        holder.itemRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSelection(holder);
            }
        });

        holder.useButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSelected(holder);
            }
        });
    }

    /**
     * Resets the buffering state of the selected audio
     */
    public void stopPlaying() {
        // The bounds check skips -1 and a selection left over from a list that has since shrunk;
        // clearing the flag makes the rebound row show audio bars instead of buffer dots.
        if(selectedPosition > -1 && selectedPosition < audios.size()) {
            audios.get(selectedPosition).setBuffering(false);
            notifyItemChanged(selectedPosition);
        }
    }

    /**
     * Play a random audio
     */
    public void playRandom() {
        if(audios.size() >= 1) {
            // nextInt(size) yields 0 to size-1, e.g. 0 to 4 for five audios.
            int randomPosition = random.nextInt(audios.size());

            // A random pick that is not playable (no file path and no network) is replaced by a
            // random item that has a file path.
            boolean isPlayable = isPlayable(randomPosition < audios.size() ? audios.get(randomPosition) : null);
            if(!isPlayable) {
                // Pick a random one among the audios that have a file path
                playableAudios.clear();
                for(AudioItem item : audios) {
                    if(StringUtils.isNotEmpty(item.getFilePath())) {
                        playableAudios.add(item);
                    }
                }
                // If no item has a file path, the first pick is kept and playItem reports it as
                // unavailable with a toast.
                if(!playableAudios.isEmpty()) {
                    randomPosition = random.nextInt(playableAudios.size());
                    // The index among playable items is mapped back to the index in audios that
                    // playItem expects.
                    randomPosition = audios.indexOf(playableAudios.get(randomPosition));
                }
            }
            playItem(randomPosition, null);
        }
    }

    /**
     * Clears the previewed audio selection
     */
    public void clearPlaying() {
        // The old row is rebound after the field is reset so it draws without the selected
        // indicator; the listener is not told.
        if(selectedPosition > -1) {
            int currentPosition = selectedPosition;
            selectedPosition = -1;
            notifyItemChanged(currentPosition);
        }
    }

    /**
     * Determine if an Audio Media is playable or not
     * @param item audio to check
     * @return true if playable, false otherwise
     */
    private boolean isPlayable(AudioItem item) {
        // Network state is only checked when there is no local file, so an item with a file counts
        // as playable even offline.
        return StringUtils.isNotEmpty(item.getFilePath()) || AppUtils.isNetworkConnected(context);
    }

    private void playItem(int position, AudioViewHolder holder) {
        // An out-of-range position falls back to the current selection; if neither is in range the
        // call does nothing.
        if(position < 0 || position >= audios.size()) {
            position = selectedPosition;
        }

        if(position >= 0 && position < audios.size()) {
            AudioItem audioItem = audios.get(position);
            if(isPlayable(audioItem)) {
                // When called from a row and the item has no thumbnail file or bitmap, the bitmap
                // Glide is already showing is copied onto the item; a failed cast or missing
                // drawable is only logged.
                if(holder != null && audioItem.getThumbnailPath() == null && audioItem.getThumbnail() == null) {
                    try {
                        audioItem.setThumbnail(((GlideBitmapDrawable) holder.thumbnail.getDrawable().getCurrent()).getBitmap());
                    } catch (Exception e) {
                        Log.e("AudioListAdapter", "Could not retrieve thumb bitmap : " + e.getMessage());
                    }
                }
                listener.onAudioSelected(audioItem);
                // After the item is handed over, the preview selection is dropped and the old row
                // rebound.
                if (selectedPosition != -1) {
                    notifyItemChanged(selectedPosition);
                    selectedPosition = -1;
                }
            } else {
                // The toast tells a missing connection apart from other causes: being online yet
                // unable to play gives the generic message.
                final boolean hasInternet = AppUtils.isNetworkConnected(context);
                AppUtils.runOnMainThread(context, new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showShortToast(hasInternet ? otherUnavailableMessage : noInternetMessage);
                    }
                });
            }
        }
    }

    private void playSelected(AudioViewHolder holder) {
        playItem(selectedPosition, holder);
    }

    private void toggleSelection(AudioViewHolder holder) {
        // getAdapterPosition reflects pending changes, so the index matches audios even after rows
        // moved.
        int currentPosition = holder.getAdapterPosition();

        // Tapping the selected row again deselects it and reports a clear instead of a preview.
        if(selectedPosition == currentPosition) {
            selectedPosition = -1;
            listener.onAudioCleared();
        } else {
            AudioItem selectedItem = audios.get(currentPosition);
            if(isPlayable(selectedItem)) {
                // The new item is flagged buffering so its row shows buffer dots; the previous row
                // is rebound before selectedPosition moves, so the old index is used and that row
                // loses its indicator.
                selectedItem.setBuffering(true);
                notifyItemChanged(selectedPosition);
                selectedPosition = currentPosition;
                listener.onAudioPreview(selectedItem);
            } else {
                final boolean hasInternet = AppUtils.isNetworkConnected(context);
                AppUtils.runOnMainThread(context, new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showShortToast(hasInternet ? otherUnavailableMessage : noInternetMessage);
                    }
                });
            }
        }
        // The tapped row is rebound in every branch, then scrolled into view.
        notifyItemChanged(currentPosition);

        recyclerView.smoothScrollToPosition(currentPosition);
    }

    @Override
    public int getItemCount() {
        return audios.size();
    }

    /**
     * Used for callbacks when an audio is selected, previewed or cleared
     */
    interface AudioActionListener {
        /**
         * onAudioSelected fires from the use button, onAudioPreview when a row starts a preview,
         * and onAudioCleared when the previewed row is tapped again.
         */
        void onAudioSelected(AudioItem audio);
        void onAudioPreview(AudioItem audio);
        void onAudioCleared();
    }
}
