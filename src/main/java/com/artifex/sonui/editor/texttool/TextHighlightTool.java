/*
 * Confirms a text selection by casting the view's document to MuPDFDoc and adding a highlight
 * annotation through it.
 */
package com.artifex.sonui.editor.texttool;

import com.artifex.solib.MuPDFDoc;
import com.artifex.sonui.editor.DocPdfView;

public class TextHighlightTool extends DocumentTextTool {

    public TextHighlightTool(DocPdfView docView) {
        super(docView);
    }

    @Override
    public void confirmTextSelection() {
        MuPDFDoc doc = (MuPDFDoc) docView.getDoc();
        doc.addHighlightAnnotation();
    }
}
