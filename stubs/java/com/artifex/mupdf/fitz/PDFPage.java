/*
 * Stand-in for the document SDK's MuPDF binding (an engine and renderer not served here): plain
 * state, no PDF parsing or rendering.
 */
package com.artifex.mupdf.fitz;

public class PDFPage {
    private final Rect mBounds;

    public PDFPage(Rect bounds) {
        mBounds = bounds;
    }

    public Rect getBounds() {
        return mBounds;
    }
}
