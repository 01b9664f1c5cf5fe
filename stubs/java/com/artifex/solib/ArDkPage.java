/*
 * Stand-in for the document SDK (an engine and renderer not served here): plain and
 * state-keeping, no parsing, rendering or layout of office or PDF content.
 */
package com.artifex.solib;

public class ArDkPage {
    protected final ArDkDoc mDoc;
    protected final int mPageNumber;

    public ArDkPage(ArDkDoc doc, int pageNumber) {
        mDoc = doc;
        mPageNumber = pageNumber;
    }

    public ArDkDoc getDoc() { return mDoc; }
    public int getPageNumber() { return mPageNumber; }
}
