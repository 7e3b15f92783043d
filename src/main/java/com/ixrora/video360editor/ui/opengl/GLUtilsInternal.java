/*
 * Helpers for the GLES 2.0 and EGL14 calls used by the drawables: error reporting, texture
 * creation and release, shader compilation and program cleanup. Every check drains the GL or EGL
 * error queue and only logs what it finds. The checks run after each step, so a logged error can
 * be traced to the call before it. Texture and shader methods need a current GL context on the
 * calling thread, since each one calls GLES20 directly.
 */
package com.ixrora.video360editor.ui.opengl;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

// Purpose : Internal support methods for openGL rendering
public class GLUtilsInternal {

    // --- Errors ---

    public static void checkGlError(String errorMessage) {
        String completeErrorMessage = "";
        int error;
        // glGetError returns one queued error per call, so the loop keeps reading until
        // GL_NO_ERROR and reports every pending error in one log line.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {

            // For codes that the switch below does not list, the text falls back to what
            // GLUtils.getEGLErrorString returns.
            String errorText = GLUtils.getEGLErrorString(error);

            switch (error) {
                case GLES20.GL_INVALID_ENUM:
                    errorText = "GL_INVALID_ENUM";
                    break;
                case GLES20.GL_INVALID_VALUE:
                    errorText = "GL_INVALID_VALUE";
                    break;
                case GLES20.GL_INVALID_OPERATION:
                    errorText = "GL_INVALID_OPERATION";
                    break;
                case GLES20.GL_INVALID_FRAMEBUFFER_OPERATION:
                    errorText = "GL_INVALID_FRAMEBUFFER_OPERATION";
                    break;
                case GLES20.GL_OUT_OF_MEMORY:
                    errorText = "GL_OUT_OF_MEMORY";
                    break;
            }

            completeErrorMessage += errorText + " ";
        }

