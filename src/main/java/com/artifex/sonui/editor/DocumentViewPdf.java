/*
 * Adds PDF-specific operations on top of the shared document view: placement and text-markup
 * modes, reading the selected annotation's style, creating and editing annotations, page keywords
 * and page labels. Each operation reaches the document through the attached NUIDocViewPdf and its
 * MuPDFDoc, and returns quietly, or with a default value, when no view is attached. Edits to
 * existing annotations go to the document's Worker as tasks: work() changes the annotation and
 * calls update(), and run() refreshes the view. Creation methods count the page's annotations
 * before the request, then hand the one new annotation to an OnAnnotationCreated listener from the
 * completion callback.
 */
package com.artifex.sonui.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.artifex.mupdf.fitz.DefaultAppearance;
import com.artifex.mupdf.fitz.PDFAnnotation;
import com.artifex.mupdf.fitz.PDFPage;
import com.artifex.mupdf.fitz.Rect;
import com.artifex.solib.MuPDFAnnotation;
import com.artifex.solib.MuPDFDoc;
import com.artifex.solib.MuPDFPage;
import com.artifex.solib.SOPoint;
import com.artifex.solib.Worker;

/**
 * Several calls below cast getDoc() straight to MuPDFDoc, so they assume that any attached view
 * holds a MuPDF document; getMupdfDoc() is the form that checks the type first.
 */
public class DocumentViewPdf extends DocumentView
{

    /**
     * Receives the annotation made by a create call, or null when nothing was made or the new
     * annotation could not be identified.
     */
    public interface OnAnnotationCreated
    {
        void onResult( MuPDFAnnotation annot );
    }

    public DocumentViewPdf(Context context)
    {
        super(context);
    }

