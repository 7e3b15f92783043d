/*
 * Renders a 360-degree video frame or still image on a textured sphere model with OpenGL ES 2.0.
 * For each pass a TextureProvider decides whether an external video texture with its own texture
 * matrix or a 2D image texture is drawn. The matching program, vertex attributes and uniforms are
 * then bound before the sphere is drawn. The camera orbits the origin at distance 100, placed from
 * yaw and pitch. update must run before drawing so mvpMatrix reflects the latest view. The
 * constructor and every draw call need the GL context current.
 */
package com.ixrora.video360editor.ui.videoplayer.gles;

import static android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
import static android.opengl.GLES20.*;

import android.content.Context;
import android.opengl.Matrix;
import android.util.Log;

import com.ixrora.video360editor.R;
import com.ixrora.video360editor.ui.opengl.GLUtilsInternal;
import com.ixrora.video360editor.util.FileUtils;

public class VideoPlayer360GLScene {
    /**
     * Each method takes splitOverlay so the provider can give different textures for the base pass
     * (false) and the overlay pass (true); a negative texture id means the pass is skipped.
     */
    public interface TextureProvider {
        boolean isVideoAvailable(boolean splitOverlay);

        int getVideoTexture(boolean splitOverlay);

        float[] getVideoTexMatrix(boolean splitOverlay);

        int getImageTexture(boolean splitOverlay);
    }

    private Context context;
    private TextureProvider textureProvider;
    /**
     * Negates Y and is passed as the texture matrix for still images, while video uses the matrix
     * from the provider.
     */
    public static final float[] flipMatrix = new float[]{
        1, 0, 0, 0,
        0, -1, 0, 0,
        0, 0, 1, 0,
        0, 0, 0, 1};

    private boolean autoRotate = false;
    /**
     * Degrees; normalizeAngles keeps yaw in [0, 360) and pitch in [-180, 0].
     */
    private float yaw = -90;
    private float pitch = -90;
    private float[] projectionView = new float[16];
    private float[] mvpMatrix = new float[16];
    /**
     * Degrees subtracted from yaw on each update while autoRotate is on.
     */
    private float autoRotateSpeed = 0.5f;
    private ShaderProgram videoProgram;
    private int videoPositionLoc;
    private int videoMvpLoc;
    private int videoTexMatrixLoc;
    private int videoTexCoordLoc;
    /**
     * -1 marks that no texture id is held; release checks for it.
     */
    private int videoTexture = -1;
    private float[] videoTexMatrix = new float[16];
    private ShaderProgram imageProgram;
    private int imagePositionLoc;
    private int imageMvpLoc;
    private int imageTexMatrixLoc;
    private int imageTexCoordLoc;
    private int imageTexture = -1;
    private float[] rotationMatrix = new float[16];
    private float[] viewMatrix = new float[16];
    private float[] projectionMatrix = new float[16];
    private Sphere sphere;

    private int videoColorLoc;
    private float[] backgroundColor = new float[]{0, 0, 0, 1};
    private float[] tintColor = new float[]{1, 1, 1, 1};
    /**
     * Its alpha of 0 keeps drawOverlay from drawing anything until setTintColors supplies a
     * visible highlight.
     */
    private float[] highlightColor = new float[]{1, 1, 1, 0};
    private int imageColorLoc;

    public VideoPlayer360GLScene(Context context, TextureProvider textureProvider) {
        this.context = context;
        this.textureProvider = textureProvider;

        //initialize gl state
        glDisable(GL_DEPTH_TEST);
        // Depth testing stays off because passes are layered by draw order, and alpha blending
        // lets a partly transparent overlay pass combine with what the base pass drew.
        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        clearScreen();

        //set shaders state
        initVideoShaders();
        initImageShaders();

        //generate model
        sphere = new Sphere(180, 0, 0, 0, 500, 1);

        // The video attributes are bound once at start; each draw pass rebinds the attributes of
        // whichever program it uses.
        bindVideoAttribs();

        GLUtilsInternal.checkGlError("gl scene init");
        Log.d("VideoPlayer360GLScene", "gl scene initialized");
    }

    public VideoPlayer360GLScene(Context context, int width, int height, TextureProvider textureProvider) {
        this(context, textureProvider);
        setViewport(width, height);
    }

    public void setViewport(int width, int height) {
        glViewport(0, 0, width, height);
        // 120-degree vertical field of view, near plane 1 and far plane 1000; the float cast
        // avoids integer division, so 1920x1080 gives an aspect of about 1.78.
        Matrix.perspectiveM(projectionMatrix, 0, 120f, (float) width / height, 1f, 1000f);
        // With an identity view the camera sits at the origin until setRotation or setEye moves
        // it.
        Matrix.setIdentityM(viewMatrix, 0);
        // computeMatrices applies this 90-degree turn about X as the sphere's model matrix.
        Matrix.setRotateM(rotationMatrix, 0, 90, 1, 0, 0);
    }

    /**
     * Advances auto-rotation first so the rebuilt mvpMatrix already holds the new eye position.
     */
    public void update() {
        autoRotateStep();
        computeMatrices();
    }

