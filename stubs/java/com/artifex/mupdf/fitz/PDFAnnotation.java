/*
 * Stand-in for the document SDK's MuPDF binding (an engine and renderer not served here): plain
 * state, no PDF parsing or rendering.
 */
package com.artifex.mupdf.fitz;

public class PDFAnnotation {
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_LINK = 1;
    public static final int TYPE_FREE_TEXT = 2;
    public static final int TYPE_SQUARE = 4;
    public static final int TYPE_CIRCLE = 5;
    public static final int TYPE_POLYGON = 6;
    public static final int TYPE_POLY_LINE = 7;
    public static final int TYPE_HIGHLIGHT = 8;
    public static final int TYPE_UNDERLINE = 9;
    public static final int TYPE_SQUIGGLY = 10;
    public static final int TYPE_STRIKE_OUT = 11;
    public static final int TYPE_REDACT = 12;
    public static final int TYPE_STAMP = 13;
    public static final int TYPE_FILE_ATTACHMENT = 17;

    private final DefaultAppearance mAppearance = new DefaultAppearance();

    public PDFAnnotation() {
        mAppearance.font = "Helv";
        mAppearance.size = 12;
        mAppearance.color = new float[] {0, 0, 0};
    }

    public DefaultAppearance getDefaultAppearance() {
        return mAppearance;
    }

    /**
     * The stub only keeps the values, the caller's color array included; MuPDF writes them into
     * the annotation's appearance in the PDF.
     */
    public void setDefaultAppearance(String font, float size, float[] color) {
        mAppearance.font = font;
        mAppearance.size = size;
        mAppearance.color = color;
    }
}
