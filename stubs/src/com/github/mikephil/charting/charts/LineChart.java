/*
 * Stand-in for MPAndroidChart 3.0.x's charts.LineChart under its obfuscated name (MPAndroidChart is not served
 * here). A plain view: it keeps its
 * axes, settings and data set, and draws only the no-data text while it has no data; it renders
 * no chart.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Unlike the real LineChart, this extends View rather than a ViewGroup, and it has no touch
 * listener.
 */
public class LineChart extends View {

    private final com.github.mikephil.charting.c.h xAxis = new com.github.mikephil.charting.c.h();
    private final com.github.mikephil.charting.c.i axisLeft = new com.github.mikephil.charting.c.i();
    private final com.github.mikephil.charting.c.i axisRight = new com.github.mikephil.charting.c.i();
    private final com.github.mikephil.charting.c.e legend = new com.github.mikephil.charting.c.e();
    private com.github.mikephil.charting.c.c description = new com.github.mikephil.charting.c.c();
    private com.github.mikephil.charting.data.h data;
    private String noDataText = "No chart data available.";
    private boolean pinchZoom;
    private boolean doubleTapToZoomEnabled = true;
    private boolean drawGridBackground;
    private boolean dragEnabled = true;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textPaint.setColor(Color.rgb(247, 189, 51));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12f * context.getResources().getDisplayMetrics().density);
    }

    public void setNoDataText(String text) {
        this.noDataText = text;
    }

    public com.github.mikephil.charting.c.h getXAxis() {
        return xAxis;
    }

    public com.github.mikephil.charting.c.e getLegend() {
        return legend;
    }

    public com.github.mikephil.charting.c.i getAxisLeft() {
        return axisLeft;
    }

    public com.github.mikephil.charting.c.i getAxisRight() {
        return axisRight;
    }

    public void setDescription(com.github.mikephil.charting.c.c description) {
        this.description = description;
    }

    public com.github.mikephil.charting.c.c getDescription() {
        return description;
    }

    /**
     * The pinch, double-tap and drag flags are only stored here, while in MPAndroidChart they
     * drive its touch gestures.
     */
    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        this.doubleTapToZoomEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    /**
     * Only stores the data, while MPAndroidChart's setData also computes axis ranges and sets up
     * default formatters.
     */
    public void setData(com.github.mikephil.charting.data.h data) {
        this.data = data;
    }

    public com.github.mikephil.charting.data.h getData() {
        return data;
    }

    /** notifyDataSetChanged() */
    public void h() {
        // Only schedules a redraw and recomputes nothing, unlike MPAndroidChart, which
        // recalculates axes and the legend here.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Once data is set, nothing is drawn, while MPAndroidChart draws the axes, grid, lines and
        // values.
        super.onDraw(canvas);
        if (data == null && noDataText != null && noDataText.length() > 0) {
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
        }
    }
}
