/*
 * Stand-in for GifImageView (the app's fork of com.felipecsl.gifimageview, not served here),
 * partly under its obfuscated member names. A plain view: it shows the first frame of the bytes it
 * is given and keeps whether it is animating, but plays no frames, so the last-frame listener is
 * never called. Stopping or clearing a running animation reports onAnimationStop, as the real
 * animation thread does when it ends.
 */
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class GifImageView extends AppCompatImageView {

    public interface OnAnimationStop {
        void onAnimationStop();
    }

    /** OnLastFramePlayListener */
    public interface d {
        /** the last frame was played */
        void a();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private byte[] bytes;
    private boolean animating;
    private OnAnimationStop animationStopCallback;
    private d lastFramePlayListener;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
        Bitmap firstFrame = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (firstFrame != null) {
            setImageBitmap(firstFrame);
        }
    }

    public void setOnAnimationStop(OnAnimationStop callback) {
        this.animationStopCallback = callback;
    }

    public void setOnLastFramePlayListener(d listener) {
        this.lastFramePlayListener = listener;
    }

    /** startAnimation() */
    public void a() {
        if (bytes != null) {
            animating = true;
        }
    }

    /** isAnimating() */
    public boolean b() {
        return animating;
    }

    /** stopAnimation() */
    public void c() {
        if (animating) {
            animating = false;
            reportStop();
        }
    }

    /** clear() */
    public void d() {
        c();
        bytes = null;
    }

    private void reportStop() {
        final OnAnimationStop callback = animationStopCallback;
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onAnimationStop();
                }
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        d();
    }
}
