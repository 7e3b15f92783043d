// Stand-in for overscroll-decor's OverScrollDecoratorHelper (the library is not served in this
// build): sets up the bounce effect on a RecyclerView. Only the horizontal orientation is provided.
package me.everything.android.ui.overscroll;

import android.support.v7.widget.RecyclerView;

import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

public class OverScrollDecoratorHelper {

    public static final int ORIENTATION_VERTICAL = 0;
    public static final int ORIENTATION_HORIZONTAL = 1;

    public static HorizontalOverScrollBounceEffectDecorator setUpOverScroll(RecyclerView recyclerView, int orientation) {
        if (orientation != ORIENTATION_HORIZONTAL) {
            throw new IllegalArgumentException("Only ORIENTATION_HORIZONTAL is provided");
        }
        return new HorizontalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(recyclerView));
    }
}
