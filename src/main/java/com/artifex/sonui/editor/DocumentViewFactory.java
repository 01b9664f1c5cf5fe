/*
 * Picks the document view subclass for a file from its path. A lower-cased "pdf" extension is
 * tested first, then the Excel, PowerPoint and word-processor tests, and any other path falls back
 * to a plain DocumentView.
 */
package com.artifex.sonui.editor;

import android.content.Context;

import com.artifex.solib.FileUtils;

public class DocumentViewFactory {

    public static DocumentView create(Context context, String path) {

        String extension = FileUtils.getExtension(path);

        if (extension.toLowerCase().equals("pdf")) {

            return new DocumentViewPdf(context);

        } else if (FileUtils.isDocTypeExcel(path)) {

            return new DocumentViewXls(context);

        } else if (FileUtils.isDocTypePowerPoint(path)) {

            return new DocumentViewPpt(context);

        } else if (FileUtils.isDocTypeDoc(path)) {

            return new DocumentViewDoc(context);

        }

        return new DocumentView(context);
    }
}
