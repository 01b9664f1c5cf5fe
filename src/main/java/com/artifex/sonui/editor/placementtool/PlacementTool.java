package com.artifex.sonui.editor.placementtool;

import android.graphics.PointF;

import com.artifex.sonui.editor.DocPdfPageView;

/**
 * One annotation kind placed on a page by a tap, or by a drag where supported.
 */
public interface PlacementTool {
    /**
     * When the tool is activated by user tapped, this method
     * will be called.
     * @param pageView The page view the user tapped on it.
     * @param coordinate The tapped point on the page view.
     */
    void onTapped(DocPdfPageView pageView, PointF coordinate);

    /**
     * Tools that answer false leave onCreateWithDrag empty.
     */
    boolean canCreateWithDrag();

    void onCreateWithDrag(DocPdfPageView pageView, PointF begin, PointF end);

    void cancel();

    boolean stayInMode();
}
