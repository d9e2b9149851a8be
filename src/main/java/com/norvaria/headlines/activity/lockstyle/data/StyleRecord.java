/*
 * A plain holder for one row of the style table. StyleDatabase reads every field and writes all of
 * them except id.
 */
package com.norvaria.headlines.activity.lockstyle.data;

/**
 * One installed online style: a row of StyleDatabase.
 */
public class StyleRecord {

    /**
     * Stays -1 until StyleDatabase.query fills in the row's _id.
     */
    public long id = -1;

    /** The purchase sku of the style; empty when it is free. */
    public String sku;

    /** 1 = main-screen style. */
    public int category;

    /** The directory the style was unzipped to. */
    public String path;

    /** The name the style was downloaded under. */
    public String identity;

    public int status;
}
