/*
 * Leaf of the parsed weather answer. WeatherOverlay reads temp for the text and turns code into an
 * icon number only when it is all digits.
 */
package com.talvivia.android.weatherviewlibrary.bean;

/**
 * The current condition: a Yahoo condition code (0-47, 3200 = not available) and the temperature
 * in Fahrenheit, both as text.
 */
public class Condition {
    private String code;
    private String temp;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTemp() {
        return temp;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }
}
