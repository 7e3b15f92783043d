/*
 * Draws a rectangular outline as four solid GLRectangle strips that lie inside the given bounds,
 * each one thickness wide. Drawing, colour and release are all passed on to the four strips in one
 * list. Only the horizontal position can be changed after construction; the strips are moved in
 * step so the shape holds.
 */
package com.ixrora.video360editor.ui.opengl.graphics;

import com.ixrora.video360editor.model.Color;

import java.util.ArrayList;
import java.util.List;

public class GLBorder implements GLDrawable {

    private float x;
    private float y;
    private float width;
    private float height;
    private Color color;
    private float thickness;

    private List<GLDrawable> edges;
    private GLRectangle topEdge;
    private GLRectangle bottomEdge;
    private GLRectangle leftEdge;
    private GLRectangle rightEdge;

    public GLBorder(float x, float y, float width, float height, Color color, float thickness) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.color = color;
        this.thickness = thickness;

        edges = new ArrayList<>();

        // Example: x=0, y=0, width 10, height 5, thickness 1 gives the top strip at y=4 and the
        // right strip at x=9. The side strips run the full height, so they overlap the corners.
        bottomEdge = new GLRectangle(x, y, width, thickness, color);
        leftEdge = new GLRectangle(x, y, thickness, height, color);
        topEdge = new GLRectangle(x, y + height - thickness, width, thickness, color);
        rightEdge = new GLRectangle(x + width - thickness, y, thickness, height, color);

        edges.add(bottomEdge);
        edges.add(leftEdge);
        edges.add(topEdge);
        edges.add(rightEdge);
    }

    public static GLBorder copy(GLBorder border) {
        // The same Color object is passed on, not a copy.
        return new GLBorder(border.x, border.y, border.width, border.height, border.color, border.thickness);
    }

    @Override
    public void release() {
        for (GLDrawable edge : edges) {
            edge.release();
        }
    }

    @Override
    public void draw(float[] mvpMatrix) {
        for (GLDrawable edge : edges) {
            edge.draw(mvpMatrix);
        }
    }

    @Override
    public void setColor(Color color) {
        this.color = color;

        bottomEdge.setColor(color);
        leftEdge.setColor(color);
        topEdge.setColor(color);
        rightEdge.setColor(color);
    }

    public void setCenterX(float x) {
        setX(x - width / 2);
    }

    /**
     * The right strip keeps its offset of width minus thickness. The y positions are not changed.
     */
    public void setX(float x) {
        this.x = x;

        bottomEdge.setX(x);
        leftEdge.setX(x);
        topEdge.setX(x);
        rightEdge.setX(x + width - thickness);
    }
}
