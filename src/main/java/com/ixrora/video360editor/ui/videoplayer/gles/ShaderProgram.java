package com.ixrora.video360editor.ui.videoplayer.gles;

import static android.opengl.GLES20.GL_FRAGMENT_SHADER;
import static android.opengl.GLES20.GL_LINK_STATUS;
import static android.opengl.GLES20.GL_VERTEX_SHADER;
import static android.opengl.GLES20.glAttachShader;
import static android.opengl.GLES20.glCreateProgram;
import static android.opengl.GLES20.glGetAttribLocation;
import static android.opengl.GLES20.glGetProgramInfoLog;
import static android.opengl.GLES20.glGetProgramiv;
import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glLinkProgram;

import com.ixrora.video360editor.ui.opengl.GLUtilsInternal;

/**
 * A vertex and a fragment shader linked into one program. It must be built and used with a GL
 * context current.
 */
public class ShaderProgram {
    private int vertexShader;
    private int fragmentShader;
    private int programHandle;

    /**
     * Compiles both sources and links them. A compile or link failure throws a RuntimeException.
     */
    public ShaderProgram(String vertexShaderCode, String fragmentShaderCode) {
        vertexShader = GLUtilsInternal.loadShader(GL_VERTEX_SHADER, vertexShaderCode);
        fragmentShader = GLUtilsInternal.loadShader(GL_FRAGMENT_SHADER, fragmentShaderCode);
        programHandle = glCreateProgram();
        glAttachShader(programHandle, vertexShader);
        glAttachShader(programHandle, fragmentShader);
        glLinkProgram(programHandle);
        GLUtilsInternal.checkGlError("link program");

        int[] linked = new int[1];
        glGetProgramiv(programHandle, GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            String log = glGetProgramInfoLog(programHandle);
            release();
            throw new RuntimeException("Error linking program : " + log);
        }
    }

    public int getProgramHandle() {
        return programHandle;
    }

    public int getAttributeLocation(String name) {
        return glGetAttribLocation(programHandle, name);
    }

    public int getUniformLocation(String name) {
        return glGetUniformLocation(programHandle, name);
    }

    /**
     * Deletes the program and its shaders.
     */
    public void release() {
        GLUtilsInternal.releaseProgram(programHandle, vertexShader, fragmentShader);
    }
}
