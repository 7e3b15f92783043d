package com.ixrora.videoencoder.transitions;

import android.opengl.GLES20;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;

import com.ixrora.video360editor.ui.opengl.GLUtilsInternal;

public abstract class Transition implements Serializable {




	String texCoord;
	String textureA;
	/* b texture always has the same name */
	String textureB = "bTexture";
	/* declaration of the buffered frame's sampler */
	String textureBDeclaration = "uniform sampler2D " + textureB + ";";
	String varyingDeclarations;
	int textureBLocation = -1;
	String customHeader;
	/*
	declaration of the primary sampler, textureA
	 */
	String sampler1Declarations;

	/*
			the duration defaults to 3 seconds,
			longer requested durations are ignored
		 */
	long durationMS = 3*1000;
	long overlapMS = 0;

	/**
	 * Durations outside 1..3000 ms keep the 3000 default, so 5000 and 0 both give 3000.
	 */
	protected Transition(long durationMS, long overlapMS) {
		if (durationMS > 0 && durationMS <= this.durationMS){
			this.durationMS = durationMS;
		}
		if (overlapMS > 0){
			this.overlapMS = overlapMS;
		}
	}

	/**
	 * Each array holds a name at index 0 and its declaration at index 1. This must run before
	 * building sources, or "null" is concatenated into them.
	 */
	public void setShaderSources(@NonNull String[] vertexShaderResId, @NonNull String[] fragmentShaderResId, @Nullable String customHeader){
		textureA = fragmentShaderResId[0];
		sampler1Declarations = fragmentShaderResId[1];
		texCoord = vertexShaderResId[0];
		varyingDeclarations = vertexShaderResId[1];
		this.customHeader = customHeader == null ? "" : customHeader + "\n";
	}

	/**
	 * The precision line must precede the float declarations below it; the custom header leads
	 * everything.
	 */
	protected String buildFragmentHeader() {
		return  customHeader
				+ "precision mediump float;\n"
				+ buildFragmentVariablesHeader()
				+ "\nvoid main() {\n";
	}

	protected String buildFragmentVariablesHeader(){
		return varyingDeclarations + "\n"
				+ sampler1Declarations + "\n"
				+ (usesBufferedFrame() ? textureBDeclaration + "\n" : "")
				;
	}

	/**
	 * Whether bTexture is declared, located and bound depends only on getOverlap.
	 */
	protected boolean usesBufferedFrame(){
		return getOverlap() > 0;
	}

	@Nullable
	public String buildFragmentSource(){
		return buildFragmentHeader()
				+ "gl_FragColor = texture2D(" + textureA + ", " + texCoord + ");\n"
				+ buildFragmentFooter();
	}

	protected String buildFragmentFooter(){
		return "}\n";
	}

	public void bindProgram(int programHandle){
		if (usesBufferedFrame()){
			//only transitions with a buffered frame need the second sampler
			GLES20.glUseProgram(programHandle);
			textureBLocation		= GLES20.glGetUniformLocation(programHandle, textureB);
			// A declared but unused sampler may be dropped by the shader compiler and report -1,
			// so a subclass using the buffered frame must sample bTexture.
			if (textureBLocation < 0) {
				throw new RuntimeException("Could not find location for variable: " + textureB);
			}
		}
	}

	public long getDuration() {
		return durationMS;
	}

	public long getOverlap() {
		return overlapMS;
	}

	/**
	 * Binds a progress value and an alternate frame to the transition
	 */
	public void bindFrame(int textureHandle, float progress) {
		GLUtilsInternal.checkGlError("bind frame start");
		// A handle of -1 skips binding. When binding happens, the active unit stays GL_TEXTURE1
		// afterwards.
		if (usesBufferedFrame() && textureHandle > -1){
			GLUtilsInternal.checkGlError("bind transition start");
			// the buffered frame is bound to texture unit 1
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GLUtilsInternal.checkGlError("bind transition active texture");
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle);
			GLUtilsInternal.checkGlError("bind transition bind texture");
			// Sampler value 1 must match the GL_TEXTURE1 unit activated above.
			GLES20.glUniform1i(textureBLocation, 1);
			GLUtilsInternal.checkGlError("bind transition glUniform1i");
		}
		GLUtilsInternal.checkGlError("bind frame end");
	}
	/**
	 * produces an ffmpeg filter text that can be used in union with an encoder.
	 */
	public abstract String buildFfmpegFilter(boolean isLastFrame, long videoDurationUS);

	@Nullable
	public String getExtraFunctions() {
		return null;
	}

	@Override
	public String toString() {
		return new StringBuilder("[")
			.append(getClass().getSimpleName())
			.append(" : durationMS ").append(durationMS)
			.append(" : overlapMS ").append(overlapMS)
			.append("]")
			.toString();
	}

	/**
	 * Whether the transition blends the frame with a color or another frame.
 	 */
	public abstract boolean isFrameBlended();

}
