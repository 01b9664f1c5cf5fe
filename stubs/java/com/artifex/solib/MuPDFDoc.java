/*
 * Stand-in for the document SDK (an engine and renderer not served here): plain and
 * state-keeping, no parsing, rendering or layout of office or PDF content.
 */
package com.artifex.solib;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.artifex.mupdf.fitz.PDFAnnotation;

import java.util.Map;
import java.util.TreeMap;

/** A PDF document of one page; annotations are made on the worker, then the caller hears. */
public class MuPDFDoc extends ArDkDoc {
    private MuPDFAnnotation mSelectedAnnotation;
    private Integer mTextHighlightColor = 0xFFFFFF00;
    private final TreeMap<Integer, Object[]> mPageLabels = new TreeMap<>();

    public MuPDFDoc(String path) {
        super(path);
        // The stub always gives a document exactly one page, whatever the file holds; the SDK's
        // document takes its page count from the PDF it opens.
        mPages.add(new MuPDFPage(this, 0));
    }

    private MuPDFPage page(int pageNumber) { return (MuPDFPage) mPages.get(pageNumber); }

    public MuPDFAnnotation getSelectedAnnotation() { return mSelectedAnnotation; }
    public void setSelectedAnnotation(MuPDFAnnotation annot) { mSelectedAnnotation = annot; }
    public void setTextHighlightColor(Integer color) { mTextHighlightColor = color; }

    private interface Maker {
        void make(MuPDFPage page);
    }

    private void onWorker(final int pageNumber, final Maker maker, final Runnable done) {
        getWorker().add(new Worker.Task() {
            @Override
            public void work() {
                maker.make(page(pageNumber));
            }

            @Override
            public void run() {
                if (done != null)
                    done.run();
            }
        });
    }

    private static RectF bounds(SOPoint[] points) {
        RectF r = new RectF(points[0].x, points[0].y, points[0].x, points[0].y);
        for (SOPoint p : points)
            r.union(p.x, p.y);
        return r;
    }

    private static void style(MuPDFAnnotation annot, float width, int stroke, int fill, int alpha) {
        annot.setStyleAttributes(stroke, fill, alpha, width, 0, 0);
    }

    public void createFreeTextAt(RectF rect, int pageNumber, float fontSize, int orientation, String alignment,
                                 String text, Integer fontColor, Runnable done) {
        onWorker(pageNumber, page -> {
            MuPDFAnnotation annot = page.addAnnotation(PDFAnnotation.TYPE_FREE_TEXT, rect);
            annot.setContents(text);
            annot.getPDFAnnotation().setDefaultAppearance("Helv", fontSize, fontColor == null ? new float[] {0, 0, 0}
                    : new float[] {((fontColor >> 16) & 0xFF) / 255f, ((fontColor >> 8) & 0xFF) / 255f, (fontColor & 0xFF) / 255f});
        }, done);
    }

    public void createCircleAnnotation(int pageNumber, RectF rect, float width, int stroke, int fill, int alpha, Runnable done) {
        onWorker(pageNumber, page -> style(page.addAnnotation(PDFAnnotation.TYPE_CIRCLE, rect), width, stroke, fill, alpha), done);
    }

    public void createSquareAnnotation(int pageNumber, RectF rect, float width, int stroke, int fill, int alpha, Runnable done) {
        onWorker(pageNumber, page -> style(page.addAnnotation(PDFAnnotation.TYPE_SQUARE, rect), width, stroke, fill, alpha), done);
    }

    public void createPolygonAnnotation(int pageNumber, SOPoint[] points, float width, int stroke, int fill, int alpha, Runnable done) {
        onWorker(pageNumber, page -> style(page.addAnnotation(PDFAnnotation.TYPE_POLYGON, bounds(points)), width, stroke, fill, alpha), done);
    }

    public void createPolyLineAnnotation(int pageNumber, SOPoint[] points, float width, int stroke, int alpha, Runnable done) {
        onWorker(pageNumber, page -> style(page.addAnnotation(PDFAnnotation.TYPE_POLY_LINE, bounds(points)), width, stroke, 0, alpha), done);
    }

    /**
     * The bitmap is ignored and the annotation is added at once on the calling thread, so the
     * stamp carries no image, where the SDK puts the bitmap into the stamp.
     */
    public void createStampAnnotation(int pageNumber, RectF rect, Bitmap bitmap) {
        page(pageNumber).addAnnotation(PDFAnnotation.TYPE_STAMP, rect);
    }

    private void addTextAnnotation(int type) {
        if (MuPDFPage.getTextSelPageNum() < 0) return;
        MuPDFPage page = page(MuPDFPage.getTextSelPageNum());
        MuPDFAnnotation annot = page.addAnnotation(type, MuPDFPage.takeTextSelection());
        if (type == PDFAnnotation.TYPE_HIGHLIGHT)
            annot.setStrokeColor(mTextHighlightColor);
    }

    public void addHighlightAnnotation() { addTextAnnotation(PDFAnnotation.TYPE_HIGHLIGHT); }
    public void addSquigglyAnnotation() { addTextAnnotation(PDFAnnotation.TYPE_SQUIGGLY); }
    public void addUnderlineAnnotation() { addTextAnnotation(PDFAnnotation.TYPE_UNDERLINE); }
    public void addStrikeOutAnnotation() { addTextAnnotation(PDFAnnotation.TYPE_STRIKE_OUT); }
    public void addRedactAnnotation(boolean keepSelection) { addTextAnnotation(PDFAnnotation.TYPE_REDACT); }

    public void setPageLabels(int startPage, int style, String prefix, int start, Runnable done) {
        // Labels live only in this map and the worker task does nothing, so a file written by
        // saveTo lacks them; the SDK writes them into the PDF's page labels.
        mPageLabels.put(startPage, new Object[] {style, prefix == null ? "" : prefix, start});
        onWorker(0, page -> { }, done);
    }

    public void deletePageLabels(int startPage, Runnable done) {
        mPageLabels.remove(startPage);
        onWorker(0, page -> { }, done);
    }

    /** The label of a page by the labelling that starts at or before it, null when there is none. */
    public String getPageLabel(int pageNumber) {
        Map.Entry<Integer, Object[]> entry = mPageLabels.floorEntry(pageNumber);
        if (entry == null) return null;
        int style = (Integer) entry.getValue()[0];
        int n = (Integer) entry.getValue()[2] + pageNumber - entry.getKey();
        String number;
        switch (style) {
            case 'D': number = Integer.toString(n); break;
            case 'R': number = roman(n); break;
            case 'r': number = roman(n).toLowerCase(); break;
            case 'A': number = alpha(n); break;
            case 'a': number = alpha(n).toLowerCase(); break;
            default: number = "";
        }
        return entry.getValue()[1] + number;
    }

    private static String roman(int n) {
        int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] digits = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++)
            for (; n >= values[i]; n -= values[i])
                sb.append(digits[i]);
        return sb.toString();
    }

    /** 1 is A, 26 is Z, 27 is AA. */
    private static String alpha(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= (n - 1) / 26; i++)
            sb.append((char) ('A' + (n - 1) % 26));
        return sb.toString();
    }
}
