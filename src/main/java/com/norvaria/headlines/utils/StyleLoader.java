/*
 * Turns a style directory into StyleData. It reads style.json whole, computes one scale factor
 * from the screen width, and builds a Path for each shape along with the path of its name.png
 * image. Any exception while reading or parsing is logged and makes the method return null, so
 * callers only need a null check.
 */
package com.norvaria.headlines.utils;

import android.graphics.Path;
import android.graphics.RectF;

import com.norvaria.headlines.activity.lockstyle.online.model.StyleCategory;
import com.norvaria.headlines.activity.lockstyle.online.model.StyleData;
import com.norvaria.headlines.activity.lockstyle.online.model.StyleIcon;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an unzipped online style: style.json in its directory gives the style's width and height
 * and its photo shapes (name, type "circle" or "rect", centre x and y, size), in the style's own
 * units. The style is scaled to the screen width and centred on the screen height.
 */
public class StyleLoader {

    private int screenWidth;
    private int screenHeight;

    public StyleLoader(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    /** The style in directory dir, or null when its style.json is missing or broken. */
    public StyleData loadStyle(String dir) {
        InputStream in = null;
        try {
            in = new FileInputStream(new File(dir, "style.json"));
            // The buffer is sized from the file length; the loop below fills it, because one read
            // call may return fewer bytes than asked.
            byte[] data = new byte[(int) new File(dir, "style.json").length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                // If the stream ends before the buffer is full, the loop stops and only the bytes
                // read are decoded.
                if (n < 0) {
                    break;
                }
                read += n;
            }
            JSONObject json = new JSONObject(new String(data, 0, read, "UTF-8"));
            int width = json.getInt("width");
            int height = json.getInt("height");
            // Example: a style 720 wide on a 1080 px screen gives a scale of 1.5. The division is
            // in float, so a width of 0 gives Infinity instead of throwing.
            float scale = (float) screenWidth / width;
            // Scaled by the same factor and capped at the screen; e.g. a height of 1280 × 1.5 =
            // 1920 on an 1800 px screen gives 1800.
            int picHeight = Math.min(screenHeight, (int) (height * scale));
            List<StyleIcon> icons = new ArrayList<StyleIcon>();
            JSONArray shapes = json.getJSONArray("shapes");
            for (int i = 0; i < shapes.length(); i++) {
                JSONObject shape = shapes.getJSONObject(i);
                // optString gives an empty string when type is missing; any category other than
                // CIRCLE is drawn as a square.
                StyleCategory category = StyleCategory.fromName(shape.optString("type"));
                float cx = (float) shape.getDouble("x") * scale;
                float cy = (float) shape.getDouble("y") * scale;
                // size is the full diameter or side, so half of it is the radius; e.g. size 100 at
                // scale 1.5 gives 75.
                float half = (float) shape.getDouble("size") * scale / 2;
                Path path = new Path();
                if (category == StyleCategory.CIRCLE) {
                    path.addCircle(cx, cy, half, Path.Direction.CW);
                } else {
                    // A square centred on (cx, cy) with a side of size times scale.
                    path.addRect(new RectF(cx - half, cy - half, cx + half, cy + half), Path.Direction.CW);
                }
                // name is required; a shape without one throws, and the whole style then fails to
                // load.
                String name = shape.getString("name");
                icons.add(new StyleIcon(category, name, new File(dir, name + ".png").getAbsolutePath(), path));
            }
            // StyleData gets the screen width and the capped height; shape coordinates are not
            // offset here.
            return new StyleData(screenWidth, picHeight, dir, icons);
        } catch (Exception e) {
            Logger.error("StyleLoader", "load " + dir + ": " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
