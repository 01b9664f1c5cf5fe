/*
 * Stand-in for the document SDK's editor UI (an engine and renderer not served here): plain and
 * state-keeping, no rendering or layout of document content.
 */
package com.artifex.sonui.editor;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;

import com.artifex.mupdf.fitz.Image;
import com.artifex.mupdf.fitz.PDFAnnotation;
import com.artifex.solib.ArDkPage;
import com.artifex.solib.MuPDFAnnotation;
import com.artifex.solib.MuPDFPage;

/** A PDF page on screen: the placement tools make their annotations through it. */
public class DocPdfPageView extends DocPageView {
    /** The side of a note, attachment or stamp made at a point, in page units. */
    public static final float ICON_SIZE = 24;

    public DocPdfPageView(Context context, DocView docView, ArDkPage page) {
        super(context, docView, page);
    }

    private MuPDFAnnotation addAt(int type, float x, float y, float size) {
        PointF p = screenToPage(x, y);
        return ((MuPDFPage) mPage).addAnnotation(type, new RectF(p.x, p.y, p.x + size, p.y + size));
    }

    public void createNote(float x, float y) { addAt(PDFAnnotation.TYPE_TEXT, x, y, ICON_SIZE); }

    public void createFreeText(RectF screen) {
        ((MuPDFPage) mPage).addAnnotation(PDFAnnotation.TYPE_FREE_TEXT, screenToPage(screen));
    }

    public void createLink(RectF pageRect, String uri) {
        ((MuPDFPage) mPage).addAnnotation(PDFAnnotation.TYPE_LINK, pageRect).updateLinkDestination(uri);
    }

    public void createAttachment(float x, float y, Uri uri, String description) {
        if (uri == null) return;
        MuPDFAnnotation annot = addAt(PDFAnnotation.TYPE_FILE_ATTACHMENT, x, y, ICON_SIZE);
        annot.setAttachment(uri);
        annot.setContents(description);
    }

    public void createStamp(float x, float y, Image image) {
        if (image == null) return;
        addAt(PDFAnnotation.TYPE_STAMP, x, y, ICON_SIZE * 4).setImage(image);
    }
}
