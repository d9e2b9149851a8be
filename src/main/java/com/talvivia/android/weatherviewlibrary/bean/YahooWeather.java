/*
 * Root type that fastjson fills from a forecast row. Each nested level is a separate bean that may
 * be null.
 */
package com.talvivia.android.weatherviewlibrary.bean;

/**
 * The Yahoo weather answer: {"query":{...}}.
 */
public class YahooWeather {
    private Query query;

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }
}
