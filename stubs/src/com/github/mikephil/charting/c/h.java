/*
 * Stand-in for MPAndroidChart 3.0.x's components.XAxis under its obfuscated name (MPAndroidChart is not served
 * here). 
 */
package com.github.mikephil.charting.c;

public class h extends com.github.mikephil.charting.c.a {

    /** XAxisPosition */
    public enum a {
        TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE
    }

    private h.a position = h.a.TOP;

    /** setPosition(XAxisPosition) */
    public void a(h.a position) {
        this.position = position;
    }

    public h.a getPosition() {
        return position;
    }
}
