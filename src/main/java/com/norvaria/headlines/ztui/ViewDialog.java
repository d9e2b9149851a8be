/*
 * A dialog whose content is a view handed in by the caller and set in the constructor with the
 * given theme.
 */
package com.norvaria.headlines.ztui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * 放置view
 */
public class ViewDialog extends Dialog {

    public ViewDialog(Context context, View contentView, int theme) {
        super(context, theme);

        setContentView(contentView);
    }
}
