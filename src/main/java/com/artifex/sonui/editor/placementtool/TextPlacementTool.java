/*
 * Creates a free-text annotation in a default box at the tap, kept inside the page view's screen
 * rect.
 */
package com.artifex.sonui.editor.placementtool;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.artifex.sonui.editor.DocPdfPageView;

public class TextPlacementTool implements PlacementTool {
    @Override
    public void onTapped(DocPdfPageView pageView, PointF point) {
        Rect viewRect = pageView.screenRect();
        // The box is 100 by 60 times the zoom, with its top-left at the tap. For example, at zoom
        // 2 a tap at (900, 500) with a screen right edge of 1000 gives a right side of 1100. The
        // box is then shifted left by 100 to span 800 to 1000.
        RectF rect = new RectF(point.x, point.y, point.x + (float) (pageView.getZoomScale() * 100), point.y + (float) (pageView.getZoomScale() * 60));
        if (viewRect.right < rect.right) {
            rect.offset(viewRect.right - rect.right, 0);
        }
        if (viewRect.bottom < rect.bottom) {
            rect.offset(0, viewRect.bottom - rect.bottom);
        }
        pageView.createFreeText(rect);
    }

    @Override
    public boolean canCreateWithDrag() {
        return false;
    }

    @Override
    public void onCreateWithDrag(DocPdfPageView pageView, PointF begin, PointF end) {
        // not used
    }

    @Override
    public void cancel() {
        // not used.
    }

    @Override
    public boolean stayInMode() {
        return false;
    }
}
