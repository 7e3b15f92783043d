/*
 * One page of the rating pager. It inflates the layout resource passed as the "layout" argument
 * and wires that layout's buttons to a click listener supplied from outside. setClickListener can
 * run before or after the view exists, so the listener is held until bindListeners can apply it.
 * That happens either in onCreateView or at once through attachListeners, and the listener is
 * dropped after one bind.
 */
package com.ixrora.video360editor.ui.ratingDialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrora.video360editor.R;

public class RatingDialogPageFragment extends Fragment {
    /**
     * Layout used when no arguments are set; the value also selects which buttons bindListeners
     * wires.
     */
    private int layoutRes = R.layout.dialog_rating_page_default;
    private View.OnClickListener clickListener = null;
    
    public static RatingDialogPageFragment newInstance(int layout) {
        RatingDialogPageFragment frag = new RatingDialogPageFragment();
        Bundle args = new Bundle();
        args.putInt("layout", layout);
        frag.setArguments(args);
        return frag;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (j() != null) {
            layoutRes = j().getInt("layout");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(layoutRes, container, false);
        bindListeners(v);
        return v;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clickListener = null;
    }
    
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        attachListeners();
    }
    
    private void attachListeners() {
        // When x() yields null, bindListeners does nothing and the listener stays pending for
        // onCreateView.
        bindListeners(x());
    }
    
    private void bindListeners(View v){
        if (v != null && clickListener != null) {
            // The three rating layouts are the only ones with buttons to bind; with any other
            // layout nothing is wired, but the listener is still cleared below.
            switch (layoutRes) {
                case R.layout.dialog_rating_page_default:
                    v.findViewById(R.id.rating_default_no).setOnClickListener(clickListener);
                    v.findViewById(R.id.rating_default_yes).setOnClickListener(clickListener);
                    break;
                case R.layout.dialog_rating_page_positive:
                    v.findViewById(R.id.rating_positive_submit).setOnClickListener(clickListener);
                    v.findViewById(R.id.rating_positive_defer).setOnClickListener(clickListener);
                    break;
                case R.layout.dialog_rating_page_negative:
                    v.findViewById(R.id.rating_negative_submit).setOnClickListener(clickListener);
                    break;
            }
            // The listener is released after one bind, and onCreateView does not rebind a
            // recreated view. Its buttons stay unwired until setClickListener is called again.
            clickListener = null;
        }
    }
}
