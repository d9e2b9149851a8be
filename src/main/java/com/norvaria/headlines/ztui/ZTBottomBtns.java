/*
 * Inflates view_bottom_btns into itself as one horizontal row and keeps references to its two
 * buttons, so a screen only has to hand over click listeners.
 */
package com.norvaria.headlines.ztui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norvaria.headlines.R;

/**
 * The bar at the bottom of the crop screens: cancel_button and positive_button side by side. The
 * screen listens to each and tells them apart by id.
 */
public class ZTBottomBtns extends LinearLayout {
    private Button cancelButton;
    private Button positiveButton;

    public ZTBottomBtns(Context context) {
        this(context, null);
    }

    public ZTBottomBtns(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // attachToRoot is true, so the inflated buttons become children of this LinearLayout, and
        // findViewById on this view finds them straight after.
        LayoutInflater.from(context).inflate(R.layout.view_bottom_btns, this, true);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        positiveButton = (Button) findViewById(R.id.positive_button);
    }

    /**
     * The buttons exist from construction on, so a listener can be set at any time after that, and
     * a later call replaces the earlier listener.
     */
    public void setPositiveBtnClickListener(OnClickListener listener) {
        positiveButton.setOnClickListener(listener);
    }

    public void setCancelBtnClickListener(OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }
}
