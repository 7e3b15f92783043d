/*
 * Fades a frame to or from opaque white by setting every bgColor channel, alpha included, to one.
 */
package com.ixrora.videoencoder.transitions;

public class FadeWhite extends AlphaTransition{

		public FadeWhite(long durationMS, long overlapMS){
			super(durationMS, overlapMS);
			for (int i=0; i<bgColor.length; i++){
				bgColor[i] = 1.f;
			}
		}
}
