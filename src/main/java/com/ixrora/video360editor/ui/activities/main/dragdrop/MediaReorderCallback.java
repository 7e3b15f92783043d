/*
 * Lets a RecyclerView's items be reordered by long-press drag in any direction, with swiping
 * turned off. Each hover over another item of the same view type is passed to the ItemMoveListener
 * as one step, while fromPosition and toPosition track where the whole drag began and where it is
 * now. When the item is released its holder's drag animation is cleared, and onDragEnded fires
 * only if the net position changed; the two fields are then reset to -1 for the next drag.
 */
package com.ixrora.video360editor.ui.activities.main.dragdrop;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * CallBack for Drag & Drop
 */

public class MediaReorderCallback extends ItemTouchHelper.Callback {

    /**
     * -1 means no move has happened yet in this drag; it is set once, on the first move.
     */
    private int fromPosition = -1;
    private int toPosition = -1;

    protected final ItemMoveListener moveListener;

    public MediaReorderCallback(ItemMoveListener adapter) {
        this.moveListener = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // up, down, left and right
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        final int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {

        // Moves between holders whose getItemViewType() values differ are refused, so they never swap.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        if(fromPosition == -1) {
            fromPosition = source.getAdapterPosition();
        }

        toPosition = target.getAdapterPosition();

        // Called on every step with the positions at that moment, while fromPosition keeps the
        // drag's start.
        moveListener.onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        /*
         * We don't use swipe to remove.
         */
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        /*
         * Only the active item gets the selection animation.
         */
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            ((DragAnimatable)viewHolder).onDragSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Restores full opacity after the drag.
        viewHolder.itemView.setAlpha(1.0F);

        if (viewHolder instanceof DragAnimatable) {
            /*
             * When the item is released, clear the active state.
             */
            ((DragAnimatable)viewHolder).onDragCleared();
        }

        // Net-change test: a drag from 2 to 4 and back to 2 leaves from equal to to, so no end
        // event fires.
        if(fromPosition != -1 && toPosition != -1 && fromPosition != toPosition) {
            /*
             * The item has been moved to a new position.
             */
            moveListener.onDragEnded();
        }

        toPosition = -1;
        fromPosition = -1;
    }
}
