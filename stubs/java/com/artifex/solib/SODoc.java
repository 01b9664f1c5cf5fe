/*
 * Stand-in for the document SDK (an engine and renderer not served here): plain and
 * state-keeping, no parsing, rendering or layout of office or PDF content.
 */
package com.artifex.solib;

import java.util.ArrayList;
import java.util.List;

/**
 * An office document. The selection is a piece of text (null: nothing selected, "": a caret), an
 * inserted image or shape, or a range of spreadsheet cells; each edit counts one.
 */
public class SODoc extends ArDkDoc {

    public enum HorizontalAlignment {
        HORIZONTAL_ALIGN_INVALID(-1), HORIZONTAL_ALIGN_LEFT(0), HORIZONTAL_ALIGN_CENTER(1),
        HORIZONTAL_ALIGN_RIGHT(2), HORIZONTAL_ALIGN_JUSTIFY(3);

        private final int mAlignment;

        HorizontalAlignment(int alignment) { mAlignment = alignment; }

        public int getAlignment() { return mAlignment; }

        public static HorizontalAlignment findByValue(int value) {
            for (HorizontalAlignment a : values())
                if (a.mAlignment == value) return a;
            return HORIZONTAL_ALIGN_INVALID;
        }
    }

    public enum VerticalAlignment {
        VERTICAL_ALIGN_INVALID(-1), VERTICAL_ALIGN_TOP(0), VERTICAL_ALIGN_CENTER(1), VERTICAL_ALIGN_BOTTOM(2);

        private final int mAlignment;

        VerticalAlignment(int alignment) { mAlignment = alignment; }

        public int getAlignment() { return mAlignment; }

        public static VerticalAlignment findByValue(int value) {
            for (VerticalAlignment a : values())
                if (a.mAlignment == value) return a;
            return VERTICAL_ALIGN_INVALID;
        }
    }

    private String mSelectionText = null;
    private String mSelectedObject = null;
    private final List<String> mObjects = new ArrayList<>();
    private SOSelectionTableRange mTableRange = null;
    private int mCurrentEdit = 0;

    /**
     * Formatting is held once for the whole stub document, so a getter returns the last value set
     * whatever is selected now; the SDK reads these from the selected content, where runs can
     * differ.
     */
    private String mFontList = "";
    private String mFontName = "";
    private double mFontSize = 11;
    private boolean mBold, mItalic, mUnderlined, mLinethrough;
    private int mAlignment = 0, mAlignmentV = 0;
    private int mIndentation = 0;
    private String mFontColor = "#000000", mBackgroundColor = "#FFFFFF", mFillColor = "#FFFFFF", mLineColor = "#000000";
    private float mLineWidth = 1;
    private int mLineType = 0;
    private String mListStyle = "none";
    private int mCaretColor = 0xFF000000;
    private boolean mSupportsReview = true, mTracking, mShowingTracked = true, mHighlighted;
    private final List<String> mTrackedChanges = new ArrayList<>();
    private int mAcceptedChanges = 0;
    private float mColumnWidth = 10, mRowHeight = 1;
    private boolean mMerged;
    private String mCellFormat = "General";

    public SODoc(String path) {
        super(path);
        // As in MuPDFDoc, the stub always has exactly one page whatever the file holds, while the
        // SDK lays the document out into its pages.
        mPages.add(new ArDkPage(this, 0));
    }

    /**
     * An edit here only raises the count and, while tracking, logs the selection's text; no
     * content changes, so saveTo still writes the bytes read at open, whereas the SDK changes the
     * document itself.
     */
    private void edit() {
        mCurrentEdit++;
        if (mTracking && mSelectionText != null)
            mTrackedChanges.add(mSelectionText);
    }

    // The caller's selection, as a user's touch would make it.
    public void setSelectionText(String text) { mSelectionText = text; mSelectedObject = null; }
    public String getSelectionText() { return mSelectionText; }
    public void setFontList(String fonts) { mFontList = fonts; }
    public void setSupportsReview(boolean val) { mSupportsReview = val; }
    public void setSelectionTableRange(SOSelectionTableRange range) { mTableRange = range; }

    public int getCurrentEdit() { return mCurrentEdit; }

    /** Takes back the last edits, one count each. */
    public void undo(int steps) { mCurrentEdit = Math.max(0, mCurrentEdit - steps); }

    public ArDkSelectionLimits getSelectionLimits() {
        if (mSelectionText == null && mSelectedObject == null) return null;
        return new ArDkSelectionLimits(true, mSelectedObject == null && mSelectionText.isEmpty());
    }

