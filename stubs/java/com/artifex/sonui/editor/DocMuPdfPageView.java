/*
 * Stand-in for the document SDK's editor UI (an engine and renderer not served here): plain and
 * state-keeping, no rendering or layout of document content.
 */
package com.artifex.sonui.editor;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;

import com.artifex.solib.ArDkPage;
import com.artifex.solib.MuPDFDoc;
import com.artifex.solib.MuPDFPage;

public class DocMuPdfPageView extends DocPdfPageView {
    public DocMuPdfPageView(Context context, DocView docView, ArDkPage page) {
        super(context, docView, page);
    }

    /** Selects the annotation at the screen point; false when there is none. */
    public boolean selectAnnotation(int x, int y) {
        PointF p = screenToPage(x, y);
        MuPDFPage page = (MuPDFPage) mPage;
        int index = page.findSelectableAnnotAtPoint(new Point((int) p.x, (int) p.y), -1);
        if (index < 0) return false;
        ((MuPDFDoc) getDoc()).setSelectedAnnotation(page.getAnnotation(index));
        return true;
    }
}
