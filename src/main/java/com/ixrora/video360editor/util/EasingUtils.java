package com.ixrora.video360editor.util;

public class EasingUtils {

    /**
     * Mimics easeOutCubic function
     *
     * @param t - Current time (0.0f - duration)
     * @param b - Start value
     * @param c - Change in value (end value - start value)
     * @param d - Duration
     * @return the eased value
     */
    public static float easeOutCubic(float t, float b, float c, float d) {
        // Maps t from 0..d to -1..0, so t=0 gives b and t=d gives b+c. At t=d/2: -0.125+1=0.875,
        // so the result is b+0.875c.
        t = t / d - 1;
        return c * (t * t * t + 1) + b;
    }
}
