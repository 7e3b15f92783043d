/*
 * Shows a list of video clips as thumbnails that can be tapped to select one and dragged to
 * reorder. The list passed in is kept by reference and reordered in place by onItemMoved, driven
 * by MediaReorderCallback through ItemMoveListener. Selection is stored both as an index and as
 * the clip itself, so after a drag ends refreshSelection finds the clip's new index before the new
 * order is reported through onMediaListChanged. Taps report the chosen clip, or null on deselect,
 * through onMediaSelected.
 */
package com.ixrora.video360editor.ui.activities.main.dragdrop;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ixrora.video360editor.R;
import com.ixrora.video360editor.media.VideoClip;
import com.ixrora.video360editor.ui.customViews.RoundedLinearLayout;
import com.ixrora.video360editor.util.MediaUtils;

import java.util.Collections;
import java.util.List;

/**
 * Adapter for Drag & Drop List
 */

public class SelectedMediaAdapter extends RecyclerView.Adapter<SelectedMediaAdapter.MediaViewHolder> implements ItemMoveListener {

    private Context context;
    private LayoutInflater inflater;
    private MediaSelectionListener listener;
    /**
     * The caller's list, not a copy; reorders here change it.
     */
    private List<VideoClip> items;
    /**
     * The selected clip itself, used to find its index again after reordering.
     */
    private VideoClip selectedMedia;
    private int selectedPosition;

    public SelectedMediaAdapter(Context context, List<VideoClip> items, MediaSelectionListener listener) {
        this.inflater = LayoutInflater.from(context);
        // setItems also clears any selection.
        setItems(items);
        this.listener = listener;
        this.context = context;
        setSelectedPosition(-1);
    }

    /**
     * Keeps selectedMedia in step with the index: -1 clears it, and any other value must be a
     * valid index in items or get throws.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        if(selectedPosition != -1) {
            selectedMedia = items.get(selectedPosition);
        } else {
            selectedMedia = null;
        }
    }

    public void setItems(List<VideoClip> items) {
        this.items = items;
        setSelectedPosition(-1);
    }

    private void refreshSelection() {
        if(selectedMedia != null) {
            // E.g. a selected clip at index 1 dragged to index 3 is found at 3; a clip no longer
            // in the list gives -1 and clears the selection.
            int position = items.indexOf(selectedMedia);
            setSelectedPosition(position);
        }
        // The host hears the new order even when nothing is selected.
        if(listener != null) {
            listener.onMediaListChanged(items);
        }
    }

    /**
     * Rebinds only the row that was selected and tells no listener.
     */
    public void clearSelection() {
        int currentPosition = selectedPosition;
        setSelectedPosition(-1);
        if(currentPosition != -1) {
            notifyItemChanged(currentPosition);
        }
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_video_list, parent, false);
        MediaViewHolder holder = new MediaViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final MediaViewHolder holder, int position) {
        String thumbPath = items.get(position).getFilePath();
        // Clips with no file path draw as an empty transparent slot and never show the selection
        // background.
        boolean isEmpty = thumbPath == null || thumbPath.isEmpty();
        if(isEmpty) {
            holder.thumbnail.setVisibility(View.GONE);
            holder.root.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.transparent));
        } else {
            holder.thumbnail.setVisibility(View.VISIBLE);
            MediaUtils.loadThumbnail(holder.thumbnail, thumbPath);
            // Only the selected clip gets the rounded-corner background; other rows are reset
            // because holders are reused.
            if(selectedPosition == position && !isEmpty) {
                holder.root.setBackgroundResource(R.drawable.image_rounded_corners);
            } else {
                holder.root.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.transparent));
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public boolean onItemMoved(final int fromPosition, final int toPosition) {
        // Moves the item one slot at a time, e.g. from 0 to 3 swaps (0,1), (1,2) and (2,3), so the
        // item lands at 3 and those in between shift up by one; equal positions change nothing.
        if(fromPosition < toPosition) {
            for(int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for(int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        // Only the move animation is posted here; the selection index is updated later in
        // onDragEnded.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onDragEnded() {
        // MediaReorderCallback calls this only when a drag changed the item's position.
        refreshSelection();
    }

    class MediaViewHolder extends RecyclerView.ViewHolder implements DragAnimatable {

        public RoundedLinearLayout root;
        public ImageView thumbnail;
        public Context context;

        public MediaViewHolder(View itemView) {
            super(itemView);

            thumbnail = (ImageView) itemView.findViewById(R.id.img_image);
            root = (RoundedLinearLayout) itemView.findViewById(R.id.fl_root);
            this.context = itemView.getContext();

            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A holder mid-layout change reports NO_POSITION, and the tap is dropped.
                    final int position = MediaViewHolder.this.getAdapterPosition();
                    if(position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Tapping the selected clip deselects it and reports null; tapping another
                    // rebinds the old row, selects the new one and reports that clip.
                    if(selectedPosition == position) {
                        setSelectedPosition(-1);
                        listener.onMediaSelected(null);
                    } else {
                        if(selectedPosition != -1) {
                            SelectedMediaAdapter.this.notifyItemChanged(selectedPosition);
                        }
                        setSelectedPosition(position);
                        listener.onMediaSelected(items.get(selectedPosition));
                    }
                    // The tapped row is rebound in both cases to add or remove its background.
                    SelectedMediaAdapter.this.notifyItemChanged(position);
                }
            });
        }

        @Override
        public void onDragSelected() {
            // Zooms out when the drag starts and back in when it ends, each over 300 ms.
            Animation zoomOut = AnimationUtils.loadAnimation(context, R.anim.zoom_out);
            zoomOut.setDuration(300);
            root.startAnimation(zoomOut);
        }

        @Override
        public void onDragCleared() {
            Animation zoomIn = AnimationUtils.loadAnimation(context, R.anim.zoom_in);
            zoomIn.setDuration(300);
            root.startAnimation(zoomIn);
        }
    }

    /**
     * Media selection listener
     */
    public interface MediaSelectionListener {
        /**
         * onMediaSelected gets null on deselect; onMediaListChanged gets the live list in its new
         * order after a drag.
         */
        void onMediaSelected(VideoClip media);
        void onMediaListChanged(List<VideoClip> items);
    }
}
