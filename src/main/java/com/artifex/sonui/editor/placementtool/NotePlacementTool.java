/*
 * Creates a note by passing the tapped screen point straight to the page view. Drag creation is
 * not offered, cancel has nothing to stop, and stayInMode returns false.
 */
package com.artifex.sonui.editor.placementtool;

import android.graphics.PointF;

import com.artifex.sonui.editor.DocPdfPageView;

public class NotePlacementTool implements PlacementTool {
    @Override
    public void onTapped(DocPdfPageView pageView, PointF point) {
        pageView.createNote(point.x, point.y);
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
