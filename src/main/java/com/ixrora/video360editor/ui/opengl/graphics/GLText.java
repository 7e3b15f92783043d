/*
 * Draws one line of text through a GLFont. The font is loaded from the app's assets with `text`,
 * while drawing uses `referenceText`, which GLMultiLineText replaces line by line. On
 * construction, applyScale sets the font's x and y scale so referenceText fills the given width
 * and height. getWidth and getHeight return those scale factors, which callers save and restore
 * through setScale.
 */
package com.ixrora.video360editor.ui.opengl.graphics;

import android.content.Context;

import com.ixrora.video360editor.model.Color;
import com.ixrora.video360editor.ui.opengl.graphics.font.GLFont;

// Purpose : Draw text as one line
public class GLText implements GLDrawable {

    // --- Properties ---

    private Context context;

    private GLFont font;

    private boolean alignRight;
    private boolean keepAspect;

    private int fontSize;

    private float width;
    private float height;

    private String text;
    /**
     * This string is both what gets drawn and what sets the width used for scaling; `text` is only
     * what the font is loaded with.
     */
    private String referenceText;

    private Color color;

    private float x;
    private float y;

    // --- Constructors ---

    public GLText(
            Context context,
            String text,
            int fontSize,
            Color color,
            String referenceText,
            float x,
            float y,
            float width,
            float fontBaseHeight,
            boolean alignRight,
            boolean keepAspect) {

        this.context = context;

        this.text = text;
        this.fontSize = fontSize;
        this.color = color;
        this.referenceText = referenceText;

        this.x = x;
        this.y = y;

        this.width = width;
        // The height given here is a target height for the font, not a scale factor, and
        // applyScale turns it into one.
        this.height = fontBaseHeight;

        this.alignRight = alignRight;
        this.keepAspect = keepAspect;

        font = new GLFont(
                context.getAssets());

        // This fontSize is passed to GLFont.load, along with the two constant arguments.
        font.load(
                text,
                fontSize,
                2,
                2);

        // Needs the font loaded first, because the scale is computed from its measured text width
        // and height.
        applyScale();
    }

    public static GLText copy(GLText sourceLabel) {
        GLText newLabel = new GLText(
                sourceLabel.context,
                sourceLabel.text,
                sourceLabel.fontSize,
                sourceLabel.color,
                sourceLabel.referenceText,
                sourceLabel.x,
                sourceLabel.y,
                sourceLabel.width,
                sourceLabel.height,
                sourceLabel.alignRight,
                sourceLabel.keepAspect);

        // The constructor's computed scale is replaced by the source's current scale, so a
        // shrunken line stays shrunken in the copy.
        newLabel.setScale(sourceLabel.getWidth(), sourceLabel.getHeight());

        return newLabel;
    }

    // --- Public methods ---

    @Override
    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public void draw(float[] vpMatrix) {
        font.begin(
                color.getRed(),
                color.getGreen(),
                color.getBlue(),
                color.getAlpha(),
                vpMatrix);

        // With alignRight, x is passed to drawRightAligned; otherwise it is passed to draw.
        if (alignRight) {
            font.drawRightAligned(
                    referenceText,
                    x,
                    y);
        } else {
            font.draw(
                    referenceText,
                    x,
                    y);
        }

        font.end();
    }

    @Override
    public void release() {
        font.release();
    }

    /**
     * The font is unloaded and reloaded with the new text at the same size. applyScale is not
     * called again here.
     */
    public void setText(String text) {
        this.text = text;

        font.unload();

        font.load(
                text,
                fontSize,
                2,
                2);
    }

    public void setReferenceText(String text) {
        referenceText = text;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getY() {
        return y;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getFontHeight() {
        return font.getHeight();
    }

    // --- Scaling to keep the text size ---

    public GLFont getFont() {
        return font;
    }

    /**
     * This returns the font's x scale factor, not a measured width.
     */
    public float getWidth() {
        return font.getScaleX();
    }

    public float getHeight() {
        return font.getScaleY();
    }

    public void setScale(float widthScale, float heightScale) {
        font.setScale(
                widthScale,
                heightScale);
    }

    /**
     * The scale is reset to 1 first, so the measurements below are taken at the unscaled size.
     */
    private void applyScale() {
        // Reset scale
        font.setScale(1.0f, 1.0f);

        // Check real font size
        float widthScale = 1;

        // A width of 0 or less means there is no width constraint, and the x scale stays 1.
        if (width > 0) {
            float fontReferenceWidth = font.getTextWidth(referenceText);

            // Example: a target width of 200 and a reference text measuring 100 give a widthScale
            // of 2.
            widthScale = width / fontReferenceWidth;
        }

        float heightScale = 1;
        if (height > 0) {
            float fontHeight = font.getHeight();

            // Example: a target height of 30 and a font height of 20 give a heightScale of 1.5.
            heightScale = height / fontHeight;
        }

        // Keep the aspect ratio, based on the width when one is given
        if (keepAspect) {
            // With keepAspect, the width scale wins when a width is given: in the example above
            // both scales become 2. When no width is given, both scales take the height scale.
            if (width <= 0) {
                widthScale = heightScale;
            } else {
                heightScale = widthScale;
            }
        }

        // Apply the scale
        font.setScale(
                widthScale,
                heightScale);
    }
}
