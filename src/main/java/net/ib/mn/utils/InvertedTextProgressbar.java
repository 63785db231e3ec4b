/*
 * Image view used as a progress bar whose caption changes colour where the bar has filled. Each
 * onDraw paints the caption in the normal colour over the whole view, clips the canvas to the
 * filled fraction, then draws the image and the caption again in the inverted colour inside that
 * clip. animateProgress grows the clip over time by redrawing every frame until the duration ends,
 * then calls the callback once; without animation the clip comes from min, max and current
 * progress.
 */
package net.ib.mn.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.exodus.myloveidol.R;

/**
 * 반전 텍스트를 지원하는 진행 막대
 */

public class InvertedTextProgressbar extends AppCompatImageView {

    private String text = ""; // 진행막대 텍스트

    /**
     * An animationStart of -1 means the timer starts on the next onDraw, not when animateProgress
     * is called.
     */
    private int animationDuration;
    private long animationStart;
    private long animationEnd;
    private Paint textPaint; // 텍스트 페인트
    private Paint invertedTextPaint; // 반전 텍스트 페인트

    /**
     * -1 means not yet computed; both are set on the first onDraw and never reset, so the text
     * stays where it was first placed if the view is later resized.
     */
    private int textX = -1; // 텍스트의 X좌표
    private int textY = -1; // 텍스트의 Y좌표

    private Rect bounds = new Rect(); // 클립 영역

    private boolean animating = false; // 애니메이션 중인지
    /**
     * With all three at -1 the static clip in onDraw is skipped, nothing is clipped, and the image
     * and inverted text cover the whole view.
     */
    private int maxProgress = -1; // 최대 진행 값
    private int minProgress = -1; // 최소 진행 값
    private int currentProgress = -1; // 현재 진행 값

    private Callback callback; // 애니메이션 완료 후 실행될 콜백

    // 콜백 인터페이스
    public interface Callback {
        void onComplete();
    }

    public InvertedTextProgressbar(Context context){super(context); initAttributes(context, null, 0, 0);}

