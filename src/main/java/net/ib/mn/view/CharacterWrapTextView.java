/*
 * A TextView that replaces every ordinary space in text set on it with a no-break space, so that
 * line breaking never happens at spaces.
 */
package net.ib.mn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CharacterWrapTextView extends TextView {
    
    public CharacterWrapTextView(Context context) {
        super(context);
    }

    public CharacterWrapTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CharacterWrapTextView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * 기존 TextView의 setText에서
     * 스페이스를 NBSP 로 변경하기
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        // The text must not be null, and toString turns styled text into a plain string.
        text = text.toString().replace(" ", "\u00A0"); 
        super.setText(text, type);    
    };
}
