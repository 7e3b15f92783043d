/*
 * Cross-fades the current frame (textureA) with a buffered frame that the base binds on texture
 * unit 1 as bTexture, weighted by progress. The fixed overlap makes the base class declare that
 * sampler in the shader and look it up in bindProgram. The audio side is an acrossfade of the same
 * fixed duration.
 */
package com.ixrora.videoencoder.transitions;

import android.opengl.GLES20;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixrora.video360editor.ui.opengl.GLUtilsInternal;

/*
	Cross-fades between the current frame and the buffered frame.
	The overlap is raised to the requested one if it is larger.
 */
public class FadeCross extends Transition {

	private int opacityLocation;
		public FadeCross(long durationMS, long overlapMS) {
			super(durationMS, overlapMS);
			if (this.overlapMS < overlapMS){
				this.overlapMS = overlapMS;
			}
		}

	@Override
	public void setShaderSources(@NonNull String[] vertexShaderResId, @NonNull String[] fragmentShaderResId, @Nullable String customHeader) {
		super.setShaderSources(vertexShaderResId, fragmentShaderResId, customHeader);

	}

	@Override
	protected String buildFragmentVariablesHeader() {
		return super.buildFragmentVariablesHeader()
			+ "uniform float opcty;\n"
			;
	}

	@Nullable
	@Override
	public String buildFragmentSource() {
		// At progress 1 the output is frame1, the current frame, and at 0 it is frame2, the
		// buffered one.
		return super.buildFragmentHeader()
			+ "vec4 frame1 = texture2D(" + textureA + ", " + texCoord + ");\n"
			+ "vec4 frame2 = texture2D(" + textureB + ", " + texCoord + ");\n"
			+ "gl_FragColor = mix(frame2, frame1, opcty);\n"
			+ buildFragmentFooter();
	}

	@Override
	public void bindProgram(int programHandle){
		super.bindProgram(programHandle);
		// The base bindProgram has already called glUseProgram, because usesBufferedFrame is true
		// here.
		opacityLocation = GLES20.glGetUniformLocation(programHandle, "opcty");
		if (opacityLocation < 0) {
			throw new RuntimeException("Could not find location for variable: opcty");
		}
	}

	/**
	 * Binds a progress value and an alternate frame to the transition
	 */
	@Override
	public void bindFrame(int textureHandle, float progress) {
		super.bindFrame(textureHandle, progress);
		GLUtilsInternal.checkGlError("bindframe crossfade start");
		// This runs after the base has bound the buffered texture, so both the sampler and the
		// weight are set for the draw.
		GLES20.glUniform1f(opacityLocation, progress);
		GLUtilsInternal.checkGlError("bindframe crossfade glUniform1f");
	}

	@Override
	public long getOverlap() {
		// The positive value makes usesBufferedFrame true, so bindProgram throws if bTexture is
		// missing from the program.
		return 1000;
	}

	@Override
	public boolean isFrameBlended() {
		return true;
	}

	@Override
	public String buildFfmpegFilter(boolean isLastFrame, long videoDurationUS) {
		// getDuration()/1000f gives "acrossfade=o=true:d=1.0", and both arguments are ignored.
		return "acrossfade=o=true:d="+getDuration()/1000f;
	}

	@Override
	public long getDuration() {
		return 1000;
	}
}
