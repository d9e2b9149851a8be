/*
 * Streams bytes from any InputStream into a file path and leaves error handling to the caller,
 * unlike the copy helpers of LockerUtils, which only log.
 */
package com.norvaria.headlines.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the crop screens.
 */
public class FileUtils {

    /**
     * Writes everything in the stream to the file at path, replacing it. The stream is read to its
     * end and closed; a failure is thrown to the caller.
     */
    public static void copyToFile(InputStream in, String path) throws IOException {
        OutputStream out = null;
        try {
            // FileOutputStream truncates an existing file, so what was at path is gone once this
            // line runs.
            out = new FileOutputStream(path);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The input is closed even when the output could not be opened.
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }
}