    public DocumentViewPdf(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DocumentViewPdf(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    private NUIDocViewPdf docView()
    {
        // Narrows the inherited view to the PDF view type and gives null while no view is
        // attached, so callers need only one null check.
        return (mDocView == null) ? null : (NUIDocViewPdf) mDocView;
    }

    /**
     * Unlike the direct casts used elsewhere, this yields null in three cases: no view, no
     * document, or a document that is not a MuPDFDoc.
     */
    private MuPDFDoc getMupdfDoc()
    {
        if (docView() == null || docView().getDoc() == null)
            return null;

        if ((docView().getDoc() instanceof MuPDFDoc)) {
            return (MuPDFDoc) docView().getDoc();
        }
        return null;
    }

    //////////////////////
    // UI state methods //
    //////////////////////

    /**
     * Get/Set PlacementMode
     */
    public static enum PlacementMode { NONE, NOTE, TEXT, CALLOUT, CARET, STAMP, LINK, ATTACHMENT }

    public void setPlacementMode( PlacementMode mode )
    {
        if (docView() != null) {
            // NONE is the starting value, so a null or unmatched mode turns placement off.
            DocPdfView.PlacementMode doc_mode = DocPdfView.PlacementMode.NONE;

            // Every line is evaluated and each one compares against a different constant, so at
            // most one replaces doc_mode; a mode added to one enum but not the other falls back to
            // NONE.
            doc_mode = (mode == PlacementMode.NONE ? DocPdfView.PlacementMode.NONE : doc_mode);
            doc_mode = (mode == PlacementMode.NOTE ? DocPdfView.PlacementMode.NOTE : doc_mode);
            doc_mode = (mode == PlacementMode.TEXT ? DocPdfView.PlacementMode.TEXT : doc_mode);
            doc_mode = (mode == PlacementMode.CALLOUT ? DocPdfView.PlacementMode.CALLOUT : doc_mode);
            doc_mode = (mode == PlacementMode.CARET ? DocPdfView.PlacementMode.CARET : doc_mode);
            doc_mode = (mode == PlacementMode.STAMP ? DocPdfView.PlacementMode.STAMP : doc_mode);
            doc_mode = (mode == PlacementMode.LINK ? DocPdfView.PlacementMode.LINK : doc_mode);
            doc_mode = (mode == PlacementMode.ATTACHMENT ? DocPdfView.PlacementMode.ATTACHMENT : doc_mode);

            docView().setPlacementMode(doc_mode);
        }
    }

    public void setPlacementModeOff()
    {
        if (docView() != null) {
            docView().setPlacementMode(DocPdfView.PlacementMode.NONE);
        }
    }

    public PlacementMode getPlacementMode()
    {
        // Stays NONE when no view is attached or when the view reports a mode with no public
        // counterpart.
        PlacementMode ret = PlacementMode.NONE;

        if (docView() != null) {
            DocPdfView.PlacementMode mode = docView().getPlacementMode();

            ret = (mode == DocPdfView.PlacementMode.NONE ? PlacementMode.NONE : ret);
            ret = (mode == DocPdfView.PlacementMode.NOTE ? PlacementMode.NOTE : ret);
            ret = (mode == DocPdfView.PlacementMode.TEXT ? PlacementMode.TEXT : ret);
            ret = (mode == DocPdfView.PlacementMode.CALLOUT ? PlacementMode.CALLOUT : ret);
            ret = (mode == DocPdfView.PlacementMode.CARET ? PlacementMode.CARET : ret);
            ret = (mode == DocPdfView.PlacementMode.STAMP ? PlacementMode.STAMP : ret);
            ret = (mode == DocPdfView.PlacementMode.LINK ? PlacementMode.LINK : ret);
            ret = (mode == DocPdfView.PlacementMode.ATTACHMENT ? PlacementMode.ATTACHMENT : ret);
        }

        return ret;
    }

    /**
     * Get/Set TextMode
     */
    public static enum TextMode { NONE, HIGHLIGHT, SQUIGGLE, UNDERLINE, STRIKETHROUGH }

    /**
     * Returns 0 both when nothing is selected and when no view is attached, so 0 cannot tell those
     * cases apart from a real value of 0; the same holds for the fill, width and type getters
     * below.
     */
    public int getSelectedAnnotationStrokeColor()
    {
        if (docView() != null) {
            MuPDFAnnotation annot = ((MuPDFDoc)docView().getDoc()).getSelectedAnnotation();
            if (annot != null)
                return annot.getStrokeColor();
        }
        return 0;
    }

    public int getSelectedAnnotationFillColor()
    {
        if (docView() != null) {
            MuPDFAnnotation annot = ((MuPDFDoc)docView().getDoc()).getSelectedAnnotation();
            if (annot != null)
                return annot.getFillColor();
        }
        return 0;
    }

    public int getSelectedAnnotationLineWidth()
    {
        if (docView() != null) {
            MuPDFAnnotation annot = ((MuPDFDoc)docView().getDoc()).getSelectedAnnotation();
            if (annot != null)
                return annot.getLineWidth();
        }
        return 0;
    }

    public int getSelectedAnnotationType()
    {
        if (docView() != null) {
            MuPDFAnnotation annot = ((MuPDFDoc)docView().getDoc()).getSelectedAnnotation();
            if (annot != null)
                return annot.getType();
        }
        return 0;
    }

    public TextMode getTextMode()
    {
        // The checks run in a fixed order, so if more than one markup mode reported on, highlight
        // would win over squiggle, then underline, then strikethrough.
        if (isTextHighlightModeOn())
            return TextMode.HIGHLIGHT;
        else if (isTextSquigglyModeOn())
            return TextMode.SQUIGGLE;
        else if (isTextUnderlineModeOn())
            return TextMode.UNDERLINE;
        else if (isTextStrikeThroughModeOn())
            return TextMode.STRIKETHROUGH;
        else
            return TextMode.NONE;
    }

    /**
     * Each non-NONE value calls a toggle rather than a setter, so the effect depends on the mode
     * already active; only NONE goes through setTextModeOff. A null mode matches no branch and
     * changes nothing.
     */
    public void setTextMode( TextMode mode )
    {
        if (mode == TextMode.HIGHLIGHT)
            toggleTextHighlightMode();
        else if (mode == TextMode.SQUIGGLE)
            toggleTextSquigglyMode();
        else if (mode == TextMode.UNDERLINE)
            toggleTextUnderlineMode();
        else if (mode == TextMode.STRIKETHROUGH)
            toggleTextStrikeThroughMode();
        else if (mode == TextMode.NONE)
            setTextModeOff();
    }

    public boolean isSelectionLink()
    {
        if (docView() == null)
            return false;

        MuPDFAnnotation annot = ((MuPDFDoc)docView().getDoc()).getSelectedAnnotation();
        // True only for a link annotation; any other selection, or none at all, gives false.
        if (annot != null && annot.getType() == PDFAnnotation.TYPE_LINK)
            return true;

        return false;
    }

    public void updateSelectedLinkDestination()
    {
        if (docView() != null)
            docView().updateSelectedLinkDestination();
    }

    /**
     * The caller's Runnable is wrapped as a Worker task whose work() is empty, so all of its code
     * runs in the task's run() step.
     */
    public void scheduleWorkerTask( final Runnable task )
    {
        if (task == null)
            return;

        if (docView() == null)
            return;

        final MuPDFDoc mDoc = (MuPDFDoc) docView().getDoc();
        if (mDoc == null)
            return;

        mDoc.getWorker().add(new Worker.Task() {
            @Override
            public void work() { }

            @Override
            public void run() {
                task.run();
            }
        });
    }

    public void setTextHighlightColor( Integer color )
    {
        if (docView() != null)
        {
            MuPDFDoc doc = (MuPDFDoc) docView().getDoc();
            doc.setTextHighlightColor(color);
        }
    }

    /**
     * Captures the annotation selected at call time; if the selection changes before the task
     * runs, the style still goes to that annotation.
     */
    public void setSelectedAnnotStyleAttributes(final int strokeColor, final int fillColor, final int opacity, final float width, final int start, final int end)
    {
        if (docView() != null)
        {
            final MuPDFDoc doc = (MuPDFDoc) docView().getDoc();
            final MuPDFAnnotation annot = doc.getSelectedAnnotation();
            // With nothing selected, no task is queued and nothing is redrawn.
            if (annot != null)
            {
                doc.getWorker().add(new Worker.Task() {
                    @Override
                    public void work() {
                        annot.setStyleAttributes(strokeColor, fillColor, opacity, width, start, end);
                        // The page is updated after the attributes are set so that the change is
                        // part of what triggerRender then draws.
                        annot.getPage().update();
                    }

                    @Override
                    public void run() {
                        docView().getPdfDocView().triggerRender();
                        // Reports a selection change so that UI showing the selected annotation's
                        // style can read the new values.
                        docView().onSelectionChanged();
                    }
                });
            }
        }
    }

    /**
     * Returns null when there is no view or no selection. The values returned correspond to the
     * LINE_ENDING constants below.
     */
    public int[] getSelectedAnnotLineEndingStyles()
    {
        if (docView() != null) {
            MuPDFAnnotation annot = ((MuPDFDoc) docView().getDoc()).getSelectedAnnotation();
            if (annot != null)
                return annot.getLineEndingStyles();
        }
        return null;
    }

    public static final int LINE_ENDING_NONE = 0;
    public static final int LINE_ENDING_SQUARE = 1;
    public static final int LINE_ENDING_CIRCLE = 2;
    public static final int LINE_ENDING_DIAMOND = 3;
    public static final int LINE_ENDING_OPEN_ARROW = 4;
    public static final int LINE_ENDING_CLOSED_ARROW = 5;
    public static final int LINE_ENDING_BUTT = 6;
    public static final int LINE_ENDING_R_OPEN_ARROW = 7;
    public static final int LINE_ENDING_R_CLOSED_ARROW = 8;
    public static final int LINE_ENDING_SLASH = 9;

    /**
     * Fills the caller's result object rather than returning one; if the view, document or page is
     * missing, the result is left untouched.
     */
    public void getStructuredText(int pageNum, MuPDFPage.StructuredTextResult result)
    {
        if (docView() != null)
        {
            MuPDFDoc doc = (MuPDFDoc) docView().getDoc();
            if (doc != null) {
                MuPDFPage page = (MuPDFPage) doc.getPage(pageNum, null);
                if (page != null) {
                    page.getStructuredText(result);
                }
            }
        }
    }

    //////////////
    // Redact   //
    //////////////

    // Check that feature is allowed
    public boolean checkRedactionsFeature()
    {

        if (!mDocCfgOpts.isRedactionsEnabled())
        {
            showNotAllowedMessage();
            return false;
        }
        return true;
    }

    /**
     * Follows the same pattern as checkRedactionsFeature: if the option is off, the not-allowed
     * message is shown and false is returned, and the checks that follow do the same.
     */
    public boolean checkSecureRedactionsFeature()
    {
        if (!mDocCfgOpts.isSecureRedactionsEnabled())
        {
            showNotAllowedMessage();
            return false;
        }
        return true;
    }

    ///////////////////////
    // Link annotation   //
    ///////////////////////

    // Check that feature is allowed
    public boolean checkLinkAnnotationFeature()
    {

        if (!mDocCfgOpts.isLinkAnnotationEnabled())
        {
            showNotAllowedMessage();
            return false;
        }
        return true;
    }

    public boolean checkAttachmentAnnotationFeature()
    {
        if (!mDocCfgOpts.isAttatchmentAnnotationEnabled())
        {
            showNotAllowedMessage();
            return false;
        }
        return true;
    }

    public boolean checkStampAnnotationFeature()
    {
        if (!mDocCfgOpts.isStampAnnotationEnabled())
        {
            showNotAllowedMessage();
            return false;
        }
        return true;
    }

    public void saveNoteData()
    {
        if (mDocView == null)
            return;

        // Casts the inner view to DocPdfView, so note data is saved only through a PDF page view.
        DocPdfView docView = (DocPdfView) mDocView.getDocView();
        if (docView ==null)
            return;

        docView.saveNoteData();
    }

    /**
     * Returns null if there is no view or no document; the keyword methods below use this to
     * return false or null in that case.
     */
    private MuPDFPage getPage(int pageNum)
    {
        if (docView() != null)
        {
            MuPDFDoc doc = (MuPDFDoc) docView().getDoc();
            if (doc != null) {
                return (MuPDFPage) doc.getPage(pageNum, null);
            }
        }
        return null;
    }

    /**
     * Keywords are grouped by namespace; true or false comes straight from the page's setKeywords.
     */
    public boolean setPageKeywords(int pageNum, String nameSpace, String[] keywords)
    {
        MuPDFPage page = getPage(pageNum);
        if (page == null)
            return false;
        return page.setKeywords(nameSpace, keywords);
    }

    public String[] getPageKeywords(int pageNum, String nameSpace)
    {
        MuPDFPage page = getPage(pageNum);
        if (page == null)
            return null;
        return page.getKeywords(nameSpace);
    }

    public boolean deletePageKeywords(int pageNum, String nameSpace)
    {
        MuPDFPage page = getPage(pageNum);
        if (page == null)
            return false;
        return page.deleteKeywords(nameSpace);
    }

    /**
     * Sizes the stamp from the bitmap's pixel size, shrinking it when it would run past the page's
     * right or bottom edge. The location itself is never moved or scaled.
     */
    public void createStampAnnotation(int pageNum, Point pageLocation, Bitmap bitmap)
    {
        if (docView() != null)
        {
            MuPDFDoc doc = (MuPDFDoc) docView().getDoc();
            MuPDFPage muPage = (MuPDFPage) doc.getPage(pageNum, null);
            PDFPage page = (PDFPage) muPage.getPage();
            float w = bitmap.getWidth();
            float h = bitmap.getHeight();
            Rect pageSize = page.getBounds();
            float docW = pageSize.x1 - pageSize.x0;
            float docH = pageSize.y1 - pageSize.y0;
            // Worked example: a 612 by 792 page, location (100, 100) and a 600 by 400 bitmap give
            // min(612/700, 792/500) = 0.874, so the stamp is scaled down.
            float fitScale = Math.min(docW / (pageLocation.x + w), docH / (pageLocation.y + h));
            if (fitScale <= 1.0f)
            {
                // The extra 0.9 leaves a margin. In the example, 0.874 × 0.9 ≈ 0.787, giving a
                // stamp of about 472 by 315 that ends near x = 572, inside the page width of 612.
                // When fitScale is above 1, the bitmap fits and keeps its size.
                fitScale *= 0.9f;
                w *= fitScale;
                h *= fitScale;
            }
            RectF bounds = new RectF(pageLocation.x, pageLocation.y,  pageLocation.x + w, pageLocation.y + h);
            doc.createStampAnnotation(pageNum, bounds, bitmap);
        }
    }

    public MuPDFAnnotation getAnnotationAt(int pageNum, Point where)
    {
        if (docView() == null)
            return null;

        MuPDFDoc doc = ((MuPDFDoc) docView().getDoc());

        MuPDFPage page = (MuPDFPage) doc.getPage(pageNum, null);
        // An index of -1 means no selectable annotation lies under the point, and null is
        // returned.
        int index = page.findSelectableAnnotAtPoint(where, -1);
        return (index >= 0 ? page.getAnnotation(index) : null);
    }

    /**
     * The Android rectangle's integer edges become a fitz Rect inside the task, so the caller's
     * Rect must not be changed before the task runs.
     */
    public void setAnnotationRect(final MuPDFAnnotation annot, final android.graphics.Rect newRectIn)
    {
        if (docView() == null)
            return;

        if (annot == null || newRectIn == null)
            return;

        final MuPDFDoc mDoc = (MuPDFDoc) docView().getDoc();
        if (mDoc == null)
            return;

        mDoc.getWorker().add(new Worker.Task()
        {
            @Override
            public void work()
            {
                Rect newRect = new Rect(newRectIn.left, newRectIn.top, newRectIn.right, newRectIn.bottom);

                annot.setRect(newRect);
                annot.update();
            }

            @Override
            public void run()
            {
                // forceLayout is called after the rect change so the view lays out and draws the
                // annotation at its new bounds.
                docView().getDocView().forceLayout();
            }
        });
    }

    /**
     * Needs both a MuPDF document and an attached view; the callback refreshes the displayed page
     * number so the new label appears.
     */
    @Override
    public void setPageLabels(int startPage, int style, String prefix, int start)
    {
        final MuPDFDoc mDoc = getMupdfDoc();
        if (mDoc == null)
            return;

        if (mDocView == null)
            return;

        mDoc.setPageLabels(startPage, style, prefix, start, new Runnable()
        {
            @Override
            public void run()
            {
                mDocView.setPageNumberText();
            }
        });
    }

    @Override
    public void deletePageLabels( int startPage )
    {
        // Deletes the label range that begins at startPage and then refreshes the page number
        // text, as setPageLabels does.
        final MuPDFDoc mDoc = getMupdfDoc();
        if (mDoc == null)
            return;

        if (mDocView == null)
            return;

        mDoc.deletePageLabels(startPage, new Runnable()
        {
            @Override
            public void run()
            {
                mDocView.setPageNumberText();
            }
        });
    }

    /**
     * Apart from NONE, each style is the character code of a PDF page-label style letter, for
     * example 'D' is 68 and 'r' is 114.
     */
    public static final int PAGE_LABEL_NONE = 0;
    public static final int PAGE_LABEL_DECIMAL = 'D';
    public static final int PAGE_LABEL_ROMAN_UC = 'R';
    public static final int PAGE_LABEL_ROMAN_LC = 'r';
    public static final int PAGE_LABEL_ALPHA_UC = 'A';
    public static final int PAGE_LABEL_ALPHA_LC = 'a';

    /**
     * Assumes a new annotation is appended at the end of the page's list. Example: a count of 3
     * before and 4 after returns index 3. Any other change, such as 5 after or no change, returns
     * null rather than guessing.
     */
    private MuPDFAnnotation getJustCreatedAnnot(MuPDFPage page, int countBefore)
    {
        if (page != null)
        {
            int arraySize = page.countAnnotations();
            if ((arraySize == countBefore + 1))
                return page.getAnnotation(arraySize - 1);
        }
        return null;
    }

    /**
     * The count is taken before the create request so that the completion callback can find the
     * single new annotation; with no view, the listener is called at once with null.
     */
    public void createFreeTextAnnotation(int pageNum, android.graphics.Rect bounds, float fontSize, int pageOrientation, String alignment, String initialText, Integer fontColor, final OnAnnotationCreated createListener)
    {
        if (docView() != null)
        {
            MuPDFDoc doc = (MuPDFDoc) docView().getDoc();
            final MuPDFPage page = (MuPDFPage) doc.getPage(pageNum, null);
            RectF rBounds = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
            // This must be read before createFreeTextAt is called, because the callback compares
            // against it.
            final int countBefore = page.countAnnotations();
            doc.createFreeTextAt(rBounds, pageNum, fontSize, pageOrientation, alignment, initialText, fontColor, new Runnable()
            {
                @Override
                public void run()
                {
                    MuPDFAnnotation result = getJustCreatedAnnot(page, countBefore);
                    if (createListener != null)
                        createListener.onResult(result);
                }
            });
            return;
        }
        if (createListener != null)
            createListener.onResult(null);
    }

    /**
     * Returns without queuing anything if there is no annotation or no MuPDF document. The stroke,
     * fill, contents and font setters all follow the same work-then-refresh pattern.
     */
    public void setAnnotationStrokeColor(final MuPDFAnnotation annot, final int color)
    {
        if (annot == null)
            return;

        final MuPDFDoc mDoc = getMupdfDoc();
        if (mDoc == null)
            return;

        mDoc.getWorker().add(new Worker.Task()
        {
            @Override
            public void work()
            {
                annot.setStrokeColor(color);
                annot.update();
            }

            @Override
            public void run()
            {
                // docView() is read again inside run(), so the refresh uses whatever view is
                // attached when the task completes.
                docView().getDocView().forceLayout();
            }
        });
    }

    public void setAnnotationFillColor(final MuPDFAnnotation annot, final int color)
    {
        if (annot == null)
            return;

        final MuPDFDoc mDoc = getMupdfDoc();
        if (mDoc == null)
            return;

        mDoc.getWorker().add(new Worker.Task()
        {
            @Override
            public void work()
            {
                annot.setFillColor(color);
                annot.update();
            }

            @Override
            public void run()
            {
                docView().getDocView().forceLayout();
            }
        });
    }

    /**
     * Replaces the annotation's contents text and calls update() before the refresh.
     */
    public void setTextAnnotationContents(final MuPDFAnnotation annot, final String contents)
    {
        if (annot == null)
            return;

        final MuPDFDoc mDoc = getMupdfDoc();
        if (mDoc == null)
            return;

        mDoc.getWorker().add(new Worker.Task()
        {
            @Override
            public void work()
            {
                annot.setContents(contents);
                annot.update();
            }

            @Override
            public void run()
            {
                docView().getDocView().forceLayout();
            }
        });
    }

    public void setTextAnnotationFont(final MuPDFAnnotation annot, final String fontName, final int fontSize)
    {
        if (annot == null)
            return;

        final MuPDFDoc mDoc = getMupdfDoc();
        if (mDoc == null)
            return;

        mDoc.getWorker().add(new Worker.Task()
        {
            @Override
            public void work()
            {
                // Reads the current default appearance so that its color is kept while only the
                // font name and size are replaced.
                DefaultAppearance da = annot.getPDFAnnotation().getDefaultAppearance();
                annot.getPDFAnnotation().setDefaultAppearance(fontName, fontSize, da.color);
                annot.update();
            }

            @Override
            public void run()
            {
                docView().getDocView().forceLayout();
            }
        });
    }

    /**
     * Works like createFreeTextAnnotation: the bounds are converted to RectF, the count is taken
     * first and the new annotation is found in the callback.
     */
    public void createCircleAnnotation(int pageNum, android.graphics.Rect bounds, float width, int strokeColor, int fillColor, int alpha, final OnAnnotationCreated createListener)
    {
        if (docView() != null)
        {
            MuPDFDoc doc = (MuPDFDoc) docView().getDoc();
            final MuPDFPage page = (MuPDFPage) doc.getPage(pageNum, null);
            RectF rBounds = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
            final int countBefore = page.countAnnotations();
            doc.createCircleAnnotation(pageNum, rBounds, width, strokeColor, fillColor, alpha, new Runnable()
            {
                @Override
                public void run()
                {
                    MuPDFAnnotation result = getJustCreatedAnnot(page, countBefore);
                    if (createListener != null)
                        createListener.onResult(result);
                }
            });
            return;
        }
        if (createListener != null)
            createListener.onResult(null);
    }

    public void createRectangleAnnotation(int pageNum, android.graphics.Rect bounds, float width, int strokeColor, int fillColor, int alpha, final OnAnnotationCreated createListener)
    {
        if (docView() != null)
        {
            MuPDFDoc doc = (MuPDFDoc) docView().getDoc();
            final MuPDFPage page = (MuPDFPage) doc.getPage(pageNum, null);
            RectF rBounds = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
            final int countBefore = page.countAnnotations();
            // The rectangle is created as a square annotation in the document layer.
            doc.createSquareAnnotation(pageNum, rBounds, width, strokeColor, fillColor, alpha, new Runnable()
            {
                @Override
                public void run()
                {
                    MuPDFAnnotation result = getJustCreatedAnnot(page, countBefore);
                    if (createListener != null)
                        createListener.onResult(result);
                }
            });
            return;
        }
        if (createListener != null)
            createListener.onResult(null);
    }

    /**
     * Copies each integer point into an SOPoint with a third argument of 0; an empty array gives
     * an empty result.
     */
    private SOPoint[] toPointF(Point[] p)
    {
        SOPoint[] arrayF = new SOPoint[p.length];
        for (int i=0; i<p.length; i++)
            arrayF[i] = new SOPoint(p[i].x, p[i].y, 0);
        return arrayF;
    }

    /**
     * The points are converted before the count is taken. Polygons take a fill color, while the
     * polyline version below does not.
     */
    public void createPolygonAnnotation(int pageNum, Point[] inkList, float width, int strokeColor, int fillColor, int alpha, final OnAnnotationCreated createListener)
    {
        if (docView() != null)
        {
            MuPDFDoc doc = (MuPDFDoc) docView().getDoc();
            final MuPDFPage page = (MuPDFPage) doc.getPage(pageNum, null);
            SOPoint[] arrayF = toPointF(inkList);
            final int countBefore = page.countAnnotations();
            doc.createPolygonAnnotation(pageNum, arrayF, width, strokeColor, fillColor, alpha, new Runnable()
            {
                @Override
                public void run()
                {
                    MuPDFAnnotation result = getJustCreatedAnnot(page, countBefore);
                    if (createListener != null)
                        createListener.onResult(result);
                }
            });
            return;
        }
        if (createListener != null)
            createListener.onResult(null);
    }

    /**
     * Like createPolygonAnnotation but with no fill color; the listener receives null if no view
     * is attached or the page did not gain exactly one annotation.
     */
    public void createPolyLineAnnotation(int pageNum, Point[] inkList, float width, int strokeColor, int alpha, final OnAnnotationCreated createListener)
    {
        if (docView() != null)
        {
            MuPDFDoc doc = (MuPDFDoc) docView().getDoc();
            final MuPDFPage page = (MuPDFPage) doc.getPage(pageNum, null);
            SOPoint[] arrayF = toPointF(inkList);
            final int countBefore = page.countAnnotations();
            doc.createPolyLineAnnotation(pageNum, arrayF, width, strokeColor, alpha, new Runnable()
            {
                @Override
                public void run()
                {
                    MuPDFAnnotation result = getJustCreatedAnnot(page, countBefore);
                    if (createListener != null)
                        createListener.onResult(result);
                }
            });
            return;
        }
        if (createListener != null)
            createListener.onResult(null);
    }

}
