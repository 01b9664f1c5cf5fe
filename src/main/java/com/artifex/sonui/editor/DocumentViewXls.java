/*
 * Spreadsheet view layer that forwards table editing, freeze panes, row and column sizing, cell
 * merging, vertical alignment, cell formats and selection movement either to the spreadsheet page
 * view (through getDocView) or to the SODoc held by mDocView. Some methods return a neutral value
 * (false, null or an invalid alignment) when no view or document exists, while others call
 * straight through and need a loaded view. Format editing shares one field: saveFormatEditNum
 * records the current edit number, and restoreFormatEdit later undoes every edit made after it and
 * clears it. Formula names come from the library instance for the given activity, not from the
 * document.
 */
package com.artifex.sonui.editor;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.artifex.solib.SODoc;
import com.artifex.solib.SOLib;
import com.artifex.solib.SOSelectionTableRange;

public class DocumentViewXls extends DocumentViewOffice
{
    public DocumentViewXls(Context context) {
        super(context);
    }
    public DocumentViewXls(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public DocumentViewXls(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The cast assumes the hosting view is an NUIDocViewXls; any other type throws
     * ClassCastException.
     */
    public NUIDocViewXls getNUIDocView() { return ((NUIDocViewXls)mDocView); }
    /**
     * Returns null before a document view is attached; callers without their own null check fail
     * at that point.
     */
    public DocExcelView getDocView() { return mDocView == null ? null : ((DocExcelView)mDocView.getDocView()); }

    // MARK: - table editing

    public void addRowsAbove() { getDocView().addRowsAbove(); }
    /**
     * These table-editing calls, like addRowsAbove above, forward without a null check, so a
     * document view must already exist.
     */
    public void deleteSelectedColumns() { getDocView().deleteSelectedColumns(); }
    public void deleteSelectedRows() { getDocView().deleteSelectedRows(); }
    public void addColumnsRight() { getDocView().addColumnsRight(); }
    public void addColumnsLeft() { getDocView().addColumnsLeft(); }
    public void addRowsBelow() { getDocView().addRowsBelow(); }

    // MARK: - freeze panes

    public void onFreezeTopRow() { getDocView().onFreezeFirstRow(); }
    public void onFreezeFirstColumn() { getDocView().onFreezeFirstCol(); }
    /**
     * Reports false rather than throwing when no view is attached.
     */
    public boolean isFrozen() {
        if (getDocView() == null)
            return false;
        return getDocView().isFrozen();
    }

    /**
     * Freezing panes maps to the page view's freeze-at-cell operation.
     */
    public void onFreezePanes() { getDocView().onFreezeCell(); }

    public void freezeAtSelection() {
        if (getDocView() == null)
            return;
        getDocView().freezeAtSelection();
    }

    public void unfreeze() {
        if (getDocView() == null)
            return;
        getDocView().unfreeze();
    }
    /**
     * Does nothing when no view is attached, so the setting is not kept for a later view.
     */
    public void setFreezeShow(boolean shown) {
        if (getDocView() == null)
            return;
        getDocView().setFreezeShow(shown);
    }

    public boolean getFreezeShown() {
        if (getDocView() == null)
            return false;
        return getDocView().getFreezeShown();
    }

    /**
     * Unlike setFreezeShow, this toggle has no null guard.
     */
    public void toggleFreezeShown() { getDocView().toggleFreezeShown(); }

    // MARK: - row/column sizing

    public boolean isCellSelected() {
        DocExcelView docView = getDocView();
        if (docView == null)
            return false;

        // A cell counts as selected whenever the page view reports a selected cell object.
        return docView.getSelectedCell() != null;
    }

    public float getSelectedColumnWidth() { return getDocView().getSelectedColumnWidth(); }
    public float getSelectedRowHeight() { return getDocView().getSelectedRowHeight(); }

    /**
     * Each call changes the size by half a unit, going through NUIDocViewXls rather than the page
     * view.
     */
    public void decreaseCellWidth() { getNUIDocView().changeCellWidth(-0.5f); }
    public void increaseCellWidth() { getNUIDocView().changeCellWidth(0.5f); }
    public void decreaseCellHeight() { getNUIDocView().changeCellHeight(-0.5f); }
    public void increaseCellHeight() { getNUIDocView().changeCellHeight(0.5f); }

    public boolean isMergedCellSelected() { return getDocView().getTableCellMerged(); }

    public boolean isMultipleCellsSelected()
    {
        // Checking for a selected cell first keeps the range query from running when nothing is
        // selected.
        if (!isCellSelected())
            return false;
        SODoc doc = ((SODoc)(getDocView().getDoc()));
        SOSelectionTableRange tableRange = doc.selectionTableRange();
        // For example, one column by two rows gives true, while a single one-by-one cell gives
        // false.
        return (tableRange.columnCount() > 1 || tableRange.rowCount() > 1);
    }

    public void toggleMerge() {
        // Reads the current merge state so the next line can set its opposite.
        boolean merged = isMergedCellSelected();
        ((SODoc)getDocView().getDoc()).setTableCellsMerged(!merged);
    }

    /**
     * The width goes to the document, which applies it to the columns of the current selection.
     */
    public void setSelectedCellWidth(float width){
    	SODoc doc = ((SODoc)getDocView().getDoc());
        doc.setSelectedColumnWidth(width);
    }

    public void setSelectedCellHeight(float height){
    	SODoc doc = ((SODoc)getDocView().getDoc());
        doc.setSelectedRowHeight(height);
    }

    // MARK: - vertical alignment

    public void setSelectionVerticalAlignment(SODoc.VerticalAlignment align) {
        if(mDocView != null) {
            final SODoc document = (SODoc) mDocView.getDoc();
            if(document != null) {
                document.setSelectionAlignmentV(align.getAlignment());
            }
        }
    }

    public SODoc.VerticalAlignment getSelectionVerticalAlignment() {
        if(mDocView != null) {
            final SODoc document = (SODoc) mDocView.getDoc();
            if(document != null) {
                // Converts the document's raw alignment number into the enum;
                // VERTICAL_ALIGN_INVALID is returned when no view or document exists.
                return SODoc.VerticalAlignment.findByValue(document.getSelectionAlignmentV());
            }
        }
        return SODoc.VerticalAlignment.VERTICAL_ALIGN_INVALID;
    }

    public String getSelectedCellFormat() {
        if(mDocView != null) {
            final SODoc document = (SODoc) mDocView.getDoc();
            if(document != null) {
                return document.getSelectedCellFormat();
            }
        }
        // Null here means no view or document, not an empty format.
        return null;
    }

    public void setSelectedCellFormat(String format) {
        if(mDocView != null) {
            final SODoc document = (SODoc) mDocView.getDoc();
            if(document != null) {
                document.setSelectedCellFormat(format);
            }
        }
    }

    public boolean getSelectionCanHaveTextAltered() {
        if(mDocView != null) {
            final SODoc document = (SODoc) mDocView.getDoc();
            if(document != null) {
                return document.getSelectionCanHaveTextAltered();
            }
        }
        // With no document, text is treated as not alterable.
        return false;
    }

    public void copyEditTextInternal(String text) {
        // Only mDocView is checked; the inner page view is cast and used as is.
        if(mDocView != null) {
            ((DocExcelView) mDocView.getDocView()).copyEditTextInternal(text);
        }
    }

    /**
     * Each move method silently does nothing when there is no view or document.
     */
    public void moveTableSelectionUp() {
        if(mDocView != null) {
            final SODoc document = (SODoc) mDocView.getDoc();
            if(document != null) {
                document.moveTableSelectionUp();
            }
        }
    }

    public void moveTableSelectionDown() {
        if(mDocView != null) {
            final SODoc document = (SODoc) mDocView.getDoc();
            if(document != null) {
                document.moveTableSelectionDown();
            }
        }
    }

    public void moveTableSelectionLeft() {
        if(mDocView != null) {
            final SODoc document = (SODoc) mDocView.getDoc();
            if(document != null) {
                document.moveTableSelectionLeft();
            }
        }
    }

    public void moveTableSelectionRight() {
        if(mDocView != null) {
            final SODoc document = (SODoc) mDocView.getDoc();
            if(document != null) {
                document.moveTableSelectionRight();
            }
        }
    }

    /**
     * Edit number captured by saveFormatEditNum; restoreFormatEdit measures undo steps from it.
     */
    private int mFormatEditNum = 0;

    public void saveFormatEditNum() {
        if(mDocView != null) {
            final SODoc document = (SODoc) mDocView.getDoc();
            if(document != null) {
                mFormatEditNum = document.getCurrentEdit();
            }
        }
    }

    public void restoreFormatEdit() {
        if(mDocView != null) {
            final SODoc document = (SODoc) mDocView.getDoc();
            if(document != null) {
                // undo every edit made since saveFormatEditNum()
                int steps = document.getCurrentEdit() - mFormatEditNum;
                // For example, a saved number of 12 and a current edit of 15 give 3 steps, so
                // three edits are undone.
                mDocView.doFormatUndo(steps);
            }
            // The reset happens whenever mDocView exists, even if the document was null and
            // nothing was undone.
            mFormatEditNum = 0;
        }
    }

    public String[] getFormulae(Activity activity, String key) {
        if(mDocView != null) {
            // The library is looked up from the activity on each call; mDocView only gates whether
            // the lookup happens.
            final SOLib lib = SOLib.getLib(activity);
            if (lib != null) {
                return lib.getFormulae(key);
            }
        }
        // Null is returned when there is no view or the library lookup yields nothing.
        return null;
    }

    /**
     * Uses the same gating as getFormulae, returning null when no view or library is available.
     */
    public String[] getFormulaeCategories(Activity activity) {
        if(mDocView != null) {
            final SOLib lib = SOLib.getLib(activity);
            if (lib != null) {
                return lib.getFormulaeCategories();
            }
        }
        return null;
    }
}
