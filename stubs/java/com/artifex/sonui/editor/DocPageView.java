/*
 * Stand-in for the document SDK's editor UI (an engine and renderer not served here): plain and
 * state-keeping, no rendering or layout of document content.
 */
package com.artifex.sonui.editor;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.artifex.mupdf.fitz.PDFPage;
import com.artifex.solib.ArDkDoc;
import com.artifex.solib.ArDkPage;
import com.artifex.solib.MuPDFPage;

/**
 * One page on screen. Pages are stacked top to bottom at the doc view's zoom, so page n's screen
 * rect starts n page heights down.
 */
public class DocPageView extends View {
    protected final DocView mDocView;
    protected final ArDkPage mPage;

    public DocPageView(Context context, DocView docView, ArDkPage page) {
        super(context);
        mDocView = docView;
        mPage = page;
    }

    public DocView getDocView() { return mDocView; }
    public ArDkDoc getDoc() { return mPage.getDoc(); }
    public ArDkPage getPage() { return mPage; }
    public int getPageNumber() { return mPage.getPageNumber(); }

    public double getZoomScale() {
        return mDocView instanceof DocPdfView ? ((DocPdfView) mDocView).getScale() : 1.0;
    }

    public Rect screenRect() {
        PDFPage page = ((MuPDFPage) mPage).getPage();
        double zoom = getZoomScale();
        int width = (int) ((page.getBounds().x1 - page.getBounds().x0) * zoom);
        int height = (int) ((page.getBounds().y1 - page.getBounds().y0) * zoom);
        return new Rect(0, getPageNumber() * height, width, (getPageNumber() + 1) * height);
    }

    public PointF screenToPage(float x, float y) {
        Rect r = screenRect();
        return new PointF((float) ((x - r.left) / getZoomScale()), (float) ((y - r.top) / getZoomScale()));
    }

    public RectF screenToPage(RectF rect) {
        PointF a = screenToPage(rect.left, rect.top);
        PointF b = screenToPage(rect.right, rect.bottom);
        return new RectF(a.x, a.y, b.x, b.y);
    }

    public void setSelectionStart(Point screen) {
        ((MuPDFPage) mPage).setSelectionStart(screenToPage(screen.x, screen.y));
    }

    public void setSelectionEnd(Point screen) {
        ((MuPDFPage) mPage).setSelectionEnd(screenToPage(screen.x, screen.y));
    }
}
