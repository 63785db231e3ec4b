/*
 * Stand-in for MPAndroidChart 3.0.x's components.ComponentBase under its obfuscated name (MPAndroidChart is not served
 * here). It keeps the settings it is given.
 */
package com.github.mikephil.charting.c;

import android.graphics.Typeface;

public abstract class b {

    protected boolean enabled = true;
    protected Typeface typeface;
    protected float textSize = 10f;

    /** setTypeface(Typeface) */
    public void a(Typeface typeface) {
        this.typeface = typeface;
    }

    /** setTextSize(float) */
    public void e(float size) {
        this.textSize = size;
    }

    /** setEnabled(boolean) */
    public void c(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