        // Errors are only logged, never thrown, so callers keep running after a failed GL call.
        if (!completeErrorMessage.isEmpty()) {
            Log.e(GLUtilsInternal.class.getSimpleName(),
                    errorMessage + " : glError(s) : " + completeErrorMessage);
        }
    }

    /**
     * Turns an EGL14 error code into a readable message; any code not in the switch gives an empty
     * string.
     */
    private static String getEglErrorString(int error) {
        String errorText = "";

        switch (error) {
            case EGL14.EGL_NOT_INITIALIZED:
                errorText = "EGL not initialized or failed to initialize";
                break;
            case EGL14.EGL_BAD_ACCESS:
                errorText = "Resource inaccessible";
                break;
            case EGL14.EGL_BAD_ALLOC:
                errorText = "Cannot allocate resources";
                break;
            case EGL14.EGL_BAD_ATTRIBUTE:
                errorText = "Unrecognized attribute or attribute value";
                break;
            case EGL14.EGL_BAD_CONFIG:
                errorText = "Invalid EGL frame buffer configuration";
                break;
            case EGL14.EGL_BAD_CONTEXT:
                errorText = "Invalid EGL context";
                break;
            case EGL14.EGL_BAD_CURRENT_SURFACE:
                errorText = "Current surface is no longer valid";
                break;
            case EGL14.EGL_BAD_DISPLAY:
                errorText = "Invalid EGL display";
                break;
            case EGL14.EGL_BAD_MATCH:
                errorText = "Inconsistent arguments";
                break;
            case EGL14.EGL_BAD_NATIVE_PIXMAP:
                errorText = "Invalid native pixmap";
                break;
            case EGL14.EGL_BAD_NATIVE_WINDOW:
                errorText = "Invalid native window";
                break;
            case EGL14.EGL_BAD_PARAMETER:
                errorText = "Invalid argument";
                break;
            case EGL14.EGL_BAD_SURFACE:
                errorText = "Invalid surface";
                break;
            case EGL14.EGL_CONTEXT_LOST:
                errorText = "Context lost";
                break;
        }

        return errorText;
    }

    public static void checkEglError(String errorMessage) {
        String completeErrorMessage = "";
        int error;
        // eglGetError reports the last EGL error and resets it to EGL_SUCCESS, so this loop
        // normally runs once per pending error.
        while ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {

            String errorText = getEglErrorString(error);

            // The separator is added even when the text is empty, so an unlisted code still makes
            // the message non-empty and gets logged.
            completeErrorMessage += errorText + " | previous error : ";
        }

        if (!completeErrorMessage.isEmpty()) {
            Log.e(GLUtilsInternal.class.getSimpleName(),
                    errorMessage + " : glError(s) : " + completeErrorMessage);
        }
    }

    // --- Textures ---

    // @info : Generate a new external texture id
    public static int generateExternalTexture() {
        // -1 is the failure value returned to callers, and it also tells the catch block whether a
        // texture name exists to delete.
        int textureId = -1;
        int[] textureHandles = new int[1];
        try {
            // Running the checks before any work clears errors left by earlier code, so the errors
            // logged later belong to this method.
            checkEglError("generateExternalTexture 0");
            checkGlError("generateExternalTexture 0");
            // Generate one texture id
            GLES20.glGenTextures(1, textureHandles, 0);
            checkGlError("generateExternalTexture 1");
            checkEglError("generateExternalTexture 1");
            // Retrieve and bind this texture for parameters setting
            textureId = textureHandles[0];
            // Unit 0 is made active so the bind below, and the parameters set after it, apply to
            // that unit.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            checkGlError("generateExternalTexture 2");
            checkEglError("generateExternalTexture 2");
            // The external OES target is used instead of GL_TEXTURE_2D, so shaders must sample the
            // texture through samplerExternalOES.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            checkGlError("generateExternalTexture 3");
            checkEglError("generateExternalTexture 3");
            // --------------------------
            // Set parameters
            // --------------------------
            // GL_TEXTURE_MIN_FILTER : Texture minification function
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            // Linear filtering both ways and clamp-to-edge wrapping on S and T keep samples from
            // repeating across the texture border.
            checkGlError("generateExternalTexture 4");
            checkEglError("generateExternalTexture 4");
            // GL_TEXTURE_MAG_FILTER : Texture magnification function
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            checkGlError("generateExternalTexture 5");
            checkEglError("generateExternalTexture 5");
            // GL_TEXTURE_WRAP_X : Wrap X coordinate
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            checkGlError("generateExternalTexture 6");
            checkEglError("generateExternalTexture 6");
            // GL_TEXTURE_WRAP_Y : Wrap Y coordinate
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            checkGlError("generateExternalTexture 7");
            checkEglError("generateExternalTexture 7");

        } catch (RuntimeException error) {

            Log.e(GLUtilsInternal.class.getSimpleName(), error.toString(), error);
            // textureId is still -1 if the failure came before glGenTextures filled the handle,
            // and then there is nothing to delete.
            if (textureId != -1) {
                GLES20.glDeleteTextures(1, textureHandles, 0);
                checkGlError("generateExternalTexture 8");
                checkEglError("generateExternalTexture 8");
            }
            return -1;
        }
        checkGlError("generateExternalTexture 9");
        checkEglError("generateExternalTexture 9");
        // On success the texture is left bound to GL_TEXTURE_EXTERNAL_OES on unit 0.
        return textureId;
    }

    // @info : Generate a texture id from a bitmap used by OpenGL
    public static int getGLTextureFromBitmap(Bitmap bitmap) {
        checkGlError("getGLTextureFromBitmap 0");

        // A null bitmap returns -1 without creating a texture, but a failed glGenTextures (handle
        // 0) throws instead.
        if (bitmap == null) {
            return -1;
        }

        // Generate a texture handle
        int[] textureHandles = new int[1];
        GLES20.glGenTextures(1, textureHandles, 0);
        checkGlError("getGLTextureFromBitmap 1");

        // If the generation fail
        if (textureHandles[0] == 0) {
            throw new RuntimeException("Error loading texture.");
        }

        // Bind the texture to the handle
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandles[0]);
        checkGlError("getGLTextureFromBitmap 2");

        // Set filtering parameters
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
        // Clamp the texture coordinates to the edges
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("getGLTextureFromBitmap 3");

        // Load the bitmap into the bound texture
        bitmap = resizeForOpenGL(bitmap);
        // The upload uses the bitmap returned by resizeForOpenGL. When no resize was needed, that
        // is the caller's own bitmap, which is recycled below, so the caller must not draw it
        // afterwards.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // This read takes one error off the queue, so checkGlError below reports only the errors
        // still left.
        if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
            Log.e(GLUtilsInternal.class.getSimpleName(), "Error loading image");
        }
        checkGlError("getGLTextureFromBitmap 4");

        // Recycle the bitmap, since its data has been loaded into OpenGL.
        bitmap.recycle();
        checkGlError("getGLTextureFromBitmap 5");

        // Return the texture handle
        return textureHandles[0];
    }

    // @info : If given image is too big to fit in openGL, resize it.
    public static Bitmap resizeForOpenGL(Bitmap originalBitmap) {
        // Retrieve the size of the bitmap
        int bitmapWidth = originalBitmap.getWidth();
        // Both dimensions are checked against GL_MAX_TEXTURE_SIZE. Only the larger side is
        // clamped, and the other side is scaled by the same ratio.
        int bitmapHeight = originalBitmap.getHeight();

        // Check if the size is valid
        boolean needResize = false;

        // Get the max texture size allowed by openGL
        int[] maxSize = new int[1];
        int maxTextureSize;
        // The query needs a current GL context. Without one the limit read here is not valid.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        maxTextureSize = maxSize[0];
        checkGlError("resizeForOpenGL 0");

        // Compute the new size and verify if we should resize
        if (bitmapHeight > bitmapWidth) {
            if (bitmapHeight > maxTextureSize) {
                float ratio = (float) bitmapWidth / bitmapHeight;

                bitmapHeight = maxTextureSize;
                // The cast truncates, so the scaled side can be one pixel smaller than the exact
                // ratio gives.
                bitmapWidth = (int) (maxTextureSize * ratio);

                needResize = true;
            }
        } else {
            if (bitmapWidth > maxTextureSize) {
                float ratio = (float) bitmapHeight / bitmapWidth;

                bitmapWidth = maxTextureSize;
                bitmapHeight = (int) (maxTextureSize * ratio);

                needResize = true;
            }
        }

        // Resize if needed
        if (needResize) {
            // Filtering is on for the scale-down. A new bitmap is returned and the original is
            // left untouched.
            return Bitmap.createScaledBitmap(
                    originalBitmap,
                    bitmapWidth,
                    bitmapHeight, true);
        }

        // The same object is returned when it already fits, so callers cannot tell from the result
        // alone whether a copy was made.
        return originalBitmap;
    }

    /**
     * Deletes one texture name. Names that are 0 or unused are ignored by glDeleteTextures.
     */
    public static void releaseTexture(int textureId) {
        int[] textureIds = {textureId};
        GLES20.glDeleteTextures(1, textureIds, 0);

        checkGlError("releaseTexture");
    }

    // --- Shaders ---

    // @info : Load a shader of type Vertex or fragment shader
    public static int loadShader(int shaderType, String shaderCode) {
        // Create a shader of a given type (vertex or fragment)
        int shader = GLES20.glCreateShader(shaderType);
        // glCreateShader returns 0 on failure, which skips compiling and leads to the exception
        // below.
        checkGlError("loadShader 0");

        if (shader != 0) {
            // Set the shader
            GLES20.glShaderSource(shader, shaderCode);
            checkGlError("loadShader 1");

            // Compile the shader
            GLES20.glCompileShader(shader);
            checkGlError("loadShader 2");

            // Check if the compilation was successfully done
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            checkGlError("loadShader 3");

            // On a compile failure the info log is printed before the shader is deleted, because
            // the log cannot be read after deletion.
            if (compiled[0] == 0) {
                // Print an error about the compilation
                Log.e(GLUtilsInternal.class.getSimpleName(), "Shader fail info: " + GLES20.glGetShaderInfoLog(shader));
                checkGlError("loadShader 4");
                // Delete it if it was not created properly
                GLES20.glDeleteShader(shader);
                checkGlError("loadShader 5");

                shader = 0;
            }
        }

        // One exception covers both failed creation and failed compilation, so a returned value is
        // always a compiled, non-zero shader.
        if (shader == 0) {
            throw new RuntimeException("Error creating shader " + shaderType);
        }

        return shader;
    }

    // --- Program ---

    // @info : Delete the shaders and the program
    public static void releaseProgram(int program, int vertexShader, int fragmentShader) {
        // Shaders that are still attached stay alive until the program is deleted too, so all
        // three must be released together.
        GLES20.glDeleteShader(vertexShader);
        checkGlError("releaseProgram 0");
        GLES20.glDeleteShader(fragmentShader);
        checkGlError("releaseProgram 1");
        GLES20.glDeleteProgram(program);
        checkGlError("releaseProgram 2");
    }
}
