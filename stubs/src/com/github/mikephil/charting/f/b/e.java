/*
 * Stand-in for MPAndroidChart 3.0.x's interfaces.datasets.ILineDataSet under its obfuscated name (MPAndroidChart is not served
 * here). 
 */
package com.github.mikephil.charting.f.b;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface e {

    List<Entry> getEntries();
}
