/*
 * Turns touch gestures into a text selection on one PDF page. A press picks the page and anchors
 * both ends at the touch point, and drags move the free end. A release hands off to the subclass's
 * confirmTextSelection when MuPDFPage reports a selection page.
 */
package com.artifex.sonui.editor.texttool;

import android.graphics.Point;
import android.view.MotionEvent;

import com.artifex.solib.MuPDFPage;
import com.artifex.sonui.editor.DocPageView;
import com.artifex.sonui.editor.DocPdfView;

public abstract class DocumentTextTool {

    protected DocPdfView docView;
    private DocPageView   mSelectionPage = null;
    private Point fixedPoint;
    private Point movingPoint;

    public DocumentTextTool(DocPdfView docView) {
        this.docView = docView;
    }

    public void handleTouchEvent(MotionEvent e) {

        switch (e.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // make selection starting at this point.

                Point pt = docView.eventToScreen(e.getX(), e.getY());
                // A press outside every page leaves mSelectionPage null, so the moves and release
                // that follow are ignored.
                DocPageView pageView = docView.findPageViewContainingPoint(pt.x, pt.y, false);
                mSelectionPage = pageView;
                if (pageView != null) {
                    movingPoint = pt;
                    fixedPoint = pt;
                    mSelectionPage.setSelectionStart(fixedPoint);
                    mSelectionPage.setSelectionEnd(movingPoint);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                    if (mSelectionPage != null) {
                        movingPoint = docView.eventToScreen(e.getX(), e.getY());
                        // The start is set again from the fixed point on each move, keeping the
                        // anchor where the press landed.
                        mSelectionPage.setSelectionStart(fixedPoint);
                        mSelectionPage.setSelectionEnd(movingPoint);
                    }

                break;

            case MotionEvent.ACTION_UP:
                // Confirms only when a page was hit and MuPDFPage reports a selection page other
                // than -1.
                if (mSelectionPage != null && MuPDFPage.getTextSelPageNum() != -1) {
                    confirmTextSelection();
                }
                break;
        }
    }

    public Point getFixedPoint() {
        return fixedPoint;
    }

    public Point getMovingPoint() {
        return movingPoint;
    }

    public abstract void confirmTextSelection();

}
