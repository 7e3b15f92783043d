/*
 * Package-private enum of three constants, NONE, TRIM and SORT, with no fields.
 */
package com.ixrora.video360editor.ui.activities.main;

enum SubMenu3 {
    NONE,
    TRIM,
    SORT,
}
