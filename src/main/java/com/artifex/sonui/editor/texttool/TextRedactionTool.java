/*
 * Confirms a text selection by casting the view's document to MuPDFDoc and adding a redaction
 * annotation, passing true.
 */
package com.artifex.sonui.editor.texttool;

import com.artifex.solib.MuPDFDoc;
import com.artifex.sonui.editor.DocPdfView;

public class TextRedactionTool extends DocumentTextTool {
    public TextRedactionTool(DocPdfView docView) {
        super(docView);
    }

    @Override
    public void confirmTextSelection() {
        MuPDFDoc doc = (MuPDFDoc) docView.getDoc();
        doc.addRedactAnnotation(true);
    }
}
