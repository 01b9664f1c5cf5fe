/*
 * Gives office document views a set of selection editing operations: selection state queries, text
 * formatting, colors, line and list styles, indentation, clipboard actions and image insertion.
 * Nearly every method gets the document from the inherited mDocView, casts it to SODoc and
 * forwards the call, so each result or change comes from the document itself. When the view or
 * document is absent, getters return a neutral default (false, 0, null, an empty string, an empty
 * array or an invalid alignment) and setters do nothing, except setInsertionCaretColor, which
 * throws. Delete, cut and paste are followed by updateInputView so the input view matches the
 * changed text.
 */
package com.artifex.sonui.editor;

import android.content.Context;
import android.util.AttributeSet;

import com.artifex.solib.ArDkSelectionLimits;
import com.artifex.solib.SODoc;

public class DocumentViewOffice extends DocumentView {

    public DocumentViewOffice(Context context) {
        super(context);
    }

    public DocumentViewOffice(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DocumentViewOffice(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Selection state comes from the inner DocView's limits, not the document. getDocView must
     * return non-null whenever mDocView is set, because docView is used without a check. A null
     * limits object means no selection and gives false.
     */
    public boolean isSelectionActive()
    {
        if (mDocView != null)
        {
            DocView docView = mDocView.getDocView();
            ArDkSelectionLimits limits = docView.getSelectionLimits();
            if (limits != null)
                return limits.getIsActive();
        }
        return false;
    }

    /**
     * Has the same getDocView precondition as isSelectionActive, and gives true only when the
     * selection limits report a caret.
     */
    public boolean isSelectionCaret()
    {
        if (mDocView != null)
        {
            DocView docView = mDocView.getDocView();
            ArDkSelectionLimits limits = docView.getSelectionLimits();
            if (limits != null)
                return limits.getIsCaret();
        }
        return false;
    }

    public boolean isSelectionAutoshapeOrImage()
    {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                return doc.selectionIsAutoshapeOrImage();
        }
        return false;
    }

    public boolean isSelectionAlterableTextSelection()
    {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                return doc.getSelectionIsAlterableTextSelection();
        }
        return false;
    }

