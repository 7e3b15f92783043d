/*
 * Keeps a set of other n fragments that register with the root n it finds when attached, and drops
 * that registration again in o(). The overridden hooks h, k and m call a, b and c on the S object
 * passed to the constructor, in that one-to-one order. onLowMemory reaches R only after a(h_2) has
 * set it.
 */
package com.bumptech.glide.d;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v4.app.Fragment;

import com.bumptech.glide.h_2;

import java.util.HashSet;

/**
 * Fragment that forwards its lifecycle callbacks to an {@link com.bumptech.glide.d.a_2}
 * and its low-memory events to an {@link h_2}.
 */
public class n extends Fragment {

    private final com.bumptech.glide.d.a_2 S;
    /**
     * Other n fragments that named this one as their root; being a set, a repeated registration
     * leaves a single entry.
     */
    private final HashSet<n> U = new HashSet<n>();
    private h_2 R;
    private n V;
    private final l T = new a_2();

    @SuppressLint("ValidFragment")
    public n(com.bumptech.glide.d.a_2 a_) {
        S = a_;
    }

    public n() {
        this(new com.bumptech.glide.d.a_2());
    }

    public void a(h_2 h) {
        R = h;
    }

    com.bumptech.glide.d.a_2 S() {
        return S;
    }

    public h_2 T() {
        return R;
    }

    public l U() {
        return T;
    }

    private void a(n n) {
        U.add(n);
    }

    private void b(n n) {
        U.remove(n);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        V = k.a().a(c().e());
        // When the lookup returns this fragment, it is itself the root and does not add itself to
        // its own set.
        if (V != this) {
            V.a(this);
        }
    }

    @Override
    public void o() {
        super.o();
        // V is null if onAttach never ran; clearing it afterwards keeps a second call from
        // removing this fragment twice.
        if (V != null) {
            V.b(this);
            V = null;
        }
    }

    @Override
    public void h() {
        super.h();
        S.a();
    }

    @Override
    public void k() {
        super.k();
        S.b();
    }

    @Override
    public void m() {
        super.m();
        S.c();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // With no handler set, low-memory events are dropped.
        if (R != null) {
            R.a();
        }
    }

    private class a_2 implements l {
    }
}