    public void clearScreen() {
        // glClear runs before glClearColor, so a new background color only shows on the following
        // clear.
        GLUtilsInternal.checkGlError("draw background 0");
        glClear(GL_COLOR_BUFFER_BIT);
        GLUtilsInternal.checkGlError("draw background 1");
        glClearColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3]);
        GLUtilsInternal.checkGlError("draw background 2");
    }

    public void draw() {
        //1. main stage bez iestatijumiem
        drawScene(false);
    }

    public void drawOverlay() {
        //2. main stage ar iestatijumiem
        if (this.highlightColor[3] > 0) {
            drawScene(true);
        }
    }

    private void drawScene(boolean splitOverlay) {
        //textures
        if (loadTexture(splitOverlay)) {
            //program
            bindTexture(splitOverlay);

            //draw
            sphere.draw();

            glFlush();
        }
    }

    public void setEye(float[] eye) {
        Matrix.setLookAtM(viewMatrix, 0, eye[0], eye[1], eye[2], 0, 0, 0, 0f, 1f, 0f);
    }

    public boolean isAutoRotating() {
        return autoRotate;
    }

    public void resetYaw() {
        // Only the stored yaw changes, to 90; the camera moves at the next setRotation call, for
        // example one made by auto-rotation.
        resetYawValue();
    }

    /**
     * Colors are red, green, blue, alpha in 0..1.
     */
    public void setBackgroundColor(float[] color) {
        // The array is kept by reference, so later changes the caller makes show up at the next
        // clearScreen.
        backgroundColor = color;
    }

    public void setTintColors(float[] diffuse, float[] highlight) {
        // diffuse colors the base pass and highlight the overlay pass; a highlight alpha above 0
        // turns the overlay on.
        this.tintColor = diffuse;
        this.highlightColor = highlight;
    }

    public void release() {
        // Deletes the last texture ids obtained from the provider, then releases both programs.
        if (videoTexture != -1) {
            glDeleteTextures(1, new int[]{videoTexture}, 0);
            videoTexture = -1;
        }
        if (imageTexture != -1) {
            glDeleteTextures(1, new int[]{imageTexture}, 0);
            imageTexture = -1;
        }
        videoProgram.release();
        imageProgram.release();
    }

    private void initVideoShaders() {
        // Reads the GLSL source from raw resources and caches the attribute and uniform locations
        // the video draw path uses.
        videoProgram = new ShaderProgram(FileUtils.readRawResource(context, R.raw.shader_video_vertex), FileUtils.readRawResource(context, R.raw.shader_video_fragment));
        videoPositionLoc = videoProgram.getAttributeLocation("aPosition");
        videoMvpLoc = videoProgram.getUniformLocation("uMVPMatrix");
        videoTexMatrixLoc = videoProgram.getUniformLocation("uTextureMatrix");
        videoTexCoordLoc = videoProgram.getAttributeLocation("aTextureCoord");
        videoColorLoc = videoProgram.getUniformLocation("color");
        GLUtilsInternal.checkGlError("init video shaders");
        Log.d("VideoPlayer360GLScene", "gl scene video shader initialized");
    }

    private void initImageShaders() {
        imageProgram = new ShaderProgram(FileUtils.readRawResource(context, R.raw.shader_image_vertex), FileUtils.readRawResource(context, R.raw.shader_image_fragment));
        imagePositionLoc = imageProgram.getAttributeLocation("aPosition");
        imageMvpLoc = imageProgram.getUniformLocation("uMVPMatrix");
        imageTexMatrixLoc = imageProgram.getUniformLocation("uTextureMatrix");
        imageTexCoordLoc = imageProgram.getAttributeLocation("aTextureCoord");
        imageColorLoc = imageProgram.getUniformLocation("color");
        GLUtilsInternal.checkGlError("init image shaders");
        Log.d("VideoPlayer360GLScene", "gl scene image shader initialized");
    }

    private void bindVideoAttribs() {
        glUseProgram(videoProgram.getProgramHandle());
        glEnableVertexAttribArray(videoPositionLoc);
        GLUtilsInternal.checkGlError("glEnableVertexAttribArray");
        // The buffer interleaves vertices: three position floats start at element 0 and two
        // texture-coordinate floats at element 3, both using the sphere's stride.
        glVertexAttribPointer(videoPositionLoc, 3, GL_FLOAT, false, sphere.getVertexStride(), sphere.getVertexBuffer());
        GLUtilsInternal.checkGlError("glVertexAttribPointer");
        glEnableVertexAttribArray(videoTexCoordLoc);
        GLUtilsInternal.checkGlError("glEnableVertexAttribArray");
        // duplicate() shares the data but has its own position, so moving to element 3 leaves the
        // sphere buffer's own position untouched.
        glVertexAttribPointer(videoTexCoordLoc, 2, GL_FLOAT, false, sphere.getVertexStride(), sphere.getVertexBuffer().duplicate().position(3));
        GLUtilsInternal.checkGlError("glVertexAttribPointer");
    }

    private void bindImageAttribs() {
        glUseProgram(imageProgram.getProgramHandle());
        GLUtilsInternal.checkGlError("use image program");
        glEnableVertexAttribArray(imagePositionLoc);
        GLUtilsInternal.checkGlError("glEnableVertexAttribArray");
        glVertexAttribPointer(imagePositionLoc, 3, GL_FLOAT, false, sphere.getVertexStride(), sphere.getVertexBuffer());
        GLUtilsInternal.checkGlError("glVertexAttribPointer");
        glEnableVertexAttribArray(imageTexCoordLoc);
        GLUtilsInternal.checkGlError("glEnableVertexAttribArray");
        glVertexAttribPointer(imageTexCoordLoc, 2, GL_FLOAT, false, sphere.getVertexStride(), sphere.getVertexBuffer().duplicate().position(3));
        GLUtilsInternal.checkGlError("glVertexAttribPointer");
    }

    private void computeMatrices() {
        // mvp = projection × view × rotation; the rotation acts first on each vertex and the
        // projection last.
        Matrix.multiplyMM(projectionView, 0, projectionMatrix, 0, viewMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionView, 0, rotationMatrix, 0);
    }

    private boolean loadTexture(boolean splitOverlay) {
        //textures
        if (textureProvider.isVideoAvailable(splitOverlay)) {
            videoTexture = textureProvider.getVideoTexture(splitOverlay);
            videoTexMatrix = textureProvider.getVideoTexMatrix(splitOverlay);
            return videoTexture >= 0;
        } else {
            imageTexture = textureProvider.getImageTexture(splitOverlay);
            return imageTexture >= 0;
        }
    }

    private void bindTexture(boolean splitOverlay) {
        // The provider is asked again here, so its answer has to match the one loadTexture got in
        // the same pass.
        if (textureProvider.isVideoAvailable(splitOverlay)) {
            bindVideoAttribs();
            refreshVideoShader(videoTexture, videoTexMatrix, splitOverlay);
        } else {
            bindImageAttribs();
            refreshImageShader(imageTexture, flipMatrix, splitOverlay);
        }
    }

    public void setRotation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
        normalizeAngles();

        // Pitch is measured from +Y and yaw around it in the XZ plane. Example: pitch -90 and yaw
        // 0 give sin = -1 and cos = 0, so the eye is at (-100, 0, 0).
        float rad = (float) Math.toRadians(this.pitch);
        float phi = (float) Math.toRadians(this.yaw);

        float[] eye = new float[3];
        eye[0] = (float) (100 * Math.sin(rad) * Math.cos(phi));
        eye[1] = (float) (100 * Math.cos(rad));
        eye[2] = (float) (100 * Math.sin(rad) * Math.sin(phi));

        setEye(eye);
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    private void autoRotateStep() {
        if (autoRotate) {
            // Example: yaw 0.2 at speed 0.5 becomes -0.3, which normalizeAngles wraps to 359.7.
            setRotation(yaw - autoRotateSpeed, pitch);
        }
    }

    private void normalizeAngles() {
        // Java's % keeps the sign of the dividend, so negative yaw needs the +360 step: -450 % 360
        // = -90, which becomes 270. Pitch is clamped rather than wrapped.
        yaw %= 360;
        if (yaw < 0) {
            yaw += 360;
        }
        pitch = Math.max(-180f, Math.min(pitch, 0f));
    }

    private void resetYawValue() {
        yaw = 90f;
    }

    private void refreshVideoShader(int texture, float[] videoTexMatrix, boolean splitOverlay) {
        // Video frames come from an external OES texture, so it is bound to
        // GL_TEXTURE_EXTERNAL_OES rather than GL_TEXTURE_2D.
        glBindTexture(GL_TEXTURE_EXTERNAL_OES, texture);

        if (splitOverlay) {
            // The overlay pass writes the highlight color into the shader's color uniform; the
            // base pass writes the tint color.
            glUniform4fv(videoColorLoc, 1, highlightColor, 0);
        } else {
            glUniform4fv(videoColorLoc, 1, tintColor, 0);
        }
        // Transpose must be false in OpenGL ES 2.0.
        glUniformMatrix4fv(videoTexMatrixLoc, 1, false, videoTexMatrix, 0);
        glUniformMatrix4fv(videoMvpLoc, 1, false, mvpMatrix, 0);
        GLUtilsInternal.checkGlError("refresh video shader");
    }

    private void refreshImageShader(int texture, float[] imageTexMatrix, boolean splitOverlay) {
        // Still images use the ordinary 2D texture target, with flipMatrix as their texture
        // matrix.
        glBindTexture(GL_TEXTURE_2D, texture);

        if (splitOverlay) {
            glUniform4fv(imageColorLoc, 1, highlightColor, 0);
        } else {
            glUniform4fv(imageColorLoc, 1, tintColor, 0);
        }
        glUniformMatrix4fv(imageTexMatrixLoc, 1, false, imageTexMatrix, 0);
        glUniformMatrix4fv(imageMvpLoc, 1, false, mvpMatrix, 0);
        GLUtilsInternal.checkGlError("refresh image shader");
    }
}
