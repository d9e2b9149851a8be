/*
 * A selectable country entry pairing a code with a display name. The name alone drives both
 * toString and ordering, so sorting or displaying a list of these works by name.
 */
package com.norvaria.headlines.activity.news;

public class Country implements Comparable {
    private String code;
    private String name;
    private boolean selected;

    public Country(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public String getLowerCode() {
        return code.toLowerCase();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public int compareTo(Object another) {
        // Compares the string forms of both objects, so any object can be ordered against a
        // Country by its toString. E.g. 'Canada English' sorts before 'Canada Français' because
        // 'E' < 'F'.
        return this.toString().compareTo(another.toString());
    }
}
