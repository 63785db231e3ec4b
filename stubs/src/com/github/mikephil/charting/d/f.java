/*
 * Stand-in for MPAndroidChart 3.0.x's formatter.IValueFormatter under its obfuscated name (MPAndroidChart is not served
 * here). 
 */
package com.github.mikephil.charting.d;

import com.github.mikephil.charting.data.Entry;

public interface f {

    /** getFormattedValue(float, Entry, int, ViewPortHandler) */
    String a(float value, Entry entry, int dataSetIndex, com.github.mikephil.charting.i.i viewPortHandler);
}
