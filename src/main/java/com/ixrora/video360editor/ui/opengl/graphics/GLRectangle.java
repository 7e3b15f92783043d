/*
 * Draws a flat, one-colour rectangle from a unit quad. A model matrix translates the quad to (x,
 * y) and scales it to width by height. The constructor fills direct vertex and index buffers and
 * compiles this instance's own shader program, so it must run on a thread with a current GL
 * context. draw joins the caller's view-projection matrix with the model matrix. release frees the
 * program and shaders.
 */
package com.ixrora.video360editor.ui.opengl.graphics;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.ixrora.video360editor.model.Color;
import com.ixrora.video360editor.ui.opengl.GLUtilsInternal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

// Purpose : Draw solid color rectangles given coordinates and color
public class GLRectangle implements GLDrawable {

    // --- Buffers ---

    private final FloatBuffer vertexBuffer;
    private final ShortBuffer drawListBuffer;

    // --- Vertices ---
    private static float vertices[] = { // X, Y, Z
            0.0f, 1.0f, 0.0f, // top left
            0.0f, 0.0f, 0.0f, // bottom left
            1.0f, 0.0f, 0.0f, // bottom right
            1.0f, 1.0f, 0.0f
            // top right
    };

    /**
     * Two triangles, 0-1-2 and 0-2-3, share the top-left to bottom-right diagonal to cover the
     * quad.
     */
    private final short drawOrder[] = {
            0, 1, 2,
            0, 2, 3
    }; // order to draw vertices

    // --- Handles ---

    private int program;

    private int colorHandle;
    private int positionHandle;
    private int mvpHandle;

    // --- Properties ---

    // Coordinates
    private float x;
    private float y;
    private float width;
    private float height;

    private float[] color = new float[4];

    /**
     * modelMatrix is rebuilt whenever x changes. mvpMatrix is scratch space refilled on every
     * draw.
     */
    private float[] modelMatrix = new float[16];
    private float[] mvpMatrix = new float[16];

    private int vertexShader;
    private int fragmentShader;

    // --- Shader code ---

    private final String vertexShaderCode =
            "precision highp float;" +
            "uniform mat4 uMVPMatrix;" +
            "attribute vec4 vPosition;" +
            "void main() {" +
            "  gl_Position = uMVPMatrix * vPosition;" +
            "}";

    private final String fragmentShaderCode =
            "precision mediump float;" +
            "uniform vec4 vColor;" +
            "void main() {" +
            "  gl_FragColor = vColor;" +
            "}";

    /**
     * The byte step between vertices, which matches the three floats per vertex read in draw.
     */
    private final int stride = 3 * 4; // 3 coordinates per vertex * 4 bytes per float

    // --- Constructors ---

    public GLRectangle(float x, float y, float width, float height, Color color) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;

        // The colour is stored as a four-float array, which draw passes straight to glUniform4fv.
        this.color = color.toArray();

        updateModelMatrix();

        // GL reads vertex data from native memory, so the buffers must be direct and in native
        // byte order, and rewound to position 0 before use.
        ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
        bb.order(ByteOrder.nativeOrder());

        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);

        ByteBuffer dlb = ByteBuffer.allocateDirect(drawOrder.length * 2);
        dlb.order(ByteOrder.nativeOrder());

        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(drawOrder);
        drawListBuffer.position(0);

        // Compiling here needs a current GL context, and loadShader throws if either shader fails
        // to compile.
        createProgram();
    }

    // --- Implementation GLDrawable ---

    @Override
    public void draw(float[] vpMatrix) {
        GLES20.glUseProgram(program);

        // The attribute and uniform locations are looked up again on every draw instead of being
        // cached.
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(
                positionHandle,
                3,
                GLES20.GL_FLOAT,
                false,
                stride,
                vertexBuffer);

        colorHandle = GLES20.glGetUniformLocation(program, "vColor");
        GLES20.glUniform4fv(colorHandle, 1, color, 0);

        mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        // The identity reset is overwritten by the multiply; the order vp times model applies the
        // rectangle's own transform first.
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, modelMatrix, 0);
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);

        GLES20.glDrawElements(
                GLES20.GL_TRIANGLES,
                drawOrder.length,
                GLES20.GL_UNSIGNED_SHORT,
                drawListBuffer);

        // The attribute array is disabled after drawing so later drawables that do not set it are
        // not affected.
        GLES20.glDisableVertexAttribArray(positionHandle);
    }

    @Override
    public void release() {
        GLUtilsInternal.releaseProgram(
                program,
                vertexShader,
                fragmentShader);
    }
    
    // --- Setters ---

    public void setX(float x) {
        this.x = x;

        updateModelMatrix();
    }

    @Override
    public void setColor(Color color) {
        this.color = color.toArray();
    }

    // --- OpenGL Support ---

    private void createProgram() {
        // Each rectangle compiles and links its own pair of shaders. The link status is not
        // checked here.
        vertexShader = GLUtilsInternal.loadShader(
                GLES20.GL_VERTEX_SHADER,
                vertexShaderCode);

        fragmentShader = GLUtilsInternal.loadShader(
                GLES20.GL_FRAGMENT_SHADER,
                fragmentShaderCode);

        // The program, vertex shader and fragment shader handles are kept for release, which
        // deletes all three.
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
    }

    private void updateModelMatrix() {
        // Translate then scale maps the unit corners to screen coordinates. Example: x=2, y=3,
        // width 10, height 4 send corner (1,1) to (12,7).
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, x, y, 0);
        Matrix.scaleM(modelMatrix, 0, width, height, 0);
    }
}