    public InvertedTextProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0, 0);
    }

    public InvertedTextProgressbar(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle, 0);
    }

    // XML 파라미터 초기화
    private void initAttributes(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        // Every constructor gets here. With the single-argument constructor, attrs is null and
        // the defaults apply.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.InvertedTextProgressbar, defStyle, defStyleRes);

        textPaint = new Paint();
        textPaint.setColor(typedArray.getColor(R.styleable.InvertedTextProgressbar_textColor, 0xff000000));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(typedArray.getDimensionPixelSize(R.styleable.InvertedTextProgressbar_textSize,
                context.getResources().getDimensionPixelSize(R.dimen.text_size_default)));
        textPaint.setTypeface(Typeface.defaultFromStyle(
                typedArray.getInteger(R.styleable.InvertedTextProgressbar_textStyle, Typeface.defaultFromStyle(Typeface.NORMAL).getStyle())
        ));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setLinearText(true);
        textPaint.setAntiAlias(true);

        // Copies textPaint, so both share size, typeface, alignment and anti-aliasing and differ
        // only in colour.
        invertedTextPaint = new Paint(textPaint);
        invertedTextPaint.setColor(typedArray.getColor(R.styleable.InvertedTextProgressbar_invertedTextColor, 0xffffffff));

        text = typedArray.getString(R.styleable.InvertedTextProgressbar_text);
        if (text == null) {
            text = "Loading...";
        }

        maxProgress = typedArray.getInteger(R.styleable.InvertedTextProgressbar_maxProgress, -1);
        minProgress = typedArray.getInteger(R.styleable.InvertedTextProgressbar_minProgress, -1);

        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // bounds is refreshed from the canvas on every frame, which undoes the right edge changed
        // at the end of the previous draw.
        canvas.getClipBounds(bounds);

        // 텍스트 X위치 초기화
        if (textX == -1) {
            textX = getWidth() / 2;
        }
        // 텍스트 Y 위치 초기화
        if (textY == -1) {
            // Centres the text vertically: ascent is negative, so with height 100, ascent -20 and
            // descent 5 the baseline is 50 - (-15 / 2) = 57.5, truncated to 57.
            textY = (int) (getHeight() / 2
                    - (textPaint.descent() + textPaint.ascent()) / 2.0f);
        }

        // 기본 텍스트 출력
        if (!text.isEmpty()) {
            canvas.drawText(text, textX, textY, textPaint);
        }

        // progress로 clip
        if (animating) {
            //애니메이션 실행
            if (animationStart == -1) {
                // Timing starts here on the first animated frame; a duration of 0 makes the time
                // reach animationEnd at once, so the else branch finishes the animation on that
                // same frame.
                animationStart = SystemClock.uptimeMillis();
                animationEnd = animationStart + animationDuration;
            }

            long time = SystemClock.uptimeMillis();
            if (time < animationEnd) {
                float animationProgress = (time - animationStart) / ((float) animationDuration * 1.0f);
                // bounds.width() * currentProgress / maxProgress is integer arithmetic done before
                // the float factor: width 300, progress 50 and max 100 give 150, and at half the
                // duration 75 pixels. maxProgress must be positive before animating.
                int clippedWidth = Math.round(bounds.width() * currentProgress / maxProgress * animationProgress);
                Rect r = new Rect(bounds);
                r.right = r.left + clippedWidth;

                canvas.clipRect(r);
                Util.log("" + clippedWidth);
            } else {
                // The final frame clips to the full progress width without the time factor.
                bounds.right = bounds.left + (bounds.width() * currentProgress / maxProgress);
                canvas.clipRect(bounds);
                // Clearing the flag before the callback ends the redraw loop, so the callback runs
                // once per animation.
                animating = false;
                if (callback != null) {
                    callback.onComplete();
                }
            }

        } else if (minProgress > -1 && maxProgress > minProgress && currentProgress >= minProgress && currentProgress <= maxProgress) {
            // Only the range check uses minProgress; the width is currentProgress / maxProgress of
            // the view, e.g. width 200, progress 30 and max 60 give 100.
            bounds.right = bounds.left + (bounds.width() * currentProgress / maxProgress);
            canvas.clipRect(bounds);
        }

        //가리고 남은부분
        super.onDraw(canvas);

        // 반전 텍스트 출력
        if (!text.isEmpty()) {
            // Drawn over the image inside the clip, covering the plain text there so the caption
            // changes colour at the progress edge.
            canvas.drawText(text, textX, textY, invertedTextPaint);
        }

        //애니메이션 실행은 다음 프레임으로
        if (animating) {
            // Requests another frame while the animation runs; this is what advances it.
            invalidate();
        }
    }

    /**
     * Does not invalidate, so the new text shows on the next redraw; it must not be null because
     * onDraw calls isEmpty on it.
     */
    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public Paint getTextPaint() {
        return textPaint;
    }

    public void setTextPaint(Paint paint) {
        textPaint = paint;
    }

    public Paint getTextInvertedPaint() {
        return invertedTextPaint;
    }

    public void setTextInvertedPaint(Paint paint) {
        invertedTextPaint = paint;
    }

    public int getCurrentProgress() {
        return currentProgress;
    }

    /**
     * Only this setter redraws; setMaxProgress and setMinProgress take effect on the next draw.
     */
    public void setProgress(int progress) {
        this.currentProgress = progress;
        invalidate();
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public int getMinProgress() {
        return minProgress;
    }

    public void setMinProgress(int minProgress) {
        this.minProgress = minProgress;
    }

    public void setTextSize(int size) {
        // The paints may have been set to null through the setters.
        if (textPaint != null && invertedTextPaint != null) {
            textPaint.setTextSize(size);
            invertedTextPaint.setTextSize(size);
        }
    }

    /**
     * Set the target with setProgress before calling this; the clip grows from zero to that
     * progress over the given milliseconds.
     */
    public void animateProgress(int millisecond) {
        animating = true;
        animationStart = -1;
        this.animationDuration = millisecond;
        invalidate();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
