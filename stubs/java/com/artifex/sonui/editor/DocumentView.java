/*
 * Stand-in for the document SDK's editor UI (an engine and renderer not served here): plain and
 * state-keeping, no rendering or layout of document content.
 */
package com.artifex.sonui.editor;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.artifex.solib.ArDkDoc;
import com.artifex.solib.ArDkLib;
import com.artifex.solib.ConfigOptions;
import com.artifex.solib.FileUtils;
import com.artifex.solib.MuPDFDoc;
import com.artifex.solib.SODoc;

/** An embeddable editor of one document; start() opens the document in it. */
public class DocumentView extends FrameLayout {
    protected NUIDocView mDocView;
    protected ConfigOptions mDocCfgOpts;

    public DocumentView(Context context) {
        this(context, null);
    }

    public DocumentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DocumentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDocCfgOpts = ArDkLib.getAppConfigOptions() != null ? ArDkLib.getAppConfigOptions() : new ConfigOptions();
    }

    public void start(Uri uri, int page, boolean showUI) {
        String path = uri.getPath();
        if (FileUtils.getExtension(path).equalsIgnoreCase("pdf"))
            mDocView = new NUIDocViewPdf(getContext(), new MuPDFDoc(path));
        else if (FileUtils.isDocTypeExcel(path))
            mDocView = new NUIDocViewXls(getContext(), new SODoc(path));
        else
            mDocView = new NUIDocView(getContext(), new SODoc(path));
        addView(mDocView);
        mDocView.getDocView().scrollToPage(page, false);
        mDocView.setPageNumberText();
    }

    public ArDkDoc getDoc() { return mDocView == null ? null : mDocView.getDoc(); }

    public void showNotAllowedMessage() {
        Toast.makeText(getContext(), "This feature is not allowed", Toast.LENGTH_SHORT).show();
    }

    /**
     * In this stub, the review, tracked-change, comment, drawing, caret-colour and page-label
     * calls below ignore their arguments and do nothing, and every check returns false; the SDK's
     * editor acts on the open document instead.
     */
    public boolean docSupportsReview() { return false; }
    public boolean getTrackingChanges() { return false; }
    public void setTrackingChanges(boolean val) { }
    public boolean getShowingTrackedChanges() { return false; }
    public void setShowingTrackedChanges(boolean val) { }
    public boolean selectionIsReviewable() { return false; }
    public void acceptTrackedChange() { }
    public void rejectTrackedChange() { }
    public void addComment() { }
    public void saveComment() { }
    public void previousTrackedChange() { }
    public void nextTrackedChange() { }
    public void deleteHighlightAnnotation() { }
    public boolean checkTrackChangesFeature() { return false; }
    public boolean checkSecureSaveFeature() { return false; }
    public boolean docSupportsDrawing() { return false; }
    public void setInsertionCaretColor(int color) { }
    public void setPageLabels(int startPage, int style, String prefix, int start) { }
    public void deletePageLabels(int startPage) { }

    private DocPdfView pdfView() {
        return (mDocView != null && mDocView.getDocView() instanceof DocPdfView) ? (DocPdfView) mDocView.getDocView() : null;
    }

    private void toggleTextMode(int mode) {
        if (pdfView() != null) pdfView().toggleTextMode(mode);
    }

    private boolean isTextModeOn(int mode) {
        return pdfView() != null && pdfView().isTextModeOn(mode);
    }

    public void toggleTextHighlightMode() { toggleTextMode(DocPdfView.TEXT_HIGHLIGHT); }
    public void toggleTextSquigglyMode() { toggleTextMode(DocPdfView.TEXT_SQUIGGLY); }
    public void toggleTextUnderlineMode() { toggleTextMode(DocPdfView.TEXT_UNDERLINE); }
    public void toggleTextStrikeThroughMode() { toggleTextMode(DocPdfView.TEXT_STRIKEOUT); }
    public boolean isTextHighlightModeOn() { return isTextModeOn(DocPdfView.TEXT_HIGHLIGHT); }
    public boolean isTextSquigglyModeOn() { return isTextModeOn(DocPdfView.TEXT_SQUIGGLY); }
    public boolean isTextUnderlineModeOn() { return isTextModeOn(DocPdfView.TEXT_UNDERLINE); }
    public boolean isTextStrikeThroughModeOn() { return isTextModeOn(DocPdfView.TEXT_STRIKEOUT); }

    public void setTextModeOff() {
        if (pdfView() != null) pdfView().setTextModeOff();
    }
}
