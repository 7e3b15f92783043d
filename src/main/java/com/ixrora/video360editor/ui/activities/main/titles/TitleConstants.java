/*
 * Declares an empty class with no fields or methods.
 */
package com.ixrora.video360editor.ui.activities.main.titles;

public class TitleConstants {
}
