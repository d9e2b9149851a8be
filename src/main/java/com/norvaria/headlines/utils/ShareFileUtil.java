package com.norvaria.headlines.utils;

import android.content.Context;

import java.io.File;

/**
 * Names and places of the files the app downloads to share between its screens.
 */
public class ShareFileUtil {

    /**
     * The file name without its last {@code extensions} extensions (e.g. "star.zip", 1 -> "star").
     */
    public static String getTitle(String fileName, int extensions) {
        String title = fileName;
        for (int i = 0; i < extensions && title.lastIndexOf('.') > 0; i++) {
            title = title.substring(0, title.lastIndexOf('.'));
        }
        return title;
    }

    /** Where the downloaded pattern skin (or its unpacked folder) of this name lives. */
    public static String getPatternPath(Context context, String fileName) {
        File dir = context.getExternalFilesDir("pattern");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "pattern");
        }
        return new File(dir, fileName).getAbsolutePath();
    }
}
