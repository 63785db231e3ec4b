package net.ib.mn.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Preview image of a link in a chat message. Its width follows the layout and its height keeps the
 * picture's aspect ratio; with no picture yet it takes no height.
 */
public class TalkLinkImageView extends ImageView {

    public TalkLinkImageView(Context context) {
        super(context);
    }

    public TalkLinkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TalkLinkImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0
                || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
        setMeasuredDimension(width, height);
    }
}
