/*
 * Base fragment for editor panels that talks to its host through Delegate. a requires the Context
 * to implement Delegate, keeps it and copies its project. d then reads the base panel height, runs
 * the setupUI hook and reports itself through onEditorAttached. A ends any running animation and
 * drops both references. Subclasses override the hooks; by default back is allowed, the edit title
 * is kept, popup events are ignored and back is not handled here.
 */
package com.ixrora.video360editor.ui.activities.main;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;

import com.ixrora.video360editor.R;
import com.ixrora.video360editor.model.ProjectV360;
import com.ixrora.video360editor.ui.PopupManager;

public class EditorFragment extends Fragment implements PopupManager.ComplexHandler{

    /**
     * Implemented by the host Context; a throws a RuntimeException when the Context does not
     * implement it.
     */
    public interface Delegate {
        void onEditorTab(int id);
        void onEditorAttached(EditorFragment editorFragment);
        ProjectV360 getProject();
    }

    protected Delegate delegate;
    protected int BASE_PANEL_HEIGHT;
    protected View bottomPanel;
    protected ProjectV360 project = null;
    protected Animator currentAnimator;

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        BASE_PANEL_HEIGHT = getResources().getDimensionPixelSize(R.dimen.controls_base_height);
        // setupUI runs after BASE_PANEL_HEIGHT is set, so overrides can size views from it;
        // delegate must already be set by a, or the next call throws a NullPointerException.
        setupUI(savedInstanceState);
        this.delegate.onEditorAttached(this);
    }

    protected void setupUI(Bundle savedInstanceState) {

    }

    @Override
    public void a(Context context) {
        super.a(context);
        if (context instanceof Delegate) {
            delegate = (Delegate) context;
            this.project = delegate.getProject();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement Delegate");
        }
    }

    @Override
    public void A() {
        super.A();
        endRunningAnimators();
        this.project = null;
        delegate = null;
    }

    /**
     * Only records the panel as bottomPanel and returns an empty AnimatorSet for subclasses to
     * fill; expand is not read here.
     */
    public AnimatorSet createPanelAnimator(@NonNull View panelView, boolean expand) {
        bottomPanel = panelView;
        return new AnimatorSet();
    }

    /**
     * Keeps at most one animation in currentAnimator: a running one is ended first, which jumps it
     * to its end values.
     */
    protected void startAnimator(Animator animator) {
        endRunningAnimators();
        currentAnimator = animator;
        currentAnimator.start();
    }

    /**
     * currentAnimator is cleared only when it was still running; a finished one stays referenced
     * until it is replaced.
     */
    protected void endRunningAnimators() {
        if (currentAnimator != null && currentAnimator.isRunning()) {
            currentAnimator.end();
            currentAnimator = null;
        }
    }

    public boolean isBackEnabled() {
        return true;
    }
    public boolean isTitleOverridden(String source) {
        return false;
    }
    public int getTitleResId() {
        return R.string.toolbar_title_edit;
    }
    @Override
    public void onPopupPositiveClick(String source, DialogFragment fragment) {}
    @Override
    public void onPopupNegativeClick(String source, DialogFragment fragment) {}
    @Override
    public void onPopupDismissed(String source, DialogFragment fragment) {}
    @Override
    public void onPopupViewCreated(String source, DialogFragment fragment, View dialogView) {}
    public boolean shouldHandleBack(boolean allow) {
        return false;
    }
}
