/*
 * Stand-in for the document SDK's MuPDF binding (an engine and renderer not served here): plain
 * state, no PDF parsing or rendering.
 */
package com.artifex.mupdf.fitz;

public class Image {
    private final byte[] mData;

    public Image(byte[] data) {
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }
}
