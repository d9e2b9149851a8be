/*
 * Holds the current condition under the channel; a null condition leaves the overlay without
 * weather data.
 */
package com.talvivia.android.weatherviewlibrary.bean;

public class Item {
    private Condition condition;

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }
}
