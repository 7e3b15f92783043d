// Stand-in for recyclerview-animators' ScaleInAnimator (the library is not served in this build).
// It keeps RecyclerView's DefaultItemAnimator behaviour: added items fade in, removed items fade
// out and moved items slide to their new place.
package jp.wasabeef.recyclerview.animators;

import android.support.v7.widget.DefaultItemAnimator;

public class ScaleInAnimator extends DefaultItemAnimator {
}
