/*
 * Stand-in for MPAndroidChart 3.0.x's components.AxisBase under its obfuscated name (MPAndroidChart is not served
 * here). It keeps the settings it is given.
 */
package com.github.mikephil.charting.c;

public abstract class a extends b {

    protected boolean drawGridLines = true;
    protected boolean drawAxisLine = true;
    protected Float axisMinimum;
    protected Float axisMaximum;
    protected com.github.mikephil.charting.d.d valueFormatter;

    /** setDrawGridLines(boolean) */
    public void a(boolean enabled) {
        this.drawGridLines = enabled;
    }

    /** setDrawAxisLine(boolean) */
    public void b(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    /** setAxisMinimum(float) */
    public void a(float min) {
        this.axisMinimum = min;
    }

    /** setAxisMaximum(float) */
    public void b(float max) {
        this.axisMaximum = max;
    }

    /** setValueFormatter(IAxisValueFormatter) */
    public void a(com.github.mikephil.charting.d.d formatter) {
        this.valueFormatter = formatter;
    }
}
