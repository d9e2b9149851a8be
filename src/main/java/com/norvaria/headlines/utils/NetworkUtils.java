package com.norvaria.headlines.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public class NetworkUtils {

    /** The string resource as text drawn in the colour resource, e.g. for a dialog message. */
    public static CharSequence getColoredText(Context context, int textResId, int colorResId) {
        SpannableString text = new SpannableString(context.getString(textResId));
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, colorResId)), 0, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }
}
