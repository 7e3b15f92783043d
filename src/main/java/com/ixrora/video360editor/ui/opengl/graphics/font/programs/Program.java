/*
 * Compiles a vertex and a fragment shader through GLUtilsInternal.loadShader, links them with
 * Utilities.createProgram into a GL program, and later deletes all three GL objects. Callers run
 * load or loadDefault with a GL context current before getProgram returns a usable handle, and
 * call release once when done with it.
 */
package com.ixrora.video360editor.ui.opengl.graphics.font.programs;

import static android.opengl.GLES20.GL_FRAGMENT_SHADER;
import static android.opengl.GLES20.GL_VERTEX_SHADER;
import static android.opengl.GLES20.glDeleteProgram;
import static android.opengl.GLES20.glDeleteShader;

import com.ixrora.video360editor.ui.opengl.GLUtilsInternal;
import com.ixrora.video360editor.ui.opengl.graphics.font.AttribVariable;
import com.ixrora.video360editor.ui.opengl.graphics.font.Utilities;

public abstract class Program {
    private boolean initialized = false;
    private int vertexShader;
    private int fragmentShader;
    private int program;
    
    /**
     * Passes null shader code and null attributes, so what gets compiled depends on how
     * GLUtilsInternal.loadShader and Utilities.createProgram treat null.
     */
    public void loadDefault() {
        load(null, null, null);
    }
    
    public void load(String vertexShaderCode, String fragmentShaderCode, AttribVariable[] attributes){
        vertexShader = GLUtilsInternal.loadShader(GL_VERTEX_SHADER, vertexShaderCode);
        fragmentShader = GLUtilsInternal.loadShader(GL_FRAGMENT_SHADER, fragmentShaderCode);
        program = Utilities.createProgram(vertexShader, fragmentShader, attributes);
        initialized = true;
    }
    
    public int getProgram(){
        return program;
    }
    
    public void release(){
        glDeleteShader(vertexShader);
        glDeleteShader(fragmentShader);
        // GL defers the actual deletion of a shader while it stays attached to a program, so
        // deleting the shaders before the program is allowed.
        glDeleteProgram(program);
        initialized = false;
    }
}
