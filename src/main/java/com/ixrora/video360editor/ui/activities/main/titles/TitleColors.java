/*
 * Holds a start and end color that cannot be changed after construction and are passed together to
 * TitleScene.setColors.
 */
package com.ixrora.video360editor.ui.activities.main.titles;

import com.ixrora.video360editor.model.Color;

public class TitleColors {

    private Color startColor;
    private Color endColor;

    public TitleColors(Color startColor, Color endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
    }

    public Color getStartColor() {
        return startColor;
    }

    public Color getEndColor() {
        return endColor;
    }

}