    public boolean selectionIsAutoshapeOrImage() { return mSelectedObject != null; }
    public boolean getSelectionIsAlterableTextSelection() { return mSelectionText != null; }
    public boolean getSelectionPermitsInlineTextEntry() { return mSelectionText != null; }
    public boolean getSelectionCanHavePictureInserted() { return mSelectionText != null; }
    public boolean getSelectionCanHaveTextAltered() { return mSelectionText != null || mTableRange != null; }
    public boolean getSelectionCanBeCopied() { return mSelectionText != null && !mSelectionText.isEmpty(); }

    /** Inserts an image or auto shape at the selection and selects it. */
    public void insertObject(String object) {
        mObjects.add(object);
        mSelectedObject = object;
        mSelectionText = null;
        edit();
    }

    /** The document's images and shapes, back to front. */
    public List<String> getObjects() { return mObjects; }

    private void arrange(int to) {
        if (mSelectedObject == null) return;
        mObjects.remove(mSelectedObject);
        mObjects.add(Math.max(0, Math.min(to, mObjects.size())), mSelectedObject);
        edit();
    }

    public void setSelectionArrangeForwards() { arrange(mObjects.indexOf(mSelectedObject) + 1); }
    public void setSelectionArrangeFront() { arrange(mObjects.size()); }
    public void setSelectionArrangeBackwards() { arrange(mObjects.indexOf(mSelectedObject) - 1); }
    public void setSelectionArrangeBack() { arrange(0); }

    public String getFontList() { return mFontList; }
    public String getSelectionFontName() { return mFontName; }
    public void setSelectionFontName(String name) { mFontName = name; edit(); }
    public double getSelectionFontSize() { return mFontSize; }
    public void setSelectionFontSize(double size) { mFontSize = size; edit(); }
    public boolean getSelectionIsBold() { return mBold; }
    public void setSelectionIsBold(boolean val) { mBold = val; edit(); }
    public boolean getSelectionIsItalic() { return mItalic; }
    public void setSelectionIsItalic(boolean val) { mItalic = val; edit(); }
    public boolean getSelectionIsUnderlined() { return mUnderlined; }
    public void setSelectionIsUnderlined(boolean val) { mUnderlined = val; edit(); }
    public boolean getSelectionIsLinethrough() { return mLinethrough; }
    public void setSelectionIsLinethrough(boolean val) { mLinethrough = val; edit(); }
    public int getSelectionAlignment() { return mAlignment; }
    public void setSelectionAlignment(int alignment) { mAlignment = alignment; edit(); }
    public int getSelectionAlignmentV() { return mAlignmentV; }
    public void setSelectionAlignmentV(int alignment) { mAlignmentV = alignment; edit(); }

    /** The indentation level of the selection; dir above 0 indents, below 0 outdents. */
    public int[] getIndentationLevel() { return new int[] {mIndentation}; }
    public void setIndentationLevel(int dir) { mIndentation = Math.max(0, mIndentation + Integer.signum(dir)); edit(); }

    public String getSelectionFontColor() { return mFontColor; }
    public void setSelectionFontColor(String color) { mFontColor = color; edit(); }
    public String getSelectionBackgroundColor() { return mBackgroundColor; }
    public void setSelectionBackgroundColor(String color) { mBackgroundColor = color; edit(); }
    public void setSelectionBackgroundTransparent() { mBackgroundColor = "transparent"; edit(); }
    public String[] getBgColorList() { return new String[] {"#FFFFFF", "#FFFF00", "#00FF00", "#00FFFF", "#FF00FF"}; }
    public String getSelectionFillColor() { return mFillColor; }
    public void setSelectionFillColor(String color) { mFillColor = color; edit(); }
    public String getSelectionLineColor() { return mLineColor; }
    public void setSelectionLineColor(String color) { mLineColor = color; edit(); }
    public float getSelectionLineWidth() { return mLineWidth; }
    public void setSelectionLineWidth(float width) { mLineWidth = width; edit(); }
    public int getSelectionLineType() { return mLineType; }
    public void setSelectionLineType(int type) { mLineType = type; edit(); }
    public void setSelectionListStyleNone() { mListStyle = "none"; edit(); }
    public void setSelectionListStyleDecimal() { mListStyle = "decimal"; edit(); }
    public void setSelectionListStyleDisc() { mListStyle = "disc"; edit(); }
    public boolean getSelectionListStyleIsNone() { return mListStyle.equals("none"); }
    public boolean getSelectionListStyleIsDecimal() { return mListStyle.equals("decimal"); }
    public boolean getSelectionListStyleIsDisc() { return mListStyle.equals("disc"); }
    public int getInsertionCaretColor() { return mCaretColor; }
    public void setInsertionCaretColor(int color) { mCaretColor = color; }

