/*
 * Stand-in for the document SDK (an engine and renderer not served here): plain and
 * state-keeping, no parsing, rendering or layout of office or PDF content.
 */
package com.artifex.solib;

import android.graphics.RectF;
import android.net.Uri;

import com.artifex.mupdf.fitz.Image;
import com.artifex.mupdf.fitz.PDFAnnotation;
import com.artifex.mupdf.fitz.Rect;

/** One annotation of a page, in page units. */
public class MuPDFAnnotation {
    private final MuPDFPage mPage;
    private final int mType;
    private final RectF mRect;
    /**
     * Each stub annotation makes its own detached PDFAnnotation, so an appearance set on it
     * reaches no file, whereas in the SDK this is the MuPDF annotation inside the open PDF.
     */
    private final PDFAnnotation mPDFAnnotation = new PDFAnnotation();
    private int mStrokeColor, mFillColor, mOpacity = 255, mLineWidth = 1;
    private int[] mLineEndings = {0, 0};
    private String mContents = "";
    private String mLinkDestination;
    private Image mImage;
    private Uri mAttachment;

    public MuPDFAnnotation(MuPDFPage page, int type, RectF rect) {
        mPage = page;
        mType = type;
        mRect = new RectF(rect);
    }

    public MuPDFPage getPage() { return mPage; }
    public int getType() { return mType; }
    public RectF getRect() { return new RectF(mRect); }
    public PDFAnnotation getPDFAnnotation() { return mPDFAnnotation; }
    public int getStrokeColor() { return mStrokeColor; }
    public void setStrokeColor(int color) { mStrokeColor = color; }
    public int getFillColor() { return mFillColor; }
    public void setFillColor(int color) { mFillColor = color; }
    public int getLineWidth() { return mLineWidth; }
    public int[] getLineEndingStyles() { return mLineEndings; }
    public String getContents() { return mContents; }
    public void setContents(String contents) { mContents = contents; }
    public String getLinkDestination() { return mLinkDestination; }
    public void updateLinkDestination(String uri) { mLinkDestination = uri; }
    public Image getImage() { return mImage; }
    public void setImage(Image image) { mImage = image; }
    public Uri getAttachment() { return mAttachment; }
    public void setAttachment(Uri uri) { mAttachment = uri; }

    public void setRect(Rect rect) { mRect.set(rect.x0, rect.y0, rect.x1, rect.y1); }

    public void setStyleAttributes(int strokeColor, int fillColor, int opacity, float width, int lineStart, int lineEnd) {
        mStrokeColor = strokeColor;
        mFillColor = fillColor;
        mOpacity = opacity;
        mLineWidth = (int) width;
        mLineEndings = new int[] {lineStart, lineEnd};
    }

    /** Applies the changes to the page's appearance; the stand-in draws nothing. */
    public void update() {
        mPage.update();
    }
}
