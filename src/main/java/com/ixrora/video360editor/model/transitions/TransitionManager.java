/*
 * Keeps the list of transitions between consecutive media and answers per-frame and per-clip
 * timing questions about them. A renderer calls computeResult once per frame. The manager finds
 * the first transition active for that media and frame and asks it for a TransitionResult. It uses
 * the previous call's result to flag when a transition starts and to emit one finished marker when
 * it ends, so calls are expected in frame order. getVisibleStart and getVisibleEnd widen a clip's
 * timeline range by the overlap of its transitions, and updateTransitions re-links the list after
 * the media order changes.
 */
package com.ixrora.video360editor.model.transitions;

import com.ixrora.video360editor.model.Color;
import com.ixrora.video360editor.model.Graphic;
import com.ixrora.video360editor.model.transitions.model.Transition;

import java.util.ArrayList;
import java.util.List;

public class TransitionManager {

    public static final float FULL_PROGRESS = 1f;
    public static final float NO_PROGRESS = 0f;
    public static final Color WHITE = new Color(1f, 1f, 1f, 1f);
    public static final Color TRANSPARENT_WHITE = new Color(1f, 1f, 1f, 0f);
    public static final Color BLACK = new Color(0f, 0f, 0f, 1f);
    private ArrayList<Transition> transitions = new ArrayList<>();
    /**
     * Result of the previous computeResult call, including null; it decides the started and
     * finished flags of the next call.
     */
    private TransitionResult lastResult = null;

    public TransitionManager() {
    }

    public TransitionResult computeResult(Graphic media, int frame) {
        TransitionResult result;
        Transition transition = findTransitionAt(media, frame);
        if (transition != null) {
            result = transition.resultAt(media, frame);
            // Started is set only on the first non-null result after a null one. Example: frames
            // 90, 91 and 92 give null, a result and a result; only the result for 91 has started
            // true.
            if (lastResult == null && result != null)
                result.setStarted(true);
        } else
            result = null;
        // When a transition stops producing results, one empty result with finished true is
        // returned. On the following call lastResult is that marker, so null is returned again
        // instead of a second marker.
        if (lastResult != null && result == null && !lastResult.isFinished()) {
            result = new TransitionResult();
            result.setFinished(true);
        }

        lastResult = result;
        return result;
    }

    public void addTransition(Transition transition) {
        transitions.add(transition);
    }

    public void removeTransitionFor(Graphic media) {
        Transition transition = findTransitionFor(media);
        if (transition != null)
            transitions.remove(transition);
    }

    public int getVisibleStart(Graphic media) {
        int start = media.getTimelineStart();
        Transition incomingTransition = findIncomingTransition(media);
        // Only the transition whose second media is this one counts. A 30-frame crossfade into a
        // clip starting at 100 gives 70; a fade with zero overlap leaves 100.
        if (incomingTransition != null)
            start -= incomingTransition.getOverlap();
        return start;
    }

    /**
     * Falls back to the raw timeline start when there is no manager; visibleEndOf does the same
     * for the end.
     */
    public static int visibleStartOf(TransitionManager manager, Graphic g) {
        if (manager != null)
            return manager.getVisibleStart(g);
        else
            return g.getTimelineStart();
    }

    public int getVisibleEnd(Graphic media) {
        int end = media.getTimelineEnd();
        Transition overflowTransition = findTransitionFor(media);
        if (overflowTransition != null)
            end += overflowTransition.getOverlap();
        return end;
    }

    public static int visibleEndOf(TransitionManager manager, Graphic g) {
        if (manager != null)
            return manager.getVisibleEnd(g);
        else
            return g.getTimelineEnd();
    }

    public Transition findTransitionFor(Graphic media) {
        Transition foundTransition = null;
        // Returns the first transition whose first media equals the given one, or null. If several
        // match, only the first is found here or removed by removeTransitionFor.
        for (Transition t : transitions)
            if (t.startsWith(media)) {
                foundTransition = t;
                break;
            }
        return foundTransition;
    }

    public void updateTransitions(List<Graphic> medias) {
        ArrayList<Transition> availableTransitions = new ArrayList<>();
        // Each media except the last keeps its transition, if any, and gets its successor as
        // second media. Transitions for media no longer listed or now last are dropped. Example:
        // [A, B, C] with transitions on A and C keeps only A's, now ending with B. A null or empty
        // list leaves no transitions.
        if (medias != null)
            for (int i = 0; i < medias.size() - 1; i++) {
                Transition t = findTransitionFor(medias.get(i));
                if (t != null) {
                    t.setSecondMedia(medias.get(i + 1));
                    availableTransitions.add(t);
                }

            }
        transitions = availableTransitions;
    }

    public void clearTransitions() {
        transitions.clear();

    }

    //========================= PRIVATE =====================//
    private Transition findTransitionAt(Graphic media, int frameIndex) {
        Transition foundTransition = null;
        // The first match in list order wins, so overlapping active transitions for one media are
        // never combined.
        for (Transition t : transitions)
            if (t.isActiveAt(media, frameIndex)) {
                foundTransition = t;
                break;
            }
        return foundTransition;

    }

    private Transition findIncomingTransition(Graphic media) {
        Transition foundTransition = null;
        for (Transition t : transitions)
            if (t.endsWith(media)) {
                foundTransition = t;
                break;
            }
        return foundTransition;
    }


}
