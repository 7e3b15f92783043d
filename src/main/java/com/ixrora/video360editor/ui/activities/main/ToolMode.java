package com.ixrora.video360editor.ui.activities.main;

/**
 * Tool mode
 */
enum ToolMode {
    /**
     * Declaration order sets each constant's ordinal(), so reordering changes those values.
     */
    NONE,   // Default mode
    TRIM,   // Trimming mode
    SORT    // Sorting mode
}
