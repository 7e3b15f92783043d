/*
 * Stores an RGBA color as four floats, normally in the range 0 to 1. It can be built from separate
 * components, a four-element array or a hex string, and it is exported back as an array in the
 * same order.
 */
package com.ixrora.video360editor.model;

public class Color {
    float red;
    float green;
    float blue;
    float alpha;

    public Color() {
        this(1.0f, 1.0f, 1.0f, 1.0f);
    }

    public Color(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    /**
     * Needs at least four elements in red, green, blue, alpha order, which is the layout toArray
     * produces.
     */
    public Color(float[] colorValue){
        this.red = colorValue[0];
        this.green = colorValue[1];
        this.blue = colorValue[2];
        this.alpha = colorValue[3];
    }

    /**
     * Create a Color with a hexadecimal value
     * @param hexadecimalColor A hexadecimal value #rrggbb or #rrggbbaa
     */
    public Color(String hexadecimalColor) {
        // Every '#' is removed; for example "#FF8000" gives red 1.0, green 128/255 ≈ 0.502, blue 0
        // and alpha 1.0.
        hexadecimalColor = hexadecimalColor.replace("#", "");
        // Lengths other than 6 or 8 match no case and leave all four components at 0, transparent
        // black; non-hex digits make Integer.valueOf throw NumberFormatException.
        switch (hexadecimalColor.length()) {
            case 6:
                this.red = Integer.valueOf(hexadecimalColor.substring(0, 2), 16) / 255.0f;
                this.green = Integer.valueOf(hexadecimalColor.substring(2, 4), 16) / 255.0f;
                this.blue = Integer.valueOf(hexadecimalColor.substring(4, 6), 16) / 255.0f;
                this.alpha = 1.0f;
                break;
            case 8:
                this.red = Integer.valueOf(hexadecimalColor.substring(0, 2), 16) / 255.0f;
                this.green = Integer.valueOf(hexadecimalColor.substring(2, 4), 16) / 255.0f;
                this.blue = Integer.valueOf(hexadecimalColor.substring(4, 6), 16) / 255.0f;
                this.alpha = Integer.valueOf(hexadecimalColor.substring(6, 8), 16) / 255.0f;
                break;
        }
    }

    public float getRed() {
        return red;
    }

    public float getGreen() {
        return green;
    }

    public float getBlue() {
        return blue;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float[] toArray() {
        return new float[]{red,green, blue, alpha};
    }

}
