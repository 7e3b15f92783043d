/*
 * Renders a title card with OpenGL ES 2.0. It draws five copies of a border (flat or curved) and a
 * multi-line text, centred at x = -w/2, -w/4, 0, w/4 and w/2 for view width w. An optional
 * translucent graphic texture is kept at the head of the shared drawables list, so it is drawn
 * first and lies underneath. The constructor and every later call issue GL commands, so they need
 * a current GL context. resize computes sizes, builds the combined matrix and creates the borders
 * and texts; until it runs, drawables holds at most the graphic. The editing setters push changes
 * into the elements already built, and release frees the GL resources of all of them.
 */
package com.ixrora.video360editor.ui.activities.main.titles;

import android.content.Context;
import android.opengl.Matrix;

import com.ixrora.video360editor.R;
import com.ixrora.video360editor.model.Color;
import com.ixrora.video360editor.model.Graphic;
import com.ixrora.video360editor.ui.opengl.GLUtilsInternal;
import com.ixrora.video360editor.ui.opengl.graphics.GLBorder;
import com.ixrora.video360editor.ui.opengl.graphics.GLCurvedBorder;
import com.ixrora.video360editor.ui.opengl.graphics.GLDrawable;
import com.ixrora.video360editor.ui.opengl.graphics.GLMultiLineText;
import com.ixrora.video360editor.ui.opengl.graphics.GLText;
import com.ixrora.video360editor.ui.opengl.graphics.GLTexture;

import java.util.ArrayList;
import java.util.List;

import static android.opengl.GLES20.GL_BLEND;
import static android.opengl.GLES20.GL_COLOR_BUFFER_BIT;
import static android.opengl.GLES20.GL_ONE_MINUS_SRC_ALPHA;
import static android.opengl.GLES20.GL_SRC_ALPHA;
import static android.opengl.GLES20.glBlendFunc;
import static android.opengl.GLES20.glClear;
import static android.opengl.GLES20.glClearColor;
import static android.opengl.GLES20.glEnable;
import static android.opengl.GLES20.glViewport;

public class TitleScene {

    /**
     * Combined projection-times-view matrix given to every drawable in draw; it is rebuilt only by
     * updateMatrices, so it stays all zeros until the first resize.
     */
    private final float[] mvpMatrix = new float[16];
    private float[] viewMatrix = new float[16];
    private float[] projectionMatrix = new float[16];

    private Context context;

    private Color whiteColor;
    private Color blackColor;

    private Color foregroundColor;
    private Color backgroundColor;

    private Color translucentWhite;

    /**
     * Placeholder size until resize runs; every element position and size is derived from these
     * values.
     */
    private float viewWidth = 100;
    private float viewHeight = 100;

    /**
     * Scene-unit sizes set by updateSizes and read when the elements are built, so they must be
     * computed before buildElements.
     */
    private float borderWidth;
    private float borderHeight;
    private float borderStrokeWidth;
    private float textSize;
    private float zoom;

    private boolean curved;
    private boolean showBorders;

    private TitleColors colors;
    private TitleFont font;
    private String text;
    private Graphic graphic;

    private GLBorder leftBorder;
    private GLBorder rightBorder;
    private GLBorder centerBorder;
    private GLBorder farLeftBorder;
    private GLBorder farRightBorder;

    private GLMultiLineText leftText;
    private GLMultiLineText rightText;
    private GLMultiLineText centerText;
    private GLMultiLineText farLeftText;
    private GLMultiLineText farRightText;

    private GLTexture graphicTexture;

    /**
     * Render list in draw order; flatBorders, curvedBorders and texts group the same objects by
     * kind so the setters and buildElements can reach them without type checks.
     */
    private List<GLDrawable> drawables;
    private List<GLDrawable> flatBorders;
    private List<GLDrawable> curvedBorders;
    private List<GLDrawable> texts;

