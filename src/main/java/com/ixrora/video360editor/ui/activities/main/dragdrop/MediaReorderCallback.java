package com.ixrora.video360editor.ui.activities.main.dragdrop;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;

/**
 * CallBack for Drag & Drop
 */

public class MediaReorderCallback extends android.support.v7.widget.a.a_2.a_3 {

    /**
     * -1 means no drag is in progress. Both are reset on every release so the next drag starts
     * fresh.
     */
    private int fromPosition = -1;
    private int toPosition = -1;

    protected final ItemMoveListener moveListener;

    public MediaReorderCallback(ItemMoveListener adapter) {
        this.moveListener = adapter;
    }

    @Override
    public boolean a() {
        return true;
    }

    @Override
    public boolean b() {
        return false;
    }

    @Override
    public int a(RecyclerView recyclerView, RecyclerView.w viewHolder) {
        // up, down, left and right
        final int dragFlags = 15;
        final int swipeFlags = 0;
        return b(dragFlags, swipeFlags);
    }

    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.w source, RecyclerView.w target) {

        // Moves between holders whose h() values differ are refused, so they never swap.
        if (source.h() != target.h()) {
            return false;
        }

        // Keep only the first source, so fromPosition is where the drag began and not the last
        // step.
        if(fromPosition == -1) {
            fromPosition = source.e();
        }

        toPosition = target.e();

        // The listener hears every step, so the list order follows the drag as it happens.
        moveListener.onItemMoved(source.e(), target.e());
        return true;
    }

    @Override
    public void a(RecyclerView.w viewHolder, int direction) {
        /*
         * We don't use swipe to remove.
         */
    }

    @Override
    public void a(Canvas canvas, RecyclerView recyclerView, RecyclerView.w viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.a(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    /**
     * Any nonzero state casts the holder directly, so every holder used with this callback must
     * implement DragAnimatable.
     */
    @Override
    public void b(RecyclerView.w viewHolder, int actionState) {
        /*
         * Only the active item gets the selection animation.
         */
        if (actionState != 0) {
            ((DragAnimatable)viewHolder).onDragSelected();
        }
        super.b(viewHolder, actionState);
    }

    @Override
    public void d(RecyclerView recyclerView, RecyclerView.w viewHolder) {
        super.d(recyclerView, viewHolder);
        viewHolder.a.setAlpha(1.0F);

        if (viewHolder instanceof DragAnimatable) {
            /*
             * When the item is released, clear the active state.
             */
            ((DragAnimatable)viewHolder).onDragCleared();
        }

        // A drag that returns to its start reports nothing. For example, 2 -> 4 -> 2 gives
        // fromPosition == toPosition.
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
