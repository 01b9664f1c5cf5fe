/*
 * Stand-in for the document SDK's editor UI (an engine and renderer not served here): plain and
 * state-keeping, no rendering or layout of document content.
 */
package com.artifex.sonui.editor;

import android.content.Context;

import com.artifex.solib.ArDkDoc;
import com.artifex.solib.SODoc;
import com.artifex.solib.SOSelectionTableRange;

/** A spreadsheet's view: its size in rows and columns, frozen panes and the selected cells. */
public class DocExcelView extends DocView {
    private int mRows = 1, mColumns = 1;
    private int mFrozenRows = 0, mFrozenColumns = 0;
    private boolean mFreezeShown = true;

    public DocExcelView(Context context, ArDkDoc doc) {
        super(context, doc);
    }

    private SODoc doc() { return (SODoc) mDoc; }

    public int getRowCount() { return mRows; }
    public int getColumnCount() { return mColumns; }
    public int getFrozenRows() { return mFrozenRows; }
    public int getFrozenColumns() { return mFrozenColumns; }

    public void addRowsAbove() { mRows++; }
    public void addRowsBelow() { mRows++; }
    public void deleteSelectedRows() { mRows = Math.max(1, mRows - 1); }
    public void addColumnsLeft() { mColumns++; }
    public void addColumnsRight() { mColumns++; }
    public void deleteSelectedColumns() { mColumns = Math.max(1, mColumns - 1); }

    private void freeze(int rows, int columns) {
        mFrozenRows = rows;
        mFrozenColumns = columns;
    }

    public void onFreezeFirstRow() { freeze(1, 0); }
    public void onFreezeFirstCol() { freeze(0, 1); }
    public void onFreezeCell() { freezeAtSelection(); }

    /** Freezes the rows above and the columns left of the selected cell. */
    public void freezeAtSelection() {
        SOSelectionTableRange cell = getSelectedCell();
        if (cell != null)
            freeze(cell.firstRow(), cell.firstColumn());
    }

    public void unfreeze() { freeze(0, 0); }
    public boolean isFrozen() { return mFrozenRows > 0 || mFrozenColumns > 0; }
    public void setFreezeShow(boolean shown) { mFreezeShown = shown; }
    public boolean getFreezeShown() { return mFreezeShown; }
    public void toggleFreezeShown() { mFreezeShown = !mFreezeShown; }

    public SOSelectionTableRange getSelectedCell() { return doc().selectionTableRange(); }
    public float getSelectedColumnWidth() { return doc().getSelectedColumnWidth(); }
    public float getSelectedRowHeight() { return doc().getSelectedRowHeight(); }
    public boolean getTableCellMerged() { return doc().getTableCellsMerged(); }

    /** Puts the text being typed into the selected cell. */
    public void copyEditTextInternal(String text) { doc().setSelectionText(text); }
}