    /**
     * Starts white on black with an empty text, visible borders and the ARIAL_BLACK font; the
     * clear colour is set here so the first frame already uses the background.
     */
    public TitleScene(Context context) {
        this.context = context;

        whiteColor = new Color(1, 1, 1, 1);
        blackColor = new Color(0, 0, 0, 1);

        foregroundColor = whiteColor;
        backgroundColor = blackColor;

        translucentWhite = new Color(1, 1, 1, 0.5F);

        showBorders = true;

        font = TitleFont.ARIAL_BLACK;
        text = "";

        drawables = new ArrayList<>();
        flatBorders = new ArrayList<>();
        texts = new ArrayList<>();
        curvedBorders = new ArrayList<>();

        // Standard source-over alpha blending, so the half-transparent graphic and the text edges
        // mix with whatever was drawn before them.
        glEnable(GL_BLEND);
        GLUtilsInternal.checkGlError("TitleScene 0");
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        GLUtilsInternal.checkGlError("TitleScene 1");

        applyBackground();
    }

    /**
     * Order matters: updateSizes must come before buildElements because the new borders and texts
     * copy borderWidth, borderHeight and textSize, and updateMatrices uses the zoom just stored.
     */
    public void resize(int width, int height, float zoom, boolean curved) {
        viewWidth = width;
        viewHeight = height;
        this.curved = curved;
        this.zoom = zoom;

        updateSizes();
        updateMatrices();
        buildElements();
    }

    public void draw() {
        // The clear uses the colour last passed to glClearColor; applyBackground then sets it
        // again for the next clears.
        glClear(GL_COLOR_BUFFER_BIT);
        GLUtilsInternal.checkGlError("draw 0");

        applyBackground();

        // List order is draw order; because the graphic is inserted at index 0, it is drawn before
        // the borders and texts.
        for (GLDrawable drawable : drawables) {
            // Draw element if it's not null, skipping borders when they are hidden
            if (drawable != null && (showBorders || !(drawable instanceof GLBorder) && !(drawable instanceof GLCurvedBorder))) {
                drawable.draw(mvpMatrix);
            }
        }
    }

    /**
     * Releases GL resources but leaves all lists filled, so the scene should not be drawn again
     * afterwards.
     */
    public void release() {
        for (GLDrawable drawable : drawables) {
            if (drawable != null) {
                drawable.release();
            }
        }

        // A graphic taken out of the scene is kept for re-adding, so it is not in drawables.
        if (graphicTexture != null && !drawables.contains(graphicTexture)) {
            graphicTexture.release();
        }
    }

    // ----- Editing ----- //

    public void setText(String text) {
        // Before the first resize, texts is empty and the value is only stored; buildTexts picks
        // it up later.
        this.text = text;

        for (GLDrawable drawable : texts) {
            GLMultiLineText glMultiLineText = (GLMultiLineText) drawable;
            glMultiLineText.setText(text);
        }
    }

    public void setFont(TitleFont font) {
        this.font = font;

        for (GLDrawable drawable : texts) {
            GLMultiLineText glMultiLineText = (GLMultiLineText) drawable;
            // The font is passed by its toString() name, the same way buildTexts passes it.
            glMultiLineText.setFont(font.toString());
        }
    }

    /**
     * Four cases, traced: the first call with graphic g creates a texture at index 0. Calling
     * again with null removes it from the list but keeps it, without releasing it. Calling with g
     * again re-adds that same texture. Calling with a different g2 releases the old texture and
     * builds a new one. The texture spans x from -w/2 to w/2 and y from -w/4 to w/4, so w = 1000
     * gives a 1000 by 500 rectangle. It is sized from the width at creation time, and resize does
     * not rebuild it.
     */
    public void setGraphic(Graphic graphic) {
        // Should the texture be created
        boolean create = this.graphic == null && graphic != null;
        // Should the texture be replaced by a new and updated one
        boolean replace = this.graphic != null && this.graphic != graphic && graphic != null;
        // Should the texture be removed from the scene
        boolean remove = this.graphic != null && graphic == null;
        // Should the texture be added to the scene (but without recreating it)
        boolean add = graphic == this.graphic && graphic != null;

        // Delete the old texture from GL
        if (replace) {
            graphicTexture.release();
        }

        // Remove the texture from the scene
        if (replace || remove) {
            drawables.remove(graphicTexture);
        }

        // Add it to the scene
        if (add && !drawables.contains(graphicTexture)) {
            drawables.add(0, graphicTexture);
        }

        // Create the texture
        if (create || replace) {
            // this.graphic is assigned only here, so after a removal it still holds the old
            // graphic; that is what lets a later call with the same graphic take the add branch.
            this.graphic = graphic;

            graphicTexture = new GLTexture(
                    context,
                    -viewWidth / 2,
                    -(viewWidth / 2) / 2,
                    viewWidth,
                    (viewWidth / 2),
                    translucentWhite,
                    graphic,
                    true);
            drawables.add(0, graphicTexture);
        }
    }

