/*
 * Stand-in for MPAndroidChart 3.0.x's data.LineData under its obfuscated name (MPAndroidChart is not served
 * here). It keeps its data sets and value formatter.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class h {

    private final List<com.github.mikephil.charting.f.b.e> dataSets;
    private com.github.mikephil.charting.d.f valueFormatter;

    public h(List<com.github.mikephil.charting.f.b.e> dataSets) {
        this.dataSets = dataSets == null ? new ArrayList<com.github.mikephil.charting.f.b.e>() : dataSets;
    }

    public List<com.github.mikephil.charting.f.b.e> getDataSets() {
        return dataSets;
    }

    /** setValueFormatter(IValueFormatter) */
    public void a(com.github.mikephil.charting.d.f formatter) {
        this.valueFormatter = formatter;
    }
}
