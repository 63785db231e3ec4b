/*
 * Stand-in for MPAndroidChart 3.0.x's formatter.IAxisValueFormatter under its obfuscated name (MPAndroidChart is not served
 * here). 
 */
package com.github.mikephil.charting.d;

public interface d {

    /** getFormattedValue(float, AxisBase) */
    String a(float value, com.github.mikephil.charting.c.a axis);
}