    public void setShowBorders(boolean showBorders) {
        this.showBorders = showBorders;
    }

    public void setColors(TitleColors colors) {
        // colors must be non-null, since it is dereferenced right away.
        this.colors = colors;

        // Set new values to color
        backgroundColor = colors.getBackgroundColor();
        foregroundColor = colors.getForegroundColor();

        // Apply background color
        applyBackground();

        // Set colors to borders
        for (GLDrawable border : flatBorders) {
            border.setColor(foregroundColor);
        }

        for (GLDrawable border : curvedBorders) {
            border.setColor(foregroundColor);
        }

        // Set colors to texts
        for (GLDrawable textDrawable : texts) {
            textDrawable.setColor(foregroundColor);
        }

        // Set new color to the image opacity
        if (graphicTexture != null) {
            // The graphic keeps the fixed half-transparent white tint whatever the palette, so
            // only its opacity is applied.
            graphicTexture.setColor(translucentWhite);
        }
    }

    // ----- Initialization ----- //

    private void updateSizes() {
        // Border dimensions
        borderHeight = (int) (viewWidth / 2 * 0.1F);
        borderWidth = (int) (borderHeight * 3);
        borderStrokeWidth = (int) (borderHeight * 0.035F);

        // Text metrics
        textSize = (int) (borderHeight * 0.3F);
    }

    /**
     * The frustum keeps the aspect ratio. The view matrix is then set by orthoM to a square of
     * half-size min(w, h) / (2 * zoom); for 1080x1920 at zoom 1 that is ±540, and zoom 2 halves it
     * to ±270, showing the scene twice as large.
     */
    private void updateMatrices() {
        GLUtilsInternal.checkGlError("initOpenGLView 0");
        glViewport(0, 0, (int) viewWidth, (int) viewHeight);
        GLUtilsInternal.checkGlError("initOpenGLView width : " + viewWidth + " height : " + viewHeight);
        float ratio = viewWidth / viewHeight;

        // Landscape stretches the x range to ±ratio, e.g. 1920x1080 gives ±1.78; portrait instead
        // shrinks the y range to ±1/ratio.
        if (viewWidth > viewHeight) {
            Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -1, 1, 1, 10);
        } else {
            Matrix.frustumM(projectionMatrix, 0, -1, 1, -1 / ratio, 1 / ratio, 1, 10);
        }

        Matrix.setIdentityM(viewMatrix, 0);

        // zoom
        float maxSize = Math.min(viewWidth, viewHeight);
        float max = maxSize / (2 * zoom);

        Matrix.orthoM(viewMatrix, 0, -max, max, -max, max, .0001f, 100);

