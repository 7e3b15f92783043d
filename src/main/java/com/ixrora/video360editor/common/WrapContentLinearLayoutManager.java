package com.ixrora.video360editor.common;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * LinearLayoutManager for lists sized wrap_content: the list is measured from its items.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

	public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
	}
}