    public boolean docSupportsDrawing() { return !FileUtils.isDocTypeExcel(getPath()); }

    public void androidSelectionDelete() {
        if (mSelectedObject != null) {
            mObjects.remove(mSelectedObject);
            mSelectedObject = null;
            mSelectionText = "";
        } else if (mSelectionText != null) {
            mSelectionText = "";
        }
        edit();
    }

    public void androidSelectionCopyToClip(boolean system) {
        SOClipboardHandler clipboard = SOLib.getClipboardHandler();
        if (clipboard != null && getSelectionCanBeCopied())
            clipboard.putPlainTextToClipboard(mSelectionText);
    }

    public void androidSelectionCutToClip(boolean system) {
        if (!getSelectionCanBeCopied()) return;
        androidSelectionCopyToClip(system);
        androidSelectionDelete();
    }

    public boolean androidClipboardHasData(boolean system) {
        SOClipboardHandler clipboard = SOLib.getClipboardHandler();
        return clipboard != null && clipboard.clipboardHasPlaintext();
    }

    /** Replaces the selection with the clipboard's text, leaving the caret after it. */
    public void androidSelectionPaste(int pageNumber, boolean system) {
        SOClipboardHandler clipboard = SOLib.getClipboardHandler();
        if (clipboard == null || !clipboard.clipboardHasPlaintext()) return;
        mSelectionText = clipboard.getPlainTextFromClipboard();
        mSelectedObject = null;
        edit();
    }

    public boolean docSupportsReview() { return mSupportsReview; }
    public boolean getTrackingChanges() { return mTracking; }
    public void setTrackingChanges(boolean val) { mTracking = val; }
    public boolean getShowingTrackedChanges() { return mShowingTracked; }
    public void setShowingTrackedChanges(boolean val) { mShowingTracked = val; }
    public boolean selectionIsReviewable() { return !mTrackedChanges.isEmpty(); }

    /** The tracked changes still to review, oldest first. */
    public List<String> getTrackedChanges() { return mTrackedChanges; }
    public int getAcceptedChangeCount() { return mAcceptedChanges; }

    public void acceptTrackedChange() {
        if (mTrackedChanges.isEmpty()) return;
        mTrackedChanges.remove(0);
        mAcceptedChanges++;
    }

    /**
     * Rejecting drops the oldest logged change and takes one off the edit count; the stub holds no
     * text to restore, where the SDK reverts the rejected change in the document.
     */
    public void rejectTrackedChange() {
        if (mTrackedChanges.isEmpty()) return;
        mTrackedChanges.remove(0);
        undo(1);
    }

    public void addHighlight() { mHighlighted = true; edit(); }
    public boolean getSelectionIsHighlighted() { return mHighlighted; }
    public void deleteHighlightAnnotation() { mHighlighted = false; edit(); }

    public SOSelectionTableRange selectionTableRange() { return mTableRange; }
    public boolean getTableCellsMerged() { return mMerged; }
    public void setTableCellsMerged(boolean val) { mMerged = val; edit(); }
    public float getSelectedColumnWidth() { return mColumnWidth; }
    public void setSelectedColumnWidth(float width) { mColumnWidth = width; edit(); }
    public float getSelectedRowHeight() { return mRowHeight; }
    public void setSelectedRowHeight(float height) { mRowHeight = height; edit(); }
    public String getSelectedCellFormat() { return mCellFormat; }
    public void setSelectedCellFormat(String format) { mCellFormat = format; edit(); }

    private void moveTableSelection(int columns, int rows) {
        if (mTableRange == null) return;
        mTableRange = new SOSelectionTableRange(Math.max(0, mTableRange.firstColumn() + columns),
                Math.max(0, mTableRange.firstRow() + rows), 1, 1);
    }

    public void moveTableSelectionUp() { moveTableSelection(0, -1); }
    public void moveTableSelectionDown() { moveTableSelection(0, 1); }
    public void moveTableSelectionLeft() { moveTableSelection(-1, 0); }
    public void moveTableSelectionRight() { moveTableSelection(1, 0); }
}
