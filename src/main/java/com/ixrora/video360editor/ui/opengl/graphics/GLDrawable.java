/*
 * The contract shared by every drawable: draw with a matrix, recolour, release.
 */
package com.ixrora.video360editor.ui.opengl.graphics;

import com.ixrora.video360editor.model.Color;

public interface GLDrawable {

    void draw(float[] mvpMatrix);

    void setColor(Color color);

    void release();
}
