// Stand-in for overscroll-decor's IOverScrollDecoratorAdapter (the library is not served in this
// build): tells an over-scroll decorator which view it moves and whether that view is at an edge.
package me.everything.android.ui.overscroll.adapters;

import android.view.View;

public interface IOverScrollDecoratorAdapter {
    View getView();
    boolean isInAbsoluteStart();
    boolean isInAbsoluteEnd();
}