    public boolean selectionPermitsInlineTextEntry()
    {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                return doc.getSelectionPermitsInlineTextEntry();
        }
        return false;
    }

    public boolean selectionCanHavePictureInserted()
    {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                return doc.getSelectionCanHavePictureInserted();
        }
        return false;
    }

    /**
     * The document returns all font names as one comma-separated string, which is split here. For
     * example "Arial,Times" gives {"Arial", "Times"}. Spaces are not trimmed, so "Arial, Times"
     * gives " Times". A null or empty string gives null rather than an empty array, so callers
     * must check for null.
     */
    public String[] getFontList() {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null) {
                String font_list = doc.getFontList();
                if (font_list != null && font_list.length() > 0)
                    return font_list.split(",");
            }
        }
        return null;
    }

    /**
     * Gives an empty string with no document, unlike the color getters, which give null.
     */
    public String getSelectionFontName() {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                return doc.getSelectionFontName();
        }
        return "";
    }

    public void setSelectionFontName(String name) {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                doc.setSelectionFontName(name);
        }
    }

    public void setSelectionFontSize(double size) {
        if (mDocView != null) {
            SODoc doc = (SODoc) mDocView.getDoc();
            // The requested size is clamped to the range from getMinFontSize to getMaxFontSize
            // before it reaches the document. For example, 4 becomes 6, 100 becomes 72 and 12
            // stays 12. A subclass that overrides those bounds changes the clamp.
            if (doc != null)
                doc.setSelectionFontSize(Math.min(Math.max(size,getMinFontSize()),getMaxFontSize()));
        }
    }

    /**
     * The 0 default lies outside the 6 to 72 range that the setter allows.
     */
    public double getSelectionFontSize() {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                return doc.getSelectionFontSize();
        }
        return 0;
    }

    public boolean getSelectionIsBold() {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                return doc.getSelectionIsBold();
        }
        return false;
    }

    public void setSelectionIsBold(boolean val) {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                doc.setSelectionIsBold(val);
        }
    }

    public boolean getSelectionIsLinethrough() {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                return doc.getSelectionIsLinethrough();
        }
        return false;
    }

    public void setSelectionIsLinethrough(boolean val) {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                doc.setSelectionIsLinethrough(val);
        }
    }

    public boolean getSelectionIsItalic() {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                return doc.getSelectionIsItalic();
        }
        return false;
    }

    public void setSelectionIsItalic(boolean val) {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                doc.setSelectionIsItalic(val);
        }
    }

    public boolean getSelectionIsUnderlined() {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                return doc.getSelectionIsUnderlined();
        }
        return false;
    }

    public void setSelectionIsUnderlined(boolean val) {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                doc.setSelectionIsUnderlined(val);
        }
    }

    /**
     * The enum is converted to its alignment value for the document, so a null argument throws
     * NullPointerException once a document is present.
     */
    public void setSelectionHorizontalAlignment(SODoc.HorizontalAlignment a) {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                doc.setSelectionAlignment(a.getAlignment());
        }
    }

    public SODoc.HorizontalAlignment getSelectionHorizontalAlignment() {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                return SODoc.HorizontalAlignment.findByValue(doc.getSelectionAlignment());
        }
        return SODoc.HorizontalAlignment.HORIZONTAL_ALIGN_INVALID;
    }

    public int[] getIndentationLevel() {
        // These two methods act only on SODoc documents. Any other document type gives an empty
        // array here, never null.
        if (mDocView != null && mDocView.getDoc() instanceof SODoc)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                return doc.getIndentationLevel();
        }
        return new int[] {};
    }

    public void setIndentationLevel(int dir) {
        // dir is passed to the document unchanged; its meaning is set by
        // SODoc.setIndentationLevel.
        if (mDocView != null && mDocView.getDoc() instanceof SODoc)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                doc.setIndentationLevel(dir);
        }
    }

    /**
     * Colors are strings in whatever form the document uses; null here means no document is open.
     */
    public String getSelectionFontColor() {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                return doc.getSelectionFontColor();
        }
        return null;
    }

    public void setSelectionFontColor(String color) {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                doc.setSelectionFontColor(color);
        }
    }

    public String getSelectionBackgroundColor() {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                return doc.getSelectionBackgroundColor();
        }
        return null;
    }

    public void setSelectionBackgroundColor(String color) {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                doc.setSelectionBackgroundColor(color);
        }
    }

    /**
     * Clears the background through its own document call instead of passing a special color
     * string to setSelectionBackgroundColor.
     */
    public void setSelectionBackgroundTransparent() {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                doc.setSelectionBackgroundTransparent();
        }
    }

    /**
     * The palette comes from the document, so it can differ per document, and it is null when none
     * is open.
     */
    public String[] getBgColorList() {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                return doc.getBgColorList();
        }
        return null;
    }

    public String getSelectionFillColor() {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                return doc.getSelectionFillColor();
        }
        return null;
    }

    public void setSelectionFillColor(String color) {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                doc.setSelectionFillColor(color);
        }
    }

    public String getSelectionLineColor() {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                return doc.getSelectionLineColor();
        }
        return null;
    }

    public void setSelectionLineColor(String color) {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                doc.setSelectionLineColor(color);
        }
    }

    /**
     * A width of 0 is returned both when no document is open and when the document reports 0.
     */
    public float getSelectionLineWidth() {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                return doc.getSelectionLineWidth();
        }
        return 0;
    }

    public void setSelectionLineWidth(float w) {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                doc.setSelectionLineWidth(w);
        }
    }

    /**
     * Line types are plain ints passed through unchanged; 0 is also the no-document default.
     */
    public int getSelectionLineType() {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                return doc.getSelectionLineType();
        }
        return 0;
    }

    public void setSelectionLineType(int type) {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                doc.setSelectionLineType(type);
        }
    }

    /**
     * Each list style has its own setter and getter. The three getters each query the document
     * separately and all give false with no document, so false from every getter does not prove a
     * style is absent.
     */
    public void setSelectionListStyleNone() {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                doc.setSelectionListStyleNone();
        }
    }

    public void setSelectionListStyleDecimal()
    {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                doc.setSelectionListStyleDecimal();
        }
    }

    public void setSelectionListStyleDisc()
    {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                doc.setSelectionListStyleDisc();
        }
    }

    public boolean getSelectionListStyleIsDisc()
    {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                return doc.getSelectionListStyleIsDisc();
        }
        return false;
    }

    public boolean getSelectionListStyleIsDecimal()
    {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                return doc.getSelectionListStyleIsDecimal();
        }
        return false;
    }

    public boolean getSelectionListStyleIsNone()
    {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                return doc.getSelectionListStyleIsNone();
        }
        return false;
    }

    /**
     * These bounds drive the clamp in setSelectionFontSize. Overriding them in a subclass is the
     * way to change the allowed font sizes.
     */
    public double getMinFontSize()
    {
        return 6;
    }
    public double getMaxFontSize()
    {
        return 72;
    }

    /**
     * The document decides whether copying is allowed; with no document nothing can be copied.
     */
    public boolean canCopySelection()
    {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                return doc.getSelectionCanBeCopied();
        }

        return false;
    }

    public void selectionDelete()
    {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null) {
                // The document changes first, then updateInputView runs, so the input view reads
                // the text after the deletion.
                doc.androidSelectionDelete();
                mDocView.updateInputView();
            }
        }
    }

    public void selectionCutToClip()
    {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null) {
                // Cut needs two follow-ups in this order: updateInputView after the text changes,
                // then afterCut on the view.
                doc.androidSelectionCutToClip(true);
                mDocView.updateInputView();
                mDocView.afterCut();
            }
        }
    }

    public void selectionCopyToClip()
    {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            // Copy leaves the text unchanged, so no input view update follows it.
            if (doc != null)
                doc.androidSelectionCopyToClip(true);
        }
    }

    public boolean clipboardHasData()
    {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                return doc.androidClipboardHasData(true);
        }
        return false;
    }

    public void selectionPaste()
    {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null) {
                // Pastes at the page given by getTargetPageNumber, then refreshes the input view
                // and calls afterPaste, following the same order as cut.
                doc.androidSelectionPaste(mDocView.getTargetPageNumber(), true);
                mDocView.updateInputView();
                mDocView.afterPaste();
            }
        }
    }

    /**
     * Drawing support comes from the loaded document; with no document it is reported as
     * unsupported.
     */
    @Override
    public boolean docSupportsDrawing()
    {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                return doc.docSupportsDrawing();
        }
        return false;
    }

    public void doInsertImage(String file)
    {
        // Insertion goes to mDocView rather than the document, and is skipped without notice when
        // there is no view.
        if (mDocView != null)
            mDocView.doInsertImage(file);
    }

    /*
     * indicates to caller if the image at the given path can be inserted.
     */

    public boolean canBeInserted(String path)
    {
        // False both when there is no view and when the image is refused, so a caller cannot tell
        // the two cases apart.
        if (mDocView != null)
            return mDocView.canBeInserted(path);
        return false;
    }

    /**
     * Unlike the other methods here, a missing view or document throws RuntimeException instead of
     * being ignored, so call this only while a document is open.
     */
    @Override
    public void setInsertionCaretColor(final int color) {
        // get the doc view
        if (mDocView == null)
            throw new RuntimeException("DocumentViewOffice.setInsertionCaretColor: no document view found, is it not open?");
        SODoc doc = (SODoc) mDocView.getDoc();
        if (doc == null)
            throw new RuntimeException("DocumentViewOffice.setInsertionCaretColor: no document found, is it not open?");
        doc.setInsertionCaretColor(color);
        // mDocView is invalidated after the document changes, so the redraw it triggers uses the
        // new caret color.
        mDocView.invalidate();
    }
}
