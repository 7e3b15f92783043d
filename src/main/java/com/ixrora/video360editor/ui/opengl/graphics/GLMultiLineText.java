/*
 * Lays a string out as up to maxLines GLText lines that fit a fixed line width, centred vertically
 * around the first label's y. layoutText asks UtilsString.wrapText to wrap the text. If the result
 * says the text does not fit, it either shrinks the font scale by 10% or drops the last character,
 * then calls itself again until the wrap fits. Line objects are added by copying the previous
 * line, and surplus ones are released and removed. Colour, x and drawing apply to every line.
 */
package com.ixrora.video360editor.ui.opengl.graphics;

import com.ixrora.video360editor.model.Color;
import com.ixrora.video360editor.ui.opengl.graphics.font.GLFont;
import com.ixrora.video360editor.utils.UtilsString;

import java.util.ArrayList;
import java.util.List;

// Purpose : Represents a multi-line text
public class GLMultiLineText implements GLDrawable {

    // --- Properties ---

    private List<GLText> lines;

    /**
     * The maximum width of one line, passed to wrapText. It is not the width of the whole block.
     */
    private float width;
    private int maxLines;

    private float originY;

    /**
     * These hold the font scale factors of the first label, as returned by GLText.getWidth and
     * getHeight, not pixel sizes.
     */
    private float originalWidth;
    private float originalHeight;

    /**
     * The scale that is currently applied, and the one restored before a truncation retry.
     */
    private float currentWidth;
    private float currentHeight;

    // --- Constructors ---

    private GLMultiLineText(float width, int maxLines) {
        this.width = width;
        this.maxLines = maxLines;
        lines = new ArrayList<>();
    }

    public GLMultiLineText(GLText label, float lineWidth, int maxLines) {
        this(
                lineWidth,
                maxLines);

        // The y of the first label when the object was built, used as the vertical centre of all
        // laid-out lines.
        originY = label.getY();

        lines.add(
                label);

        originalWidth = label.getWidth();
        originalHeight = label.getHeight();

        currentWidth = originalWidth;
        currentHeight = originalHeight;
    }

    /**
     * Lines are deep-copied with GLText.copy, but the current scale is reset to the source's
     * original scale rather than its current one.
     */
    public static GLMultiLineText copy(GLMultiLineText sourceLabel) {
        GLMultiLineText newMultiText = new GLMultiLineText(
                sourceLabel.width,
                sourceLabel.maxLines);

        for (GLText sourceText : sourceLabel.lines) {
            newMultiText.lines.add(
                    GLText.copy(sourceText));
        }

        newMultiText.originY = sourceLabel.originY;

        newMultiText.originalWidth = sourceLabel.originalWidth;
        newMultiText.originalHeight = sourceLabel.originalHeight;

        newMultiText.currentWidth = sourceLabel.originalWidth;
        newMultiText.currentHeight = sourceLabel.originalHeight;

        return newMultiText;
    }

    // --- Setters ---

    public void setX(float x) {
        for (GLText line : lines) {
            line.setX(x);
        }
    }

    public void setText(String text) {
        layoutText(text, true);
    }

    /**
     * Unlike setText, this reloads every line's font with the full text and does not wrap, rescale
     * or reposition the lines.
     */
    public void updateText(String text) {
        for (GLText line : lines) {
            line.setText(text);
        }
    }

    // --- Implementation GLDrawable ---

    @Override
    public void setColor(Color color) {
        for (GLText line : lines) {
            line.setColor(color);
        }
    }

    @Override
    public void draw(float[] vpMatrix) {
        for (GLText line : lines) {
            line.draw(vpMatrix);
        }
    }

    @Override
    public void release() {
        for (GLText line : lines) {
            line.release();
        }
    }

    // --- Scaling to keep the text size ---

    private void setScale(float widthScale, float heightScale) {
        for (GLText line : lines) {
            line.setScale(widthScale, heightScale);
        }
    }

    private void layoutText(String text, boolean reapplyOriginalSize){
        // Retrieve the first line and its font
        GLText label = lines.get(0);
        GLFont font = label.getFont();

        // Layout as if label was at the scale of the original label
        if (reapplyOriginalSize) {
            // Scaling back to the original first means each new text starts at full size and only
            // shrinks as far as it needs to.
            setScale(
                    originalWidth,
                    originalHeight);

            currentWidth = originalWidth;
            currentHeight = originalHeight;
        }

        // Wrap the text into lines
        UtilsString.WrapResult wrapResult = UtilsString.wrapText(
                font,
                text,
                maxLines,
                width,
                null,
                true);

        // The wrapped lines can be more than maxLines; the count is capped below.
        List<String> texts = wrapResult.getLines();
        int currentNumberOfLines = lines.size();
        int newNumberOfLines = texts.size();

        // Limit text to visible lines
        if (newNumberOfLines > maxLines) {
            newNumberOfLines = maxLines;
        }

        // Remove the extra lines
        if (currentNumberOfLines > newNumberOfLines) {
            // Lines are removed from the end backwards, so the indices still to be visited do not
            // shift.
            for (int i = currentNumberOfLines - 1; i >= newNumberOfLines; i--) {
                lines.get(i).release();
                lines.remove(i);
            }
        }

        // Set text for each line
        for (int i = 0; i < newNumberOfLines; i++) {
            // Existing lines only get new drawn text; lines beyond the current count are copied
            // from the previous line, so they inherit its font, scale and x.
            if (i < currentNumberOfLines) {
                lines.get(i).setReferenceText(
                        texts.get(i));
            } else {
                GLText newText = GLText.copy(
                        lines.get(i - 1));

                newText.setReferenceText(
                        texts.get(i));

                lines.add(
                        newText);
            }
        }

        // Should reduce the size?
        if (wrapResult.shouldResize()) {
            // Should remove the last character?
            if (wrapResult.shouldTruncate()) {
                // Restore the current size
                setScale(
                        currentWidth,
                        currentHeight);

                // Reduce text and retest
                String reducedText = text.substring(
                        0,
                        text.length() - 1);

                // Each retry is one character shorter; the recursion stops when wrapText no longer
                // asks for a resize.
                layoutText(
                        reducedText,
                        false);

            } else {
                // Text does not fit, reduce the scale and retest
                setScale(
                        label.getWidth() * 0.9f,
                        label.getHeight() * 0.9f);

                // The reduced scale is recorded as current, so a later truncation retry restores
                // this size and not the original one.
                currentWidth = label.getWidth();
                currentHeight = label.getHeight();

                layoutText(
                        text,
                        false);
            }

            // After a retry, positioning was already done by the inner call, so this call stops
            // here.
            return;
        }

        if (reapplyOriginalSize) {
            currentWidth = originalWidth;
            currentHeight = originalHeight;
        }

        // We have a good size, lets position the text lines
        float fontHeight = lines.get(0).getFontHeight();
        // The lines are centred on originY. Example: 3 lines, font height 20, originY 100 gives
        // startY 120, so the lines sit at 120, 100 and 80.
        float startY = originY + (newNumberOfLines - 1) * fontHeight / 2.0f;

        // Set the Y Coordinates for each line
        for (int i = 0; i < newNumberOfLines; i++) {
            float y = startY - i * fontHeight;

            lines.get(i).setY(y);
        }
    }
}
