package net.ib.mn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Vote bar of a ranking row. setWidthRatio gives the bar's width as a percentage of the width its
 * parent offers; the children (the coloured bar and the count) fill that width.
 */
public class ProgressBarLayout extends FrameLayout {
    private int widthRatio = 100;

    public ProgressBarLayout(Context context) {
        super(context);
    }

    public ProgressBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A ratio outside 0..100 is clamped, so a bar never grows past its parent.
     */
    public void setWidthRatio(int ratio) {
        if (ratio < 0) {
            ratio = 0;
        } else if (ratio > 100) {
            ratio = 100;
        }
        if (widthRatio != ratio) {
            widthRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        if (mode != MeasureSpec.UNSPECIFIED) {
            int width = MeasureSpec.getSize(widthMeasureSpec) * widthRatio / 100;
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
