/*
 * Stand-in for MPAndroidChart 3.0.x's data.LineDataSet under its obfuscated name (MPAndroidChart is not served
 * here). It keeps its entries and the styling it is given.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class i implements com.github.mikephil.charting.f.b.e {

    private final List<Entry> entries;
    private final String label;
    /**
     * The colors start at 0, which is transparent, while LineDataSet starts its line, circle and
     * value-text colors opaque.
     */
    private int color;
    private float lineWidth = 2.5f;
    private boolean drawValues = true;
    private int valueTextColor;
    private float valueTextSize = 17f;
    private boolean drawCircleHole = true;
    private int circleColor;
    private float circleRadius = 8f;

    public i(List<Entry> entries, String label) {
        this.entries = entries == null ? new ArrayList<Entry>() : entries;
        this.label = label;
    }

    @Override
    public List<Entry> getEntries() {
        return entries;
    }

    /** setColor(int) */
    public void b(int color) {
        this.color = color;
    }

    /** setLineWidth(float) */
    public void d(float width) {
        this.lineWidth = width;
    }

    /** setDrawValues(boolean) */
    public void a(boolean enabled) {
        this.drawValues = enabled;
    }

    /** setValueTextColor(int) */
    public void c(int color) {
        this.valueTextColor = color;
    }

    /** setValueTextSize(float) */
    public void a(float size) {
        this.valueTextSize = size;
    }

    /** setDrawCircleHole(boolean) */
    public void b(boolean enabled) {
        this.drawCircleHole = enabled;
    }

    /** setCircleColor(int) */
    public void g(int color) {
        this.circleColor = color;
    }

    /** setCircleRadius(float) */
    public void c(float radius) {
        this.circleRadius = radius;
    }
}
