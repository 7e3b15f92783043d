/*
 * Cubic ease-out: gives b at t=0, b+c at t=d, and b+0.875c at t=d/2.
 */
package com.ixrora.video360editor.utils;

public class UtilsEase {

    public static float cubicEaseOut(float t, float b, float c, float d) {
        float tempTime = t / d - 1;
        return c * (tempTime * tempTime * tempTime + 1) + b;
    }
}
