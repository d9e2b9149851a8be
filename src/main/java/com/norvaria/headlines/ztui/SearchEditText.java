/*
 * Reports each soft-keyboard back-key release to an optional listener, without stopping the key.
 */
package com.norvaria.headlines.ztui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The search field. The back key that closes the soft keyboard reaches the field before the
 * keyboard (onKeyPreIme), and is passed on to the listener so the search bar can restore its
 * search icon.
 */
public class SearchEditText extends EditText {
    private OnEditorKeyListener onEditorKeyListener;

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnEditorKeyListener(OnEditorKeyListener onEditorKeyListener) {
        this.onEditorKeyListener = onEditorKeyListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only ACTION_UP counts, so one press calls the listener once and not twice.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && onEditorKeyListener != null) {
            onEditorKeyListener.onEditorKey();
        }
        // The key still goes to the default handling, so the keyboard closes as usual.
        return super.onKeyPreIme(keyCode, event);
    }

    public interface OnEditorKeyListener {
        void onEditorKey();
    }
}
