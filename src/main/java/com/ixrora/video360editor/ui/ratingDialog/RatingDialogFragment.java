/*
 * Shows a rating prompt as a three-page ViewPager. It opens on the middle question page (index 1);
 * answering yes moves to the positive page (2) and no moves to the negative page (0). The fragment
 * itself is the click listener for every page and hands itself to the pages through
 * RatingDialogPagerAdapter. Each answer is logged through UtilsAnalytics. Every way out goes
 * through closeDialog, which tells an optional Delegate host whether the dismissal is deferred.
 */
package com.ixrora.video360editor.ui.ratingDialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.ixrora.video360editor.R;
import com.ixrora.video360editor.utils.UtilsAnalytics;
import com.ixrora.video360editor.utils.UtilsAndroid;

public class RatingDialogFragment extends DialogFragment implements View.OnClickListener {
    
    private ViewPager pager;
    private RatingDialogPagerAdapter pagerAdapter;
    /**
     * Index of the page shown first; 1 is the question page in the adapter's order of negative,
     * question and positive.
     */
    private int page = 1;
    
    public static RatingDialogFragment newInstance() {
        return newInstance(1);
    }
    
    /**
     * The start page is kept in the fragment arguments, so it is still there when Android
     * recreates the fragment; onCreate reads it back into page.
     */
    public static RatingDialogFragment newInstance(int page) {
        RatingDialogFragment frag = new RatingDialogFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        frag.setArguments(args);
        return frag;
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is kept only when it implements Delegate; otherwise dismissals go unreported.
        if (context instanceof Delegate) {
            delegate = (Delegate) context;
        } else {
            delegate = null;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        b(false);
        if (j() != null) {
            page = j().getInt("page");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_rating, container);
        pager = (ViewPager) v.findViewById(R.id.rating_pager);
        pagerAdapter = new RatingDialogPagerAdapter(p(), this);
        pager.setAdapter(pagerAdapter);
        // The index is applied after setAdapter so it refers to the adapter's three pages.
        pager.setCurrentItem(page);
        
        v.findViewById(R.id.popup_close_btn).setOnClickListener(this);
        
        return v;
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.popup_close_btn:
                // Closing from the question page counts as ignoring it; closing from page 0 or 2
                // logs nothing.
                if (pager.getCurrentItem() == 1) {
                    UtilsAnalytics.logEnjoyAnswer("ignore");
                }
                closeDialog(false);
                break;
            
            case R.id.rating_default_yes:
                pager.setCurrentItem(2);
                UtilsAnalytics.logEnjoyAnswer("yes");
                break;
            
            case R.id.rating_default_no:
                pager.setCurrentItem(0);
                UtilsAnalytics.logEnjoyAnswer("no");
                break;
            
            case R.id.rating_positive_submit:
                openPlayStore();
                break;
            
            case R.id.rating_negative_submit:
                sendFeedbackEmail();
                break;
            
            case R.id.rating_positive_defer:
                closeDialog(true);
                break;
            
            default:
                //forward clicks on child views to their parent view
                final ViewParent parent = view.getParent();
                // The recursion climbs to the first ancestor with a handled id, so a click on a
                // child of a button acts as a click on that button; it stops at a parent that is
                // not a View.
                if (parent != null && parent instanceof View) {
                    onClick((View) parent);
                }
        }
    }
    
    /**
     * deferDismiss is true only for the positive page's defer button. The delegate is told before
     * dismiss() runs.
     */
    private void closeDialog(boolean deferDismiss) {
        if (delegate != null) {
            delegate.onRatingDismissed(deferDismiss);
        }
        dismiss();
    }
    
    private void sendFeedbackEmail() {
        // Only the recipient and the subject come from string resources; the body stays empty.
        String text = "";
        UtilsAndroid.sendEmail(m(), n().getString(R.string.contact_email), n().getString(R.string.contact_subject), text);
        closeDialog(false);
    }
    
    private void openPlayStore() {
        // If the market: intent throws ActivityNotFoundException, the same store listing is
        // requested over https instead. Either way the dialog then closes as not deferred.
        try {
            a(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + m().getPackageName())));
        } catch (android.content.ActivityNotFoundException anfe) {
            a(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + m().getPackageName())));
        }
        closeDialog(false);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the delegate and the adapter's listener releases the host and this fragment
        // once the view is gone; any page the adapter creates later gets no listener.
        delegate = null;
        pagerAdapter.clearListener();
    }
    
    private Delegate delegate;
    
    public interface Delegate {
        void onRatingDismissed(boolean defer);
    }
}
