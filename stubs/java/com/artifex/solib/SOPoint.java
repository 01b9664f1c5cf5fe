/*
 * Stand-in for the document SDK (an engine and renderer not served here): plain and
 * state-keeping, no parsing, rendering or layout of office or PDF content.
 */
package com.artifex.solib;

import android.graphics.PointF;

public class SOPoint extends PointF {
    public int type;

    public SOPoint(float x, float y, int type) {
        super(x, y);
        this.type = type;
    }
}
