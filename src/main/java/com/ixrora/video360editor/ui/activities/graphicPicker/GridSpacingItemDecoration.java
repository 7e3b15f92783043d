/*
 * Splits the spacing across columns by column index so every column gets the same total horizontal
 * inset and the gaps between neighbours all equal the spacing.
 */
package com.ixrora.video360editor.ui.activities.graphicPicker;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Adds spacing between the items of a grid RecyclerView.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private int spacing;
    private boolean vertical;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean vertical) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.vertical = vertical;
    }

    @Override
    public void a(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.f(view); // item position
        int column = position % spanCount; // item column

        if(vertical) {
            // With spanCount 3 and spacing 30, columns 0, 1 and 2 get left/right of 30/10, 20/20
            // and 10/30: each column totals 40, and each inner gap is 10 plus 20, which is 30.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            // Only the first row gets top spacing; every row gets bottom spacing, so rows end up
            // exactly one spacing apart.
            if (position < spanCount) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        }else{
            // With no outer edges, spanCount 3 and spacing 30 give 0/20, 10/10 and 20/0, so each
            // inner gap is still 30, and top spacing starts from the second row.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            if (position >= spanCount) {
                outRect.top = spacing;
            }
        }
    }
}
