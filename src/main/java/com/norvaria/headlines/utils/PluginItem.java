/*
 * An immutable pair of row and column; both fields are final and set only by the constructor.
 */
package com.norvaria.headlines.utils;

/**
 * One cell of an unlock pattern, by row and column.
 */
public class PluginItem {
    public final int row;
    public final int column;

    public PluginItem(int row, int column) {
        this.row = row;
        this.column = column;
    }
}
