/*
 * Stand-in for the document SDK (an engine and renderer not served here): plain and
 * state-keeping, no parsing, rendering or layout of office or PDF content.
 */
package com.artifex.solib;

public class SOSelectionTableRange {
    private final int mFirstColumn, mFirstRow, mColumnCount, mRowCount;

    public SOSelectionTableRange(int firstColumn, int firstRow, int columnCount, int rowCount) {
        mFirstColumn = firstColumn;
        mFirstRow = firstRow;
        mColumnCount = columnCount;
        mRowCount = rowCount;
    }

    public int firstColumn() { return mFirstColumn; }
    public int firstRow() { return mFirstRow; }
    public int columnCount() { return mColumnCount; }
    public int rowCount() { return mRowCount; }
}
