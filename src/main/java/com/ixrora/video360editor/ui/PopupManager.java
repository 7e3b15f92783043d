/*
 * Shows a modal popup with a logo, title, description and up to three buttons, and reports button
 * presses to a Handler supplied by the caller. Callers go through the static showPopup overloads,
 * which resolve the string resource ids, fill in default OK and Cancel labels and show the
 * fragment under the tag "Dialog". The fragment keeps its texts, logo and cancel setting across
 * recreation through its saved state, but the Handler is not saved. The buttons never dismiss the
 * popup themselves; the handler receives the fragment and decides what to do.
 */
package com.ixrora.video360editor.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrora.video360editor.R;

public class PopupManager extends DialogFragment {

    ///////////////////////////////////
    /////////// Interface
    ///////////////////////////////////
    public interface Handler {
        void onConfirm(DialogFragment dialog);
        void onCancel(DialogFragment dialog);
        void onClose(DialogFragment dialog);
    }


    ///////////////////////////////////
    /////////// Var
    ///////////////////////////////////
    private boolean cancelable;
    private int logoResId;
    private String title;
    private String desc;
    /**
     * Not written to the saved state, so after the framework recreates the popup this is null and
     * every button press is ignored.
     */
    private Handler handler;

    private View rootView;
    private TextView btnCancel;
    private TextView btnConfirm;
    private View btnClose;

    private String okText;
    private String cancelText;

    ///////////////////////////////////
    /////////// LifeCycle
    ///////////////////////////////////
    public PopupManager() {
        // Required by the framework to re-create the popup after a configuration change.
    }

    /**
     * Used only by showPopup; the framework instead uses the public no-argument constructor and
     * relies on onCreate to restore the fields.
     */
    private PopupManager(boolean cancelable, int logoResId, String title, String desc, Handler handler, String okText, String cancelText) {
        this.cancelable = cancelable;
        this.logoResId = logoResId;
        this.title = title;
        this.desc = desc;
        this.handler = handler;
        this.okText = okText;
        this.cancelText = cancelText;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null on first creation, when the fields already come from the private constructor.
        if (savedInstanceState != null) {
            this.cancelable = savedInstanceState.getBoolean("cancelable");
            this.logoResId = savedInstanceState.getInt("logoResId");
            this.title = savedInstanceState.getString("title");
            this.desc = savedInstanceState.getString("desc");
            this.okText = savedInstanceState.getString("okText");
            this.cancelText = savedInstanceState.getString("cancelText");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("cancelable", cancelable);
        outState.putInt("logoResId", logoResId);
        outState.putString("title", title);
        outState.putString("desc", desc);
        outState.putString("okText", okText);
        outState.putString("cancelText", cancelText);
    }


    ///////////////////////////////////
    /////////// DialogFragement
    ///////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.dialog, container, false);

        this.btnCancel = (TextView)rootView.findViewById(R.id.popup_cancel_btn);
        this.btnConfirm = (TextView)rootView.findViewById(R.id.popup_confirm_btn);
        this.btnClose = rootView.findViewById(R.id.popup_close_btn);

        btnCancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (handler != null) handler.onCancel(PopupManager.this);
                    }
                }
        );

        btnConfirm.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (handler != null) handler.onConfirm(PopupManager.this);
                    }
                }
        );

        btnClose.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (handler != null) handler.onClose(PopupManager.this);
                    }
                }
        );

        // Labels are never null here when built via showPopup, which substitutes R.string.ok and
        // R.string.cancel.
        btnConfirm.setText(okText);
        btnCancel.setText(cancelText);

        ((ImageView)rootView.findViewById(R.id.popup_logo)).setImageResource(logoResId);
        ((TextView)rootView.findViewById(R.id.popup_title)).setText(title);
        ((TextView)rootView.findViewById(R.id.popup_desc)).setText(desc);

        // The close button stays visible either way, so a non-cancelable popup still offers
        // confirm and close.
        if (!cancelable) {
            this.btnCancel.setVisibility(View.GONE);
        }

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle args) {
        super.onActivityCreated(args);
        // Runs after onCreateView, when the dialog window exists, to apply R.style.DialogAnimation
        // to that window.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }


    ///////////////////////////////////
    /////////// DialogInterface
    ///////////////////////////////////
    @Override
    public void onCancel(DialogInterface dialog) {
        // Routes framework cancellation to onClose, not onCancel, so it behaves like the close
        // button.
        if (handler != null) handler.onClose(this);
    }


    ///////////////////////////////////
    /////////// Static
    ///////////////////////////////////
    public static void showPopup(Activity context, boolean cancelable, int iconId, int title, int desc, Handler handler) {
        // Shorter overloads pass null for the missing labels; the full version then picks the
        // defaults.
        PopupManager.showPopup(context, cancelable, iconId, title, desc, handler, null);
    }
    public static void showPopup(Activity context, boolean cancelable, int iconId, int title, int desc, Handler handler, String okText) {
        PopupManager.showPopup(context, cancelable, iconId, title, desc, handler, okText, null);
    }

    public static void showPopup(Activity context, boolean cancelable, int iconId, int title, int desc, Handler handler, String okText, String cancelText) {

        // Title and desc are resource ids resolved here, so the saved fragment stores plain
        // strings.
        PopupManager popup = new PopupManager(
                cancelable,
                iconId,
                context.getResources().getString(title),
                context.getResources().getString(desc),
                handler,
                okText != null ? okText : context.getResources().getString(R.string.ok),
                cancelText != null ? cancelText : context.getResources().getString(R.string.cancel)
        );

        FragmentManager fm = context.getFragmentManager();
        popup.show(fm, "Dialog");
    }
}
