/*
 * Text field that reports cut, copy and paste chosen from its context menu to an optional
 * listener, after the base class has already carried out the action.
 */
package net.ib.mn.utils;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class CutCopyPasteEditText extends AppCompatEditText {
    private OnCutCopyPasteListener listener;

    public interface OnCutCopyPasteListener {
        void onCut();

        void onCopy();

        void onPaste();
    }

    public void setOnCutCopyPasteListener(OnCutCopyPasteListener listener) {
        this.listener = listener;
    }

    public CutCopyPasteEditText(Context context) {
        super(context);
    }

    public CutCopyPasteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CutCopyPasteEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The base class performs the clipboard action first, so the listener sees the text as it
        // is afterwards; its result is returned unchanged whichever item was chosen.
        boolean consumed = super.onTextContextMenuItem(id);
        switch (id) {
            case android.R.id.cut:
                cut();
                break;
            case android.R.id.copy:
                copy();
                break;
            case android.R.id.paste:
                paste();
                break;
        }
        return consumed;
    }

    /**
     * These only notify the listener and do nothing to the text or clipboard; with no listener set
     * they do nothing at all.
     */
    public void cut() {
        if (listener != null) {
            listener.onCut();
        }
    }

    public void copy() {
        if (listener != null) {
            listener.onCopy();
        }
    }

    public void paste() {
        if (listener != null) {
            listener.onPaste();
        }
    }
}
