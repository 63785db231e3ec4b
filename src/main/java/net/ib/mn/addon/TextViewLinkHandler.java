/*
 * Turns a finger lift on a TextView into a link callback: the touch point is mapped to a character
 * offset, and the first URLSpan covering that offset is passed to onLinkClicked. Other touch
 * actions go to LinkMovementMethod unchanged.
 */
package net.ib.mn.addon;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import net.ib.mn.utils.Util;

/**
 * 글 내용 안에 링크 부분 존재시 처리
 */
public abstract class TextViewLinkHandler extends LinkMovementMethod {

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        Util.log( "TextViewLinkHandler onTouchEvent");

        int action = event.getAction();

        if (action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(widget, buffer, event);
        }

        int x = (int) event.getX();
        int y = (int) event.getY();

        // Subtracting padding and adding scroll puts the point in text-layout coordinates: x 120
        // with 20 px left padding and no scroll becomes 100.
        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        // URLSpans at the touched offset
        URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
        if (link.length != 0) {
            Util.log( "link[0].getURL(): " + link[0].getURL());
            // pass the link URL to the handler
            onLinkClicked(link[0].getURL());
        }
        // Every lift is consumed, link or not, and super is not called for it, so
        // LinkMovementMethod never opens the URL itself.
        return true;
    }

    /**
     * callback {@link net.ib.mn.addon.TextViewLinkHandler#onTouchEvent(android.widget.TextView,android.text.Spannable,android.view.MotionEvent)}
     * @param urlString Link article url
     */
    public abstract void onLinkClicked(String urlString);
}
