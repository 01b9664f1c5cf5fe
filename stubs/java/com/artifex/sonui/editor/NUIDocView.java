/*
 * Stand-in for the document SDK's editor UI (an engine and renderer not served here): plain and
 * state-keeping, no rendering or layout of document content.
 */
package com.artifex.sonui.editor;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.artifex.solib.ArDkDoc;
import com.artifex.solib.MuPDFDoc;
import com.artifex.solib.SODoc;

import java.io.File;
import java.util.Arrays;

/** The editor's view of an open document: a page number line above the document's view. */
public class NUIDocView extends LinearLayout {
    protected final ArDkDoc mDoc;
    protected final DocView mDocView;
    private final TextView mPageNumberText;
    private int mTrackedChangeIndex = -1;
    private boolean mSlideShowRunning = false;

    public NUIDocView(Context context, ArDkDoc doc) {
        super(context);
        setOrientation(VERTICAL);
        mDoc = doc;
        mDocView = createDocView(context, doc);
        mPageNumberText = new TextView(context);
        addView(mPageNumberText);
        addView(mDocView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setPageNumberText();
    }

    protected DocView createDocView(Context context, ArDkDoc doc) {
        return new DocView(context, doc);
    }

    public ArDkDoc getDoc() { return mDoc; }
    public DocView getDocView() { return mDocView; }
    public int getTargetPageNumber() { return mDocView.getCurrentPage(); }
    public CharSequence getPageNumberText() { return mPageNumberText.getText(); }

    public void setPageNumberText() {
        int page = mDocView.getCurrentPage();
        String label = mDoc instanceof MuPDFDoc ? ((MuPDFDoc) mDoc).getPageLabel(page) : null;
        mPageNumberText.setText(label != null ? label : (page + 1) + " / " + mDoc.getNumPages());
    }

    public void onSelectionChanged() { setPageNumberText(); }

    /** Brings the input view in line with the document after an edit. */
    public void updateInputView() { onSelectionChanged(); }
    public void afterCut() { onSelectionChanged(); }
    public void afterPaste() { onSelectionChanged(); }

    public void insertAutoShape(String shapeType, String shapeText) {
        ((SODoc) mDoc).insertObject(shapeType + ":" + shapeText);
    }

    /** True for an image file that exists. */
    public boolean canBeInserted(String path) {
        String name = new File(path).getName().toLowerCase();
        String ext = name.substring(name.lastIndexOf('.') + 1);
        return new File(path).isFile() && Arrays.asList("png", "jpg", "jpeg", "gif", "bmp", "webp").contains(ext);
    }

    public void doInsertImage(String path) {
        if (canBeInserted(path))
            ((SODoc) mDoc).insertObject(path);
    }

    /**
     * In this stub, a slide show only sets a flag that isSlideShowRunning reports and nothing
     * clears; no show is displayed, unlike the SDK's editor.
     */
    public void doSlideShow() { mSlideShowRunning = true; }
    public boolean isSlideShowRunning() { return mSlideShowRunning; }

    public int getTrackedChangeIndex() { return mTrackedChangeIndex; }

    public void nextTrackedChange(boolean select) {
        mTrackedChangeIndex = Math.min(mTrackedChangeIndex + 1, ((SODoc) mDoc).getTrackedChanges().size() - 1);
    }

    public void previousTrackedChange(boolean select) {
        mTrackedChangeIndex = Math.max(mTrackedChangeIndex - 1, 0);
    }

    public void doFormatUndo(int steps) { ((SODoc) mDoc).undo(steps); }
}
