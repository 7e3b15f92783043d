/*
 * Converts a rotation-vector sensor event into a 4x4 matrix written into the caller's rotation
 * array, remapped onto the minus X and minus Y axes and then tilted. The static rotationMatrix is
 * scratch space shared by every call.
 */
package com.ixrora.video360editor.util;

import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.opengl.Matrix;

public class OrientationHelper {

	private static float[] rotationMatrix = new float[16];
	private static float[] tempMatrix = new float[16];

	public static void updateOrientation(SensorEvent event, int deviceRotation, float[] rotation) {

		float[] values = event.values;

		SensorManager.getRotationMatrixFromVector(rotationMatrix, values);
		SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, rotation);

		// tilt the result by -90 degrees around the X axis
		Matrix.rotateM(rotation, 0, -90, 1f, 0f, 0f);
	}
}