        // matrix projection and view
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
    }

    /**
     * Old borders and texts are released and removed before rebuilding, so repeated resize calls
     * neither duplicate nor leak them; graphicTexture is in none of the three lists and survives.
     */
    private void buildElements() {
        // Drop the elements of a previous build
        List<GLDrawable> old = new ArrayList<>(flatBorders);
        old.addAll(curvedBorders);
        old.addAll(texts);
        for (GLDrawable drawable : old) {
            drawable.release();
        }
        drawables.removeAll(old);
        flatBorders.clear();
        curvedBorders.clear();
        texts.clear();

        // Create new borders
        if (curved) {
            buildCurvedBorders();
        } else {
            buildBorders();
        }

        // Create new texts
        buildTexts();
    }

    /**
     * The four copies take the centre border's size, stroke and colour and are then moved; for
     * viewWidth 2000 their centres are -1000, -500, 0, 500 and 1000.
     */
    private void buildBorders() {
        // Center border
        float borderOffset = -(borderWidth / 2);

        centerBorder = new GLBorder(
                borderOffset,
                -(borderHeight / 2),
                borderWidth,
                borderHeight,
                foregroundColor,
                borderStrokeWidth);

        // Far left border
        farLeftBorder = GLBorder.copy(centerBorder);
        farLeftBorder.setCenterX(-(viewWidth / 2));

        // Left border
        leftBorder = GLBorder.copy(centerBorder);
        leftBorder.setCenterX(-(viewWidth / 4));

        // Far right border
        farRightBorder = GLBorder.copy(centerBorder);
        farRightBorder.setCenterX((viewWidth / 2));

        // Right border
        rightBorder = GLBorder.copy(centerBorder);
        rightBorder.setCenterX((viewWidth / 4));

        // Add elements to the drawables list so that they can be drawn
        flatBorders.add(centerBorder);
        flatBorders.add(farLeftBorder);
        flatBorders.add(leftBorder);
        flatBorders.add(farRightBorder);
        flatBorders.add(rightBorder);

        drawables.addAll(flatBorders);
    }

    /**
     * Curved borders are 20% larger than flat ones, e.g. 300x100 becomes 360x120, and their shape
     * comes from a drawable resource.
     */
    private void buildCurvedBorders() {
        // Calculate border size
        float factor = 1.2F;
        float curvedWidth = borderWidth * factor;
        float curvedHeight = borderHeight * factor;

        // Center border
        float borderOffset = -(curvedWidth / 2);

        GLCurvedBorder centerBorder = new GLCurvedBorder(
                borderOffset,
                -(curvedHeight / 2),
                curvedWidth,
                curvedHeight,
                foregroundColor,
                context,
                R.drawable.ic_curved_square);

        // Far left border
        GLCurvedBorder farLeftBorder = GLCurvedBorder.copy(centerBorder);
        farLeftBorder.setCenterX(-(viewWidth / 2));

        // Left border
        GLCurvedBorder leftBorder = GLCurvedBorder.copy(centerBorder);
        leftBorder.setCenterX(-(viewWidth / 4));

        // Far right border
        GLCurvedBorder farRightBorder = GLCurvedBorder.copy(centerBorder);
        farRightBorder.setCenterX((viewWidth / 2));

        // Right border
        GLCurvedBorder rightBorder = GLCurvedBorder.copy(centerBorder);
        rightBorder.setCenterX((viewWidth / 4));

        // Add elements to the drawables list so that they can be drawn
        curvedBorders.add(centerBorder);
        curvedBorders.add(farLeftBorder);
        curvedBorders.add(leftBorder);
        curvedBorders.add(farRightBorder);
        curvedBorders.add(rightBorder);

        drawables.addAll(curvedBorders);
    }

    /**
     * The text wraps to 94% of the border width (300 gives 282) so it fits inside the frame, and
     * the copies use the same x positions as the borders.
     */
    private void buildTexts() {
        GLText centerText = new GLText(context,
                font.toString(),
                64,
                foregroundColor,
                text,
                0,
                0,
                -1,
                textSize,
                true,
                true);
        this.centerText = new GLMultiLineText(centerText, borderWidth * 0.94F, 3);

        // Copy center text
        farLeftText = GLMultiLineText.copy(this.centerText);
        farLeftText.setPositionX(-(viewWidth / 2));

        leftText = GLMultiLineText.copy(this.centerText);
        leftText.setPositionX(-(viewWidth / 4));

        farRightText = GLMultiLineText.copy(this.centerText);
        farRightText.setPositionX((viewWidth / 2));

        rightText = GLMultiLineText.copy(this.centerText);
        rightText.setPositionX((viewWidth / 4));

        // Add elements to the drawables list so that they can be drawn
        texts.add(this.centerText);
        texts.add(farLeftText);
        texts.add(leftText);
        texts.add(farRightText);
        texts.add(rightText);

        drawables.addAll(texts);
    }

    // ----- Utils ----- //

    private void applyBackground() {
        // Set the background clear color
        glClearColor(backgroundColor.getRed(),
                backgroundColor.getGreen(),
                backgroundColor.getBlue(),
                backgroundColor.getAlpha());
        GLUtilsInternal.checkGlError("drawBackground 0");
    }


}
