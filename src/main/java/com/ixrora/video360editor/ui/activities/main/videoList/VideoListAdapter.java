/*
 * Shows a list of media items as thumbnails in a RecyclerView, keeps at most one item selected,
 * and lets items be reordered by dragging. During a drag, onItemMove shifts the backing list one
 * swap at a time and notifies the view. onItemDropped then finds the selected item's new index by
 * looking up its Media object and reports the new order to the delegate. The selection is held
 * both as an index and as the Media at that index, and setSelectedItem sets the two together.
 * Tapping a row toggles its selection and rebinds both the old and the new row. The list is kept
 * by reference, so reordering changes the caller's list.
 */
package com.ixrora.video360editor.ui.activities.main.videoList;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ixrora.video360editor.R;
import com.ixrora.video360editor.media.Media;
import com.ixrora.video360editor.ui.customViews.RoundedLinearLayout;
import com.ixrora.video360editor.utils.UtilsMedia;

import java.util.Collections;
import java.util.List;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoListViewHolder> implements ItemTouchHelperAdapter {

    /**
     * Marker index meaning "no selection"; setSelectedItem treats it as clearing selectedMedia
     * instead of using it as a list index.
     */
    private final static int NOTHING_SELECTED = -1;

    private final static String TAG = "VideoListAdapter";

    // /////////////////////////////////////////////////////////////////////////////
    // Interface
    // /////////////////////////////////////////////////////////////////////////////
    public interface Delegate {
        // Called when the user re-order the list of videos (Called when the user drops an item)
        public void onVideoListReordered(@NonNull List<Media> videos);

        // Called when a video is selected (called with `null` if the selected video has been unselected)
        public void onVideoGotSelected(@Nullable Media video);
    }


    private LayoutInflater inflater;
    private List<Media> videos;
    private Delegate delegate;
    private Context context;
    /**
     * selectedMedia and selectedItemPosition must agree; setSelectedItem is the only method that
     * assigns them.
     */
    private Media selectedMedia;
    private int selectedItemPosition;

    public VideoListAdapter(Context context, List<Media> videos, Delegate delegate) {
        inflater = LayoutInflater.from(context);

        setVideos(videos); // will set the currently selected item
        this.delegate = delegate;
        this.context = context;
        setSelectedItem(NOTHING_SELECTED);
    }

    /**
     * Any value other than NOTHING_SELECTED is used as an index into videos, so it must lie in
     * 0..size-1 or get throws IndexOutOfBoundsException. No notify call is made here; callers
     * refresh the affected rows themselves.
     */
    public void setSelectedItem(int pos) {
        this.selectedItemPosition = pos;
        if (pos != NOTHING_SELECTED) {
            selectedMedia = videos.get(pos);
        } else {
            selectedMedia = null;
        }
    }

    /**
     * Replaces the list and clears the selection but issues no adapter notification, so the
     * RecyclerView is not refreshed by this call.
     */
    public void setVideos(@NonNull List<Media> videos) {
        this.videos = videos;
        setSelectedItem(NOTHING_SELECTED); // unselect whatever is selected
    }

    // called after a videos's list reorder or a change in the composition
    private void onVideosReordered() {
        // Positions shift after a drag, so the selection is found again with indexOf, which uses
        // Media.equals. For example, a selected item dragged from 0 to 2 ends with
        // selectedItemPosition 2. If the media is no longer in the list, indexOf returns -1, which
        // equals NOTHING_SELECTED and clears the selection.
        if (selectedMedia != null) {
            // keep the selection on the selected media
            setSelectedItem(videos.indexOf(selectedMedia));
        }
        if (delegate != null) {
            delegate.onVideoListReordered(videos);
        }
    }

    // unselect the currently selected video
    public void unselectAll() {
        // The old position is saved first because setSelectedItem overwrites it. Only that row is
        // rebound, so its highlight is removed.
        int oldPos = selectedItemPosition;
        setSelectedItem(NOTHING_SELECTED);
        if (oldPos != NOTHING_SELECTED) {
            notifyItemChanged(oldPos);
        }
    }

    @Override
    public VideoListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_video_list, parent, false);
        VideoListViewHolder viewHolder = new VideoListViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(VideoListViewHolder holder, int position) {

        // An item whose path is null or empty is drawn as a transparent slot with no thumbnail and
        // never shows the selection highlight.
        String imagePath = videos.get(position).getFilePath();

        boolean emptyItem = (imagePath == null || imagePath.isEmpty());

        if (emptyItem) {
            holder.img_image.setVisibility(View.GONE);
            holder.fl_root.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        } else {
            holder.img_image.setVisibility(View.VISIBLE);
            UtilsMedia.loadThumbnailImageNoSpinAnimation(holder.img_image, imagePath);
            // Rows are recycled, so both branches set the background explicitly; otherwise a
            // reused view could keep a highlight from an earlier binding.
            if (selectedItemPosition == position && !emptyItem) {
                holder.fl_root.setBackgroundResource(R.drawable.image_rounded_corners);
            } else {
                holder.fl_root.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
            }
        }
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Moves the item through adjacent swaps so every item between the two positions shifts by
        // one. For example, moving from 1 to 3 swaps (1,2) and then (2,3), turning [A,B,C,D] into
        // [A,C,D,B]. The selection index is not updated here; it is recomputed on drop.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(videos, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(videos, i, i - 1);
            }
        }

        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDropped() {
        onVideosReordered();
    }


    /**
     * Non-static, so the click listener can read and change the adapter's selection and call its
     * notify methods.
     */
    class VideoListViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        private static final String TAG = "VideoListViewHolder";

        public ImageView img_image;
        public RoundedLinearLayout fl_root;
        public Context context;

        public VideoListViewHolder(final View itemView) {
            super(itemView);
            img_image = itemView.findViewById(R.id.img_image);
            fl_root = itemView.findViewById(R.id.fl_root);

            context = itemView.getContext();

            fl_root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition reflects moves made since the row was bound. It returns
                    // NO_POSITION while an update is pending, and the click is ignored in that
                    // case.
                    int currentPosition = getAdapterPosition();
                    if (currentPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if (selectedItemPosition ==  currentPosition) {
                        // If the item was selected, unselect it.
                        setSelectedItem(NOTHING_SELECTED);
                        delegate.onVideoGotSelected(null);
                    }
                    else {
                        // if the item wasn't selected, select it and nofity the also previous selected item for the update.
                        if (selectedItemPosition != NOTHING_SELECTED) {
                            notifyItemChanged(selectedItemPosition);
                        }
                        setSelectedItem(currentPosition);
                        delegate.onVideoGotSelected(videos.get(selectedItemPosition));
                    }
                    // notify the selected item for the update
                    notifyItemChanged(currentPosition);
                }
            });

        }

        @Override
        public void onItemSelected() {
            // Played when a drag starts; the 300 ms set here replaces the duration defined in the
            // zoom_out resource.
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.zoom_out);
            animation.setDuration(300);
            fl_root.startAnimation(animation);
        }

        @Override
        public void onItemClear() {
            // Undoes the zoom effect when the move or swipe completes, again over 300 ms.
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.zoom_in);
            animation.setDuration(300);
            fl_root.startAnimation(animation);
        }
    }
}
