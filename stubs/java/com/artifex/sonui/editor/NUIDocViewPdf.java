/*
 * Stand-in for the document SDK's editor UI (an engine and renderer not served here): plain and
 * state-keeping, no rendering or layout of document content.
 */
package com.artifex.sonui.editor;

import android.content.Context;

import com.artifex.mupdf.fitz.PDFAnnotation;
import com.artifex.solib.ArDkDoc;
import com.artifex.solib.MuPDFAnnotation;
import com.artifex.solib.MuPDFDoc;
import com.artifex.sonui.editor.placementtool.LinkPlacementTool;

public class NUIDocViewPdf extends NUIDocView {
    public NUIDocViewPdf(Context context, ArDkDoc doc) {
        super(context, doc);
    }

    @Override
    protected DocView createDocView(Context context, ArDkDoc doc) {
        return new DocPdfView(context, doc);
    }

    public DocPdfView getPdfDocView() { return (DocPdfView) mDocView; }

    public void setPlacementMode(DocPdfView.PlacementMode mode) { getPdfDocView().setPlacementMode(mode); }
    public DocPdfView.PlacementMode getPlacementMode() { return getPdfDocView().getPlacementMode(); }

    /** Asks the app's link selector for a new destination of the selected link. */
    public void updateSelectedLinkDestination() {
        MuPDFAnnotation annot = ((MuPDFDoc) mDoc).getSelectedAnnotation();
        if (annot == null || annot.getType() != PDFAnnotation.TYPE_LINK)
            return;
        LinkPlacementTool tool = (LinkPlacementTool) getPdfDocView().getPlacementTool(DocPdfView.PlacementMode.LINK);
        tool.updateLinkDestination(getPdfDocView().getPageView(annot.getPage().getPageNumber()), annot);
    }
}
