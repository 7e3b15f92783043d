/*
 * Fades a frame to or from opaque black, with alpha set to one.
 */
package com.ixrora.videoencoder.transitions;

public class FadeBlack extends AlphaTransition{

		public FadeBlack(long durationMS, long overlapMS) {
			super(durationMS, overlapMS);
			bgColor[bgColor.length-1] = 1.f;
		}
}
