/*
 * Blends the current frame with a fixed background colour, using a uniform opacity taken from the
 * frame's progress. Subclasses fill bgColor in their constructors, and
 * buildFragmentVariablesHeader then writes it into the shader as a constant. Because of that,
 * colour changes made after the source is built have no effect. With an overlap of 0, no buffered
 * frame is declared or bound, and the matching audio filter is an afade.
 */
package com.ixrora.videoencoder.transitions;

import android.opengl.GLES20;
import android.support.annotation.Nullable;

import com.ixrora.videoencoder.FFMpegManager;

import com.ixrora.video360editor.ui.opengl.GLUtilsInternal;

abstract class AlphaTransition extends Transition{

	int opacityLocation;
	/*
		Define a background color to fade into, or out of.
	*/
	float[] bgColor = new float[4];

	{
		for (int i=0; i<bgColor.length; i++){
			//initialize in a transparent state
			bgColor[i] = 0.f;
		}
	}

	/* Accepts a set of durations */
	public AlphaTransition(long durationMS, long overlapMS) {
		super(durationMS, overlapMS);
	}


	@Override
	protected String buildFragmentVariablesHeader() {
		// With bgColor {0,0,0,1}, this emits "vec4 bgColor=vec4(0.0,0.0,0.0,1.0);", and the Java
		// float text gives GLSL float literals.
		StringBuilder sb = new StringBuilder(super.buildFragmentVariablesHeader() + "uniform float opcty;\n" + "vec"+bgColor.length + " bgColor=vec"+bgColor.length+"(");
		for (int i=0; i<bgColor.length; i++){
			if (i>0) sb.append(",");
			sb.append(bgColor[i]);
		}
		sb.append(");\n");
		return sb.toString();
	}

	@Nullable
	@Override
	public String buildFragmentSource() {
		// At progress 0 the output is bgColor, and at progress 1 it is the unchanged frame.
		return buildFragmentHeader() + "vec4 frame1 = texture2D(" + textureA + ", " + texCoord + ");\n"
			+ "gl_FragColor = mix(bgColor, frame1,  opcty);\n"
			+ buildFragmentFooter();
	}

	@Override
	public void bindProgram(int programHandle){
		super.bindProgram(programHandle);
		GLUtilsInternal.checkGlError("bindPrivateVariables start");
		opacityLocation = GLES20.glGetUniformLocation(programHandle, "opcty");
		GLUtilsInternal.checkGlError("bindPrivateVariables start");
		// glGetUniformLocation returns -1 when opcty is absent or was optimised out of the linked
		// program.
		if (opacityLocation < 0) {
			throw new RuntimeException("Could not find location for variable: opcty");
		}
	}

	/**
	 * Binds a progress value to the transition
	 */
	@Override
	public void bindFrame(int textureHandle, float progress) {
		super.bindFrame(textureHandle, progress);
		GLUtilsInternal.checkGlError("bind frame start");
		GLES20.glUniform1f(opacityLocation, progress);
		GLUtilsInternal.checkGlError("bind frame end");
	}

	@Override
	public boolean isFrameBlended() {
		return true;
	}

	@Override
	public long getOverlap() {
		// An overlap of 0 makes usesBufferedFrame false, so the base never declares or binds
		// bTexture.
		return 0;
	}

	@Override
	public String buildFfmpegFilter(boolean isLastFrame, long videoDurationUS) {
		// For the last frame of a 10,000,000 us video, the fade-out starts at 10,000,000 -
		// 1000*1000 = 9,000,000 us.
		return new StringBuilder()
				.append("afade=t=").append(isLastFrame ? "out" : "in").append(":st=").append(isLastFrame ? FFMpegManager.formatTime(videoDurationUS - getDuration() * 1000L) : 0)
				.append(":d=").append(FFMpegManager.formatMicros(getDuration()))
				.toString();
	}

	@Override
	public long getDuration() {
		// The duration is fixed at 1000 ms whatever the constructor received.
		return 1000;
	}
}
