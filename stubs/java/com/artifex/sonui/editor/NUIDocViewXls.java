/*
 * Stand-in for the document SDK's editor UI (an engine and renderer not served here): plain and
 * state-keeping, no rendering or layout of document content.
 */
package com.artifex.sonui.editor;

import android.content.Context;

import com.artifex.solib.ArDkDoc;
import com.artifex.solib.SODoc;

public class NUIDocViewXls extends NUIDocView {
    public NUIDocViewXls(Context context, ArDkDoc doc) {
        super(context, doc);
    }

    @Override
    protected DocView createDocView(Context context, ArDkDoc doc) {
        return new DocExcelView(context, doc);
    }

    public void changeCellWidth(float delta) {
        SODoc doc = (SODoc) mDoc;
        doc.setSelectedColumnWidth(doc.getSelectedColumnWidth() + delta);
    }

    public void changeCellHeight(float delta) {
        SODoc doc = (SODoc) mDoc;
        doc.setSelectedRowHeight(doc.getSelectedRowHeight() + delta);
    }
}
