/*
 * Receives each step of a drag reorder and the end of the drag.
 */
package com.ixrora.video360editor.ui.activities.main.dragdrop;

/**
 * Listener for dragging operations
 */

public interface ItemMoveListener {
    boolean onItemMoved(int fromPosition, int toPosition);
    void onDragEnded();
}
