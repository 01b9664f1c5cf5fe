/*
 * Stand-in for the document SDK's editor UI (an engine and renderer not served here): plain and
 * state-keeping, no rendering or layout of document content.
 */
package com.artifex.sonui.editor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.artifex.solib.ArDkDoc;
import com.artifex.solib.ArDkSelectionLimits;
import com.artifex.solib.SODoc;

import java.util.ArrayList;
import java.util.List;

/** The scrolling view of a document's pages. */
public class DocView extends View {
    protected final ArDkDoc mDoc;
    private int mCurrentPage = 0;
    private String mPendingComment = null;
    private final List<String> mComments = new ArrayList<>();

    public DocView(Context context, ArDkDoc doc) {
        super(context);
        mDoc = doc;
    }

    public ArDkDoc getDoc() { return mDoc; }

    public int getCurrentPage() { return mCurrentPage; }

    public void scrollToPage(int pageNumber, boolean animate) {
        mCurrentPage = Math.max(0, Math.min(pageNumber, mDoc.getNumPages() - 1));
    }

    @Override
    public boolean post(Runnable action) {
        return new Handler(Looper.getMainLooper()).post(action);
    }

    public ArDkSelectionLimits getSelectionLimits() {
        return mDoc instanceof SODoc ? ((SODoc) mDoc).getSelectionLimits() : null;
    }

    /** Opens a comment on the selected text; saveComment keeps it. */
    public void addComment() {
        String text = mDoc instanceof SODoc ? ((SODoc) mDoc).getSelectionText() : null;
        mPendingComment = text == null ? "" : text;
    }

    public void saveComment() {
        if (mPendingComment != null)
            mComments.add(mPendingComment);
        mPendingComment = null;
    }

    public List<String> getComments() { return mComments; }
}
