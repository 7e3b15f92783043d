package com.ixrora.video360editor.ui.activities.main.dragdrop;

/**
 * Used for animating drag progress
 */

public interface DragAnimatable {
    /**
     * onDragSelected runs when a drag starts on the holder, and onDragCleared when it is released.
     */
    void onDragSelected();
    void onDragCleared();
}
