/*
 * Backs the picker list with a MediaStore cursor over external audio, queried once by the public
 * constructor. Each row is read into a fresh AudioItem when it is bound, and its album art path
 * comes from a second query whose result is cached per album id. The adapter keeps
 * selectedPosition and playingPosition, where -1 means none, plus a set of paths that failed to
 * play. Tapping a row toggles its selection and starts its preview, tapping the play icon toggles
 * playback, and both are reported through AudioSelectionListener. The activity calls markSourceBad
 * on playback failures and calls release last, which closes the cursor.
 */
package com.ixrora.video360editor.ui.activities.audioPicker;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrora.video360editor.R;
import com.ixrora.video360editor.media.audio.AudioItem;
import com.ixrora.video360editor.util.MediaUtils;
import com.ixrora.video360editor.util.StringUtils;
import com.ixrora.video360editor.util.TimeFormatter;

import java.util.HashSet;
import java.util.Set;

/**
 * Adapter listing the device's audio tracks for selection and preview playback
 */
public class AudioPickerAdapter extends thirdParty.CursorRecyclerAdapter
{
    private LayoutInflater inflater;
    private AudioSelectionListener listener;
    /**
     * The AudioItem read when its row was selected; it is kept in step with selectedPosition.
     */
    private AudioItem selectedTrack;
    private int selectedPosition;
    private int playingPosition;
    /**
     * Paths that failed to play. Any track whose path is in this set is read as disabled.
     */
    private Set<String> badSources;
    /**
     * Maps an album id to its art path. An empty string records a lookup that found no art, so
     * that album is not queried again.
     */
    private LongSparseArray<String> albumArtCache;
    /**
     * Column indices are resolved once in the constructor. If the query returned a null cursor
     * they all stay 0.
     */
    private int idColumn;
    private int dataColumn;
    private int artistColumn;
    private int titleColumn;
    private int durationColumn;
    private int albumIdColumn;
    private Context context;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parentView, int viewType) {

        return createItemHolder(parentView, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {

        bindViewHolder((AudioItemHolder) holder, cursor);
    }

    private static Cursor queryAudio(Context context)  {

        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM_ID
        };

        // Null selection and sort arguments request every external audio row in the provider's
        // default order. The result may be null.
        return context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                null);
    }

    private AudioPickerAdapter(Context context, Cursor cursor, AudioSelectionListener callback) {

        super(context, cursor);

        // Initialize variables
        inflater = LayoutInflater.from(context);
        listener = callback;
        this.context = context;
        // -1 means no row is selected and no row is playing.
        selectedPosition = -1;
        playingPosition = -1;
        badSources = new HashSet<>();
        albumArtCache = new LongSparseArray<>();

        // Get column indices
        if (cursor != null) {

            idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
        }
    }

    public AudioPickerAdapter(Context context, AudioSelectionListener callback) {

        this(context, queryAudio(context), callback);
    }

    public AudioItem getSelectedTrack() {

        // A selected track that was later disabled is reported as no selection.
        return selectedTrack != null && selectedTrack.isEnabled() ? selectedTrack : null;
    }

    // Inflate the ViewHolder
    public AudioItemHolder createItemHolder(ViewGroup parentView, int viewType) {

        View rootView = inflater.inflate(R.layout.item_audio_picker, parentView, false);
        return new AudioItemHolder(rootView);
    }

    // Bind the ViewHolder
    public void bindViewHolder(AudioItemHolder holder, Cursor cursor) {

        // Set data
        AudioItem audioItem = readTrack(cursor);

        // Thumbnail
        if (audioItem.getThumbnailPath() != null && !audioItem.getThumbnailPath().isEmpty()) {
            // A non-empty art path, from the cache or the album query, is loaded into the
            // thumbnail. An empty path falls back to the placeholder icon below.
            MediaUtils.loadPlaceholderThumbnail(holder.thumbnailView, audioItem.getThumbnailPath());
        }
        else {
            holder.thumbnailView.setImageResource(R.drawable.ic_music_empty);
        }

        // Title
        holder.titleView.setText(StringUtils.isNotEmpty(audioItem.getTitle()) ? audioItem.getTitle() : audioItem.getLocalPath());

        // Artist
        if (StringUtils.isNotEmpty(audioItem.getArtist())) {
            holder.artistView.setText(audioItem.getArtist());
        }
        else {
            holder.artistView.setText(R.string.unknown_artist);
        }

        // Duration
        holder.durationView.setText(audioItem.getDuration() > 0 ? formatDuration(audioItem.getDuration()) : "?");

        // Selection image
        holder.updateSelectionIndicator(cursor.getPosition());

        // Play icon
        holder.updatePlayIcon(cursor.getPosition());

        // Dim bad tracks
        holder.rootView.setAlpha(audioItem.isEnabled() ? 1.0f : 0.4f);
    }

    private String formatDuration(int duration) {

        return TimeFormatter.formatMinSec(duration);
    }

    public void markSourceBad(String sourcePath) {

        // Add to blacklist
        badSources.add(sourcePath);

        // Update selected track if needed
        if (selectedTrack != null) {

            // Update playability in case of duplicates
            selectedTrack.setEnabled(isPlayable(selectedTrack));

            // Invalidate
            if (!selectedTrack.isEnabled()) {

                int previousPosition = selectedPosition;
                selectedPosition = -1;
                selectedTrack = null;
                // The old row is refreshed so it hides its selection indicator. The listener is
                // then told, so the activity can hide the footer.
                notifyItemChanged(previousPosition);

                if (listener != null) {
                    listener.onTrackDeselected();
                }
            }
        }

        // Refresh the playing item
        if (playingPosition > -1) {
            // Only the playing row is refreshed so it redraws dimmed. playingPosition itself is
            // left unchanged.
            notifyItemChanged(playingPosition);
        }
    }

    private boolean isPlayable(AudioItem audioItem) {

        return isValidSource(audioItem.getFilePath(), audioItem.getDuration());
    }

    private boolean isValidSource(String path, int duration) {

        // A source is playable only with a non-empty path that is not in badSources and a duration
        // above zero. For example, a 0 ms track is rejected even if its file exists.
        return path != null
                && !path.isEmpty()
                && !badSources.contains(path)
                && duration > 0;
    }

    private AudioItem readTrack(Cursor cursor) {

        // Data
        String sourcePath = cursor.getString(dataColumn);
        // A new AudioItem is built on every bind and every click, so the enabled flag always
        // reflects the current badSources.
        AudioItem audioItem = new AudioItem(sourcePath);

        audioItem.setId(cursor.getString(idColumn));
        audioItem.setArtist(cursor.getString(artistColumn));
        audioItem.setTitle(cursor.getString(titleColumn));
        audioItem.setDuration(cursor.getInt(durationColumn));
        audioItem.setEnabled(isPlayable(audioItem));

        // Album art
        long albumId = cursor.getLong(albumIdColumn);
        if (albumId > -1) {

            // Check cache first
            String albumArtPath = albumArtCache.get(albumId);

            // Query content provider if not cached
            if (albumArtPath == null) {

                Cursor albumCursor = context.getContentResolver().query(
                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART},
                        "_id=?",
                        new String[]{String.valueOf(albumId)},
                        null);

                if (albumCursor != null) {
                    if (albumCursor.moveToFirst()) {
                        albumArtPath = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                    }
                    albumCursor.close();
                }
            }

            // Update cache, marking album art not found as empty
            albumArtCache.put(albumId, albumArtPath == null ? "" : albumArtPath);

            // Set value in model
            audioItem.setThumbnailPath(albumArtPath);
        }

        return audioItem;
    }

    private AudioItem getTrackAt(int position) {

        Cursor cursor = getCursor();
        // The cursor position is saved and restored, so reading a row from a click handler leaves
        // the cursor where the adapter had it.
        int prevPosition = cursor.getPosition();
        cursor.moveToPosition(position);
        AudioItem audioItem = readTrack(cursor);
        cursor.moveToPosition(prevPosition);

        return audioItem;
    }

    public void release() {

        // Dropping the listener stops clicks on still-attached rows from calling into the
        // destroyed activity.
        listener = null;
        Cursor cursor = getCursor();
        if (cursor != null) {
            cursor.close();
        }
        context = null;
    }

    // Listener interface that relays track selection/de-selection and playback messages to the Activity
    public interface AudioSelectionListener
    {
        /**
         * Called with a freshly read AudioItem whenever a row becomes the playing row.
         */
        void playTrack(AudioItem track);
        void onTrackSelected();
        void onTrackDeselected();
        /**
         * Reported instead of onTrackSelected when the user taps a disabled row.
         */
        void onTrackUnplayable();
        void onPlaybackPaused();
    }

    // Custom ViewHolder that displays the audio track details. Also, implements OnClickListeners
    // to handle user input
    class AudioItemHolder extends RecyclerView.ViewHolder
    {
        private View rootView;
        private View selectionIndicator;
        private ImageView thumbnailView;
        private ImageView playStateIcon;
        private TextView titleView;
        private TextView artistView;
        private TextView durationView;

        // Toggle playback
        private void togglePlayback(int position) {

            int previousPosition = playingPosition;
            // Tapping the playing row stops it, and tapping any other row switches to it. For
            // example, with row 3 playing, tapping 3 sets -1 and pauses; tapping 5 sets 5, plays
            // it and refreshes row 3.
            playingPosition = position == previousPosition ? -1 : position;

            // Play track
            if (listener != null) {

                // Play
                if (playingPosition > -1) {
                    listener.playTrack(getTrackAt(playingPosition));
                }
                // Pause
                else {
                    listener.onPlaybackPaused();
                }
            }

            // Update the play icon
            updatePlayIcon(position);
            if (previousPosition > -1) {
                notifyItemChanged(previousPosition);
            }
        }

        // Change the playback state to playing if needed
        private void ensurePlaying(int position) {

            // Selecting the row that is already playing must not toggle it off, so playback is
            // toggled only when a different row is playing.
            if (playingPosition != position) {
                togglePlayback(position);
            }
        }

        private AudioItemHolder(View v) {

            super(v);
            rootView = v;
            selectionIndicator = v.findViewById(R.id.audio_item_selection_indicator);
            thumbnailView = (ImageView) v.findViewById(R.id.audio_item_thumbnail);
            playStateIcon = (ImageView) v.findViewById(R.id.audio_item_play_state);
            titleView = (TextView) v.findViewById(R.id.audio_item_title);
            artistView = (TextView) v.findViewById(R.id.audio_item_artist);
            durationView = (TextView) v.findViewById(R.id.audio_item_duration);

            // Set OnClickListener on the itemView
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Toggle selection
                    int toggledPosition = getAdapterPosition();
                    int previousPosition = selectedPosition;
                    // Tapping the selected row clears the selection, and tapping any other row
                    // selects that row.
                    selectedPosition = toggledPosition == selectedPosition ? -1 : getAdapterPosition();

                    // Get the selected track
                    AudioItem track = selectedPosition > -1 ? getTrackAt(selectedPosition) : null;

                    // Don't allow selecting unplayable tracks
                    if (track != null && !track.isEnabled()) {

                        // Revert selection
                        selectedPosition = previousPosition;

                        if (listener != null) {
                            listener.onTrackUnplayable();
                        }
                    }
                    else {

                        // Set selected track property
                        if (selectedPosition > -1) {

                            selectedTrack = track;

                            // Report selected
                            if (listener != null) {
                                listener.onTrackSelected();
                            }

                            // Automatically play selected track
                            ensurePlaying(toggledPosition);
                        }
                        // De-select
                        else {

                            selectedTrack = null;

                            // Report deselected
                            if (listener != null) {
                                listener.onTrackDeselected();
                            }
                        }

                        // Update selected track views
                        updateSelectionIndicator(getAdapterPosition());

                        // Check to see if we need to deselect anything
                        if (previousPosition > -1 && selectedPosition > -1) {
                            notifyItemChanged(previousPosition);
                        }
                    }
                }
            });

            // Set OnClickListener on the playstateview
            playStateIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Toggle the playback state
                    togglePlayback(getAdapterPosition());
                }
            });
        }

        // Update the view that indicates whether this track is selected
        private void updateSelectionIndicator(int position) {

            // Shows the indicator only for the row at selectedPosition.
            selectionIndicator.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
        }

        // Update the icon indicating whether this track is playing
        private void updatePlayIcon(int position) {

            // The pause icon marks the playing row and every other row shows the play icon.
            playStateIcon.setImageResource(position == playingPosition ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }
    }
}
