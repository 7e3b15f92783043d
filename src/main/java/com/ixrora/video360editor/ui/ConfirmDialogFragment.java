/*
 * Shows a modal dialog with an icon, a title, a description, a confirm button, an optional cancel
 * button and a close button, and passes each button press to a caller-supplied listener. Callers
 * use the static show() overloads, which turn the title and description resource ids into strings
 * and fill in default button labels before building the fragment through the private constructor.
 * The display values are written to the saved-state bundle and read back in onCreate, so a
 * fragment that the framework rebuilds through the public constructor can still fill its views in
 * onCreateView. When there is no listener, every button just dismisses the dialog.
 */
package com.ixrora.video360editor.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrora.video360editor.R;

/**
 * A custom modal dialog with a title, description, and two action
 * buttons.
 */
public class ConfirmDialogFragment extends DialogFragment {

  private TextView confirmButton;
  private TextView cancelButton;
  private View closeButton;
  private View rootView;
  /**
   * Receives the button callbacks and is set only through the private constructor; when it is
   * null, the buttons fall back to dismissing the dialog.
   */
  private DialogListener listener;
  /**
   * When false, only the cancel button is hidden; the confirm and close buttons stay as inflated.
   */
  private boolean showCancel;
  private int iconRes;
  private String title;
  private String description;
  private String confirmText;
  private String cancelText;

  /**
   * Required by the framework to re-create the fragment after a configuration change.
   */
  public ConfirmDialogFragment() {
  }

  /**
   * Apps create instances through the static show() methods, which resolve all texts first.
   */
  private ConfirmDialogFragment(final boolean showCancelButton, final int logoImageRes,
      final String title, final String desc, final DialogListener listener,
      final String confirmText, final String cancelText) {
    this.showCancel = showCancelButton;
    this.iconRes = logoImageRes;
    this.title = title;
    this.description = desc;
    this.listener = listener;
    this.confirmText = confirmText;
    this.cancelText = cancelText;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A non-null bundle means the fragment is being re-created, so the values stored by
    // onSaveInstanceState replace the defaults left by the no-argument constructor.
    if (savedInstanceState != null) {
      showCancel = savedInstanceState.getBoolean("showCancel");
      iconRes = savedInstanceState.getInt("iconRes");
      title = savedInstanceState.getString("title");
      description = savedInstanceState.getString("description");
      confirmText = savedInstanceState.getString("confirmText");
      cancelText = savedInstanceState.getString("cancelText");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // These keys must match the keys read back in onCreate, or the restored dialog shows empty
    // texts and the default icon value.
    outState.putBoolean("showCancel", showCancel);
    outState.putInt("iconRes", iconRes);
    outState.putString("title", title);
    outState.putString("description", description);
    outState.putString("confirmText", confirmText);
    outState.putString("cancelText", cancelText);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.dialog, container, false);

    cancelButton = (TextView) rootView.findViewById(R.id.popup_cancel_btn);
    confirmButton = (TextView) rootView.findViewById(R.id.popup_confirm_btn);
    closeButton = rootView.findViewById(R.id.popup_close_btn);

    // Captured so the anonymous click listeners can pass the fragment to the callbacks, because
    // inside them this refers to the listener object.
    final ConfirmDialogFragment dialog = this;

    // With a listener, dismissing is up to the callback: the dialog stays open unless the callback
    // calls dismiss.
    if (listener != null) {
      cancelButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.onNegative(dialog);
        }
      });
      confirmButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.onConfirm(dialog);
        }
      });
      closeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.onClose(dialog);
        }
      });
    } else {
      View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dismiss();
        }
      };
      confirmButton.setOnClickListener(dismissListener);
      cancelButton.setOnClickListener(dismissListener);
      closeButton.setOnClickListener(dismissListener);
    }
    // Through show() these labels are never null, because show() replaces null texts with the ok
    // and cancel strings.
    confirmButton.setText(confirmText);
    cancelButton.setText(cancelText);
    ((ImageView) rootView.findViewById(R.id.popup_logo)).setImageResource(iconRes);
    ((TextView) rootView.findViewById(R.id.popup_title)).setText(title);
    ((TextView) rootView.findViewById(R.id.popup_desc)).setText(description);

    // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
    if (!showCancel) {
      cancelButton.setVisibility(View.GONE);
    }

    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // Cancelling the dialog, for example with the back key, is reported as onClose, the same as
    // pressing the close button.
    if (listener != null) {
      listener.onClose(this);
    }
  }

  /**
   * Both button labels fall back to the default ok and cancel strings.
   */
  public static void show(Activity activity, boolean showCancelButton, int logoImage, int title, int desc,
      DialogListener listener) {
    show(activity, showCancelButton, logoImage, title, desc, listener, null);
  }

  /**
   * Only the cancel label falls back to its default.
   */
  public static void show(Activity activity, boolean showCancelButton, int logoImage, int title, int desc,
      DialogListener listener, String confirmText) {

    show(activity, showCancelButton, logoImage, title, desc, listener, confirmText, null);
  }

  public static void show(Activity activity, boolean showCancelButton, int logoImage, int title, int desc,
      DialogListener listener, String confirmText, String cancelText) {

    if (confirmText == null) {
      confirmText = activity.getResources().getString(R.string.ok);
    }

    if (cancelText == null) {
      cancelText = activity.getResources().getString(R.string.cancel);
    }

    // The title and description are resolved against the activity's resources here, so the
    // fragment itself stores only plain strings.
    final ConfirmDialogFragment fragment =
        new ConfirmDialogFragment(
            showCancelButton, logoImage,
            activity.getResources().getString(title),
            activity.getResources().getString(desc),
            listener, confirmText, cancelText);

    // Added through the activity's framework fragment manager, which matches the
    // android.app.DialogFragment base class.
    fragment.show(activity.getFragmentManager(), "Dialog");
  }

  /**
   * Each callback receives the dialog, so the implementer decides whether and when to dismiss it.
   */
  public interface DialogListener {
    void onConfirm(DialogFragment dialog);
    void onNegative(DialogFragment dialog);
    void onClose(DialogFragment dialog);
  }
}
