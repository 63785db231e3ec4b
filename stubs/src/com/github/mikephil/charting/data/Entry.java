/*
 * Stand-in for MPAndroidChart 3.0.x's data.Entry under its obfuscated name (MPAndroidChart is not served
 * here). 
 */
package com.github.mikephil.charting.data;

public class Entry {

    private final float x;
    private final float y;
    private final Object data;

    public Entry(float x, float y, Object data) {
        this.x = x;
        this.y = y;
        this.data = data;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /** getData() */
    public Object h() {
        return data;
    }
}
