/*
 * Stand-in for the document SDK's MuPDF binding (an engine and renderer not served here): plain
 * state, no PDF parsing or rendering.
 */
package com.artifex.mupdf.fitz;

public class DefaultAppearance {
    public String font;
    public float size;
    public float[] color;
}
