/*
 * The two outline kinds of a photo shape, taken from text names.
 */
package com.norvaria.headlines.activity.lockstyle.online.model;

/**
 * The outline of a photo shape of an online style.
 */
public enum StyleCategory {
    CIRCLE, RECT;

    /** "circle" or "rect" as style.json names them; anything else is a rectangle. */
    public static StyleCategory fromName(String name) {
        // Case is ignored, and null gives RECT because equalsIgnoreCase returns false for null.
        return "circle".equalsIgnoreCase(name) ? CIRCLE : RECT;
    }
}
