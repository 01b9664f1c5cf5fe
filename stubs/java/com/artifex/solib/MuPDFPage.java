/*
 * Stand-in for the document SDK (an engine and renderer not served here): plain and
 * state-keeping, no parsing, rendering or layout of office or PDF content.
 */
package com.artifex.solib;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import com.artifex.mupdf.fitz.PDFAnnotation;
import com.artifex.mupdf.fitz.PDFPage;
import com.artifex.mupdf.fitz.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A PDF page (US Letter, 612 x 792 units) with its annotations and keywords. */
public class MuPDFPage extends ArDkPage {

    /** What getStructuredText fills: the page and its text blocks (none: the stand-in reads no text). */
    public static class StructuredTextResult {
        public int pageNumber = -1;
        public List<String> blocks = new ArrayList<>();
    }

    private static int sTextSelPageNum = -1;
    private static final RectF sTextSelection = new RectF();

    private final PDFPage mPage = new PDFPage(new Rect(0, 0, 612, 792));
    private final List<MuPDFAnnotation> mAnnotations = new ArrayList<>();
    private final Map<String, String[]> mKeywords = new HashMap<>();

    public MuPDFPage(ArDkDoc doc, int pageNumber) {
        super(doc, pageNumber);
    }

    /** The page that holds the text selection, -1 when there is none. */
    public static int getTextSelPageNum() { return sTextSelPageNum; }

    static RectF takeTextSelection() {
        sTextSelPageNum = -1;
        return new RectF(sTextSelection);
    }

    public void setSelectionStart(PointF pagePoint) {
        sTextSelPageNum = mPageNumber;
        sTextSelection.set(pagePoint.x, pagePoint.y, pagePoint.x, pagePoint.y);
    }

    public void setSelectionEnd(PointF pagePoint) {
        sTextSelection.union(pagePoint.x, pagePoint.y);
    }

    public PDFPage getPage() { return mPage; }
    public int countAnnotations() { return mAnnotations.size(); }
    public MuPDFAnnotation getAnnotation(int index) { return mAnnotations.get(index); }

    public MuPDFAnnotation addAnnotation(int type, RectF rect) {
        MuPDFAnnotation annot = new MuPDFAnnotation(this, type, rect);
        mAnnotations.add(annot);
        return annot;
    }

    /** The index of the last annotation of the type (-1: any) that holds the point, else -1. */
    public int findSelectableAnnotAtPoint(Point where, int type) {
        for (int i = mAnnotations.size() - 1; i >= 0; i--) {
            MuPDFAnnotation annot = mAnnotations.get(i);
            if ((type == -1 || annot.getType() == type) && annot.getRect().contains(where.x, where.y))
                return i;
        }
        return -1;
    }

    public void selectLastLinkAnnot() {
        for (int i = mAnnotations.size() - 1; i >= 0; i--) {
            if (mAnnotations.get(i).getType() == PDFAnnotation.TYPE_LINK) {
                ((MuPDFDoc) mDoc).setSelectedAnnotation(mAnnotations.get(i));
                return;
            }
        }
    }

    public void getStructuredText(StructuredTextResult result) {
        result.pageNumber = mPageNumber;
        result.blocks.clear();
    }

    public boolean setKeywords(String nameSpace, String[] keywords) {
        mKeywords.put(nameSpace, keywords.clone());
        return true;
    }

    public String[] getKeywords(String nameSpace) { return mKeywords.get(nameSpace); }
    public boolean deleteKeywords(String nameSpace) { return mKeywords.remove(nameSpace) != null; }

    /** Redraws the page's annotations; the stand-in draws nothing. */
    public void update() { }
}
