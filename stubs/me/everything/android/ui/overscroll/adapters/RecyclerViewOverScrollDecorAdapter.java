// Stand-in for overscroll-decor's RecyclerViewOverScrollDecorAdapter (the library is not served in
// this build). It reports the edges of a horizontal or vertical RecyclerView and, when given an
// ItemTouchHelper.Callback, attaches an ItemTouchHelper with it so drag-to-reorder works.
package me.everything.android.ui.overscroll.adapters;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

public class RecyclerViewOverScrollDecorAdapter implements IOverScrollDecoratorAdapter {

    private final RecyclerView recyclerView;

    public RecyclerViewOverScrollDecorAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public RecyclerViewOverScrollDecorAdapter(RecyclerView recyclerView, ItemTouchHelper.Callback itemTouchHelperCallback) {
        this(recyclerView);
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);
    }

    @Override
    public View getView() {
        return recyclerView;
    }

    // Only a list the user is dragging over-scrolls; an item being dragged by the ItemTouchHelper
    // leaves the list idle, so the list itself stays put.
    @Override
    public boolean isInAbsoluteStart() {
        return isDraggedAtEdge(-1);
    }

    @Override
    public boolean isInAbsoluteEnd() {
        return isDraggedAtEdge(1);
    }

    private boolean isDraggedAtEdge(int direction) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        boolean horizontal = layoutManager != null && layoutManager.canScrollHorizontally();
        return recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING
                && !(horizontal ? recyclerView.canScrollHorizontally(direction) : recyclerView.canScrollVertically(direction));
    }
}
