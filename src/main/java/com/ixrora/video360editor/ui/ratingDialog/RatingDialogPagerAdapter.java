/*
 * Supplies the rating dialog's three pages in the order negative, question and positive. Each page
 * is created as a RatingDialogPageFragment and given the shared click listener.
 */
package com.ixrora.video360editor.ui.ratingDialog;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.ixrora.video360editor.R;

public class RatingDialogPagerAdapter extends FragmentPagerAdapter{
    /**
     * The order matters: RatingDialogFragment starts at index 1, jumps to 0 on no and to 2 on yes.
     */
    private static final int[] layouts = {
        R.layout.dialog_rating_page_negative,
        R.layout.dialog_rating_page_default,
        R.layout.dialog_rating_page_positive};
    private View.OnClickListener clickListener;

    private RatingDialogPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    RatingDialogPagerAdapter(FragmentManager fragmentManager, View.OnClickListener clickListener) {
        this(fragmentManager);
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return layouts.length;
    }

    @Override
    public Fragment getItem(int position) {
        RatingDialogPageFragment f = null;
        // Positions outside the array give null; getCount keeps the pager within 0 to 2.
        if (position < layouts.length) {
            f = RatingDialogPageFragment.newInstance(layouts[position]);
        }
        if (f != null) {
            f.setClickListener(clickListener);
        }
        return f;
    }
    
    /**
     * After this, newly created pages receive a null listener, so their buttons stay unwired.
     */
    public void clearListener(){
        clickListener = null;
    }
}
