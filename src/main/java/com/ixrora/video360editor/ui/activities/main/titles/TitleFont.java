/*
 * Maps each title font to a path under fonts/, which toString returns.
 */
package com.ixrora.video360editor.ui.activities.main.titles;

public enum  TitleFont {
    ARIAL_BLACK("arial_black"),
    GILL_SANS_MT("gill_sans_mt"),
    AGENCY_FB("agency_fb"),
    ACME_FONT("acme");

    private final String value;

    TitleFont(String font) {
        // ACME_FONT, for example, yields "fonts/acme.ttf".
        value = "fonts/"+font+".ttf";
    }

    @Override
    public String toString() {
        return value;
    }
}
