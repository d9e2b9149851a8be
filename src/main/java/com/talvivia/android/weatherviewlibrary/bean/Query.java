/*
 * Holds the results level under the top-level query of the stored weather answer.
 */
package com.talvivia.android.weatherviewlibrary.bean;

public class Query {
    private Results results;

    public Results getResults() {
        return results;
    }

    public void setResults(Results results) {
        this.results = results;
    }
}
