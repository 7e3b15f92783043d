/*
 * Feeds a RecyclerView with thumbnails of a Graphic list, plus an optional trailing "add" cell at
 * index graphics.size(). Selection is kept as a set of adapter positions and shown by rebinding
 * rows. When linked selection is on, the row right after each selected one is highlighted too.
 * Drag and drop arrives through ItemTouchHelperAdapter: onItemMove swaps entries in the shared
 * list step by step, and onItemDragFinished selects the drop position and hands the new order to
 * the Delegate. Row clicks toggle selection or report the add cell to the Delegate.
 */
package com.ixrora.video360editor.ui.activities.main.videoList;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ixrora.video360editor.R;
import com.ixrora.video360editor.config.ConfigPersistentSettings;
import com.ixrora.video360editor.model.Graphic;
import com.ixrora.video360editor.model.Image;
import com.ixrora.video360editor.model.Video;
import com.ixrora.video360editor.utils.UtilsMedia;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GraphicListAdapter extends RecyclerView.Adapter<GraphicListAdapter.GraphicViewHolder> implements ItemTouchHelperAdapter {

    /**
     * selectedPositions holds positions, not graphics, so it must be cleared whenever the list is
     * replaced; lastMovedTo is -1 while no drag is pending.
     */
    private LayoutInflater inflater;
    private List<Graphic> graphics;
    private Set<Integer> selectedPositions;
    private Delegate delegate;
    private boolean showAddItem;
    private int lastMovedTo;
    private int itemLayout;
    private boolean singleSelection;
    private boolean showMuteIcon;
    private boolean linkedSelection;

    public GraphicListAdapter(Context context, List<Graphic> graphics, Delegate delegate) {
        this(context, graphics, delegate, R.layout.item_graphic_list, false, false, false);
    }

    /**
     * The add cell is hidden if either hideAddItem or the persisted setting says so. The first
     * setGraphics does not notify, since graphics is still null, and selectPosition(-1) only
     * clears the selection.
     */
    public GraphicListAdapter(Context context, List<Graphic> graphics, Delegate delegate, int layoutId, boolean singleSelection, boolean showMuteIcon, boolean hideAddItem) {
        this.showAddItem = true;
        this.singleSelection = false;
        this.showMuteIcon = false;
        this.lastMovedTo = -1;
        this.itemLayout = -1;
        this.linkedSelection = false;

        this.itemLayout = layoutId;
        this.selectedPositions = new HashSet<>();
        this.inflater = LayoutInflater.from(context);
        this.showAddItem = !hideAddItem && !ConfigPersistentSettings.isAddItemHidden();
        this.delegate = delegate;
        this.singleSelection = singleSelection;
        this.showMuteIcon = showMuteIcon;

        setGraphics(graphics);
        selectPosition(-1);
    }

    @Override
    public GraphicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(GraphicViewHolder holder, int position) {
        bindItem(holder, position);
    }

    /**
     * When singleSelection is false, the old selection is cleared first, so exactly one position
     * stays selected; when it is true, positions accumulate. A negative position selects nothing,
     * so -1 just clears in the default mode.
     */
    public void selectPosition(int position) {
        if (!singleSelection) {
            clearSelection();
        }

        if (position > -1) {
            selectedPositions.add(position);
            notifyItemChanged(position);

            // The following row is rebound so its linked highlight appears.
            if (linkedSelection) {
                linkNextSelection(position);
            }
        }
    }

    /**
     * Looks the graphic up by equals, taking the first match; null or absent graphics leave the
     * selection unchanged.
     */
    public void selectGraphic(Graphic graphic) {
        if (graphic == null) {
            return;
        }

        int itemIndex = graphics.indexOf(graphic);

        if (itemIndex < 0) {
            return;
        }

        selectPosition(itemIndex);
    }

    public void setGraphics(List<Graphic> graphics) {
        // Check if we should notify changes
        boolean notify = this.graphics != null;

        // Apply changes
        clearSelection();
        this.graphics = graphics;

        // Notify changes
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Selects the final drop position. If every move was rejected, lastMovedTo is still -1 and the
     * selection is only cleared. The reset makes the next drag start clean.
     */
    private void commitMove() {
        selectPosition(lastMovedTo);
        lastMovedTo = -1;

        if (delegate != null) {
            delegate.onGraphicsReordered(graphics);
        }
    }

    public void clearSelection() {
        // Positions are copied before clearing so each old row, and its linked follower, can be
        // rebound in the unselected state.
        Integer[] positions = selectedPositions.toArray(new Integer[selectedPositions.size()]);
        selectedPositions.clear();
        for (Integer index : positions) {
            notifyItemChanged(index);
            if (linkedSelection) {
                linkNextSelection(index);
            }
        }
    }

    /**
     * Rereads only the persisted setting, not the constructor's hideAddItem. The add cell always
     * sits at index graphics.size(), which is the position inserted or removed.
     */
    public void updateAddItem() {
        boolean lastShowAddItem = showAddItem;
        showAddItem = !ConfigPersistentSettings.isAddItemHidden();

        if (lastShowAddItem != showAddItem) {
            if (showAddItem) {
                notifyItemInserted(graphics.size());
            } else {
                notifyItemRemoved(graphics.size());
            }
        }
    }

    public void setLinkedSelection(boolean linkedSelection) {
        boolean lastLinkedSelection = this.linkedSelection;
        this.linkedSelection = linkedSelection;

        // True only when the flag actually changes; the follower row of each selection is then
        // rebound so its highlight shows or disappears.
        if (lastLinkedSelection && !linkedSelection || !lastLinkedSelection && linkedSelection) {
            for (Integer position : selectedPositions) {
                linkNextSelection(position);
            }
        }
    }

    private void linkNextSelection(int currentSelection) {
        int nextSelection = currentSelection + 1;

        if (isValidIndex(nextSelection)) {
            notifyItemChanged(nextSelection);
        }
    }

    /**
     * Position 0 is excluded because it has no previous row to link from, and graphics.size() is
     * excluded because it is the add cell; with four graphics, 1 to 3 are valid.
     */
    private boolean isValidIndex(int position) {
        return position > 0 && position < graphics.size();
    }

    @Override
    public int getItemCount() {
        // For example, three graphics with the add cell shown give four rows.
        return graphics.size() + (showAddItem ? 1 : 0);
    }

    // ----- Drag and sorting ----- //

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Prevent the item to be moved to add item position, or if the item to be moved is the add item
        if (toPosition >= graphics.size() || fromPosition == graphics.size()) {
            return false;
        }

        // Actually move the item
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(graphics, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(graphics, i, i - 1);
            }
        }

        // Store current position and apply UI changes
        lastMovedTo = toPosition;
        notifyItemMoved(fromPosition, toPosition);

        return true;
    }

    @Override
    public void onItemDragFinished() {
        commitMove();
    }

    // ----- View holder inflation and binding ----- //

    public GraphicViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(itemLayout, parent, false);
        return new GraphicViewHolder(view);
    }

    /**
     * For the add cell the graphic is null, so emptyVideo is false and the jingle_thumbnail
     * resource is shown.
     */
    public void bindItem(GraphicViewHolder holder, int position) {
        // Get graphic
        Graphic graphic = null;

        if (position < graphics.size()) {
            graphic = graphics.get(position);
        }

        // Get graphic file urls
        String file = graphic != null ? graphic.getFilePath() : null;
        // True for any graphic with a null or empty path, not only for videos, and it hides the
        // thumbnail.
        boolean emptyVideo = graphic != null && (file == null || file.isEmpty());
        boolean isVideo = graphic instanceof Video;
        boolean isAudio = isVideo && graphic.isAudio();

        // Check if current position is selected
        boolean selected = selectedPositions.contains(position);
        // Highlights a row whose previous row is selected, when linked selection is on.
        boolean selectedAndLinked = linkedSelection && isValidIndex(position) && selectedPositions.contains(position - 1);

        // Check if audio url should be used
        if (isAudio) {
            file = graphic.getAudioFilePath();
        }

        if (emptyVideo) {
            // Hide thumbnail
            holder.thumbnail.setVisibility(View.GONE);
        } else {
            // Show thumbnail
            holder.thumbnail.setVisibility(View.VISIBLE);
            if (file == null) {
                holder.thumbnail.setImageResource(R.drawable.jingle_thumbnail);
            } else if (isVideo) {
                UtilsMedia.loadThumbnail(holder.thumbnail, file, graphic.getThumbnailTime());
            } else {
                UtilsMedia.loadThumbnail(holder.thumbnail, file);
            }

            // Show photo icon or hide it
            if (holder.photoIcon != null) {
                holder.photoIcon.setVisibility(graphic instanceof Image ? View.VISIBLE : View.GONE);
            }

            // Show audio icon or hide it
            if (holder.indicator != null) {
                holder.indicator.setVisibility(isAudio ? View.VISIBLE : View.GONE);
            }

            // Show mute icon or apply more useful colors to item
            if (showMuteIcon) {
                holder.muteIcon.setVisibility(selected ? View.VISIBLE : View.GONE);
            } else {
                holder.root.setBackgroundResource(selected || selectedAndLinked ? R.drawable.image_rounded_corners : R.color.transparent);
            }
        }
    }

    // ----- Classes ----- //

    class GraphicViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        public Context context;
        ImageView thumbnail;
        ViewGroup root;
        View indicator;
        View photoIcon;
        View muteIcon;

        public GraphicViewHolder(View itemView) {
            super(itemView);

            // View setup
            thumbnail = (ImageView) itemView.findViewById(R.id.img_image);
            root = (ViewGroup) itemView.findViewById(R.id.fl_root);
            indicator = itemView.findViewById(R.id.title_item_indicator);
            context = itemView.getContext();
            photoIcon = itemView.findViewById(R.id.photo_icon);
            muteIcon = itemView.findViewById(R.id.mute);

            // Interaction setup
            root.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();

                    if (position == graphics.size()) {
                        delegate.onAddItemClicked();
                    } else {
                        boolean deselected = selectedPositions.contains(position);

                        if (deselected) {
                            // The boxed position is removed as a set element.
                            selectedPositions.remove(position);
                        } else {
                            selectPosition(position);
                        }

                        notifyItemChanged(position);

                        if (linkedSelection) {
                            linkNextSelection(position);
                        }

                        delegate.onGraphicToggled(graphics.get(position), !deselected);
                    }
                }
            });
        }

        @Override
        public void onItemClear() {
            // Zoom-out animation of 300 ms on the row root.
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.zoom_out);
            animation.setDuration(300);
            root.startAnimation(animation);
        }

        @Override
        public void onItemSelected() {
            // Zoom-in animation of 300 ms on the row root.
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.zoom_in);
            animation.setDuration(300);
            root.startAnimation(animation);
        }

        @Override
        public boolean isAddItem() {
            // True only for the trailing add cell.
            return getAdapterPosition() == graphics.size();
        }

    }

    /**
     * Receives the list after a drag, each selection toggle with its new state, and clicks on the
     * add cell.
     */
    public interface Delegate {

        void onGraphicsReordered(List<Graphic> newGraphics);

        void onGraphicToggled(Graphic graphic, boolean active);

        void onAddItemClicked();
    }
}
