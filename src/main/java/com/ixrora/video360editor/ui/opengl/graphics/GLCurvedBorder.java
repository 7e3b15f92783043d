/*
 * A GLTexture subclass that adds only a copy method; drawing comes entirely from the superclass.
 */
package com.ixrora.video360editor.ui.opengl.graphics;

import android.content.Context;

import com.ixrora.video360editor.model.Color;

public class GLCurvedBorder extends GLTexture {

    public GLCurvedBorder(float x, float y, float width, float height, Color color, Context context, int resourceId) {
        super(x, y, width, height, color, context, resourceId);
    }

    /**
     * The copy gets a new Color made from the source's colour, and shares the source's context and
     * resource id.
     */
    public static GLCurvedBorder copy(GLCurvedBorder curvedBorder) {
        return new GLCurvedBorder(
                curvedBorder.x,
                curvedBorder.y,
                curvedBorder.width,
                curvedBorder.height,
                new Color(curvedBorder.color),
                curvedBorder.context,
                curvedBorder.resourceId
        );
    }
}
