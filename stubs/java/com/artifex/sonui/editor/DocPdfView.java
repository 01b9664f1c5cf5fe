/*
 * Stand-in for the document SDK's editor UI (an engine and renderer not served here): plain and
 * state-keeping, no rendering or layout of document content.
 */
package com.artifex.sonui.editor;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.artifex.solib.ArDkDoc;
import com.artifex.solib.MuPDFAnnotation;
import com.artifex.solib.MuPDFDoc;
import com.artifex.sonui.editor.placementtool.AttachmentPlacementTool;
import com.artifex.sonui.editor.placementtool.LinkPlacementTool;
import com.artifex.sonui.editor.placementtool.NotePlacementTool;
import com.artifex.sonui.editor.placementtool.PlacementTool;
import com.artifex.sonui.editor.placementtool.StampPlacementTool;
import com.artifex.sonui.editor.placementtool.TextPlacementTool;
import com.artifex.sonui.editor.texttool.DocumentTextTool;
import com.artifex.sonui.editor.texttool.TextHighlightTool;
import com.artifex.sonui.editor.texttool.TextRedactionTool;
import com.artifex.sonui.editor.texttool.TextSquigglyTool;
import com.artifex.sonui.editor.texttool.TextStrikeOutTool;
import com.artifex.sonui.editor.texttool.TextUnderlineTool;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * A PDF's pages. A touch goes to the text tool of the first text mode that is on, else a tap or
 * drag goes to the placement tool of the placement mode.
 */
public class DocPdfView extends DocView {
    public enum PlacementMode { NONE, NOTE, TEXT, CALLOUT, CARET, STAMP, LINK, ATTACHMENT }

    public static final int TEXT_HIGHLIGHT = 0, TEXT_SQUIGGLY = 1, TEXT_UNDERLINE = 2, TEXT_STRIKEOUT = 3, TEXT_REDACTION = 4;

    /** How far, in screen units, a touch must move to be a drag rather than a tap. */
    private static final int DRAG_SLOP = 10;

    private final List<DocMuPdfPageView> mPageViews = new ArrayList<>();
    private final EnumMap<PlacementMode, PlacementTool> mPlacementTools = new EnumMap<>(PlacementMode.class);
    private PlacementMode mPlacementMode = PlacementMode.NONE;
    private final boolean[] mTextModes = new boolean[5];
    private final DocumentTextTool[] mTextTools;
    private PointF mDown;
    /**
     * Here the scale is fixed at 1.0, so page rects and screen-to-page points never change with
     * zoom, unlike the SDK's view, whose scale follows the user's zoom.
     */
    private final double mScale = 1.0;
    private String mPendingNoteText = null;
    private int mRenders = 0;

    public DocPdfView(Context context, ArDkDoc doc) {
        super(context, doc);
        for (int i = 0; i < doc.getNumPages(); i++)
            mPageViews.add(new DocMuPdfPageView(context, this, doc.getPage(i, null)));
        mPlacementTools.put(PlacementMode.NOTE, new NotePlacementTool());
        mPlacementTools.put(PlacementMode.TEXT, new TextPlacementTool());
        mPlacementTools.put(PlacementMode.LINK, new LinkPlacementTool());
        mPlacementTools.put(PlacementMode.STAMP, new StampPlacementTool());
        mPlacementTools.put(PlacementMode.ATTACHMENT, new AttachmentPlacementTool());
        mTextTools = new DocumentTextTool[] {new TextHighlightTool(this), new TextSquigglyTool(this),
                new TextUnderlineTool(this), new TextStrikeOutTool(this), new TextRedactionTool(this)};
    }

    public double getScale() { return mScale; }
    public DocMuPdfPageView getPageView(int pageNumber) { return mPageViews.get(pageNumber); }
    public PlacementTool getPlacementTool(PlacementMode mode) { return mPlacementTools.get(mode); }

    /** A new mode cancels what the tool of the old one was waiting for. */
    public void setPlacementMode(PlacementMode mode) {
        PlacementTool old = mPlacementTools.get(mPlacementMode);
        if (old != null && mode != mPlacementMode)
            old.cancel();
        mPlacementMode = mode;
    }

    public PlacementMode getPlacementMode() { return mPlacementMode; }

    public void toggleTextMode(int mode) { mTextModes[mode] = !mTextModes[mode]; }
    public boolean isTextModeOn(int mode) { return mTextModes[mode]; }

    public void setTextModeOff() {
        for (int i = 0; i < mTextModes.length; i++)
            mTextModes[i] = false;
    }

    public Point eventToScreen(float x, float y) {
        return new Point((int) x + getScrollX(), (int) y + getScrollY());
    }

    public DocPageView findPageViewContainingPoint(int x, int y, boolean includeMargin) {
        for (DocMuPdfPageView pageView : mPageViews)
            if (pageView.screenRect().contains(x, y))
                return pageView;
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        for (int i = 0; i < mTextModes.length; i++) {
            if (mTextModes[i]) {
                mTextTools[i].handleTouchEvent(e);
                return true;
            }
        }
        PlacementTool tool = mPlacementTools.get(mPlacementMode);
        if (tool == null)
            return super.onTouchEvent(e);
        Point at = eventToScreen(e.getX(), e.getY());
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            mDown = new PointF(at.x, at.y);
        } else if (e.getAction() == MotionEvent.ACTION_UP && mDown != null) {
            DocPdfPageView pageView = (DocPdfPageView) findPageViewContainingPoint((int) mDown.x, (int) mDown.y, false);
            if (pageView != null) {
                PointF up = new PointF(at.x, at.y);
                if (PointF.length(up.x - mDown.x, up.y - mDown.y) > DRAG_SLOP && tool.canCreateWithDrag())
                    tool.onCreateWithDrag(pageView, mDown, up);
                else
                    tool.onTapped(pageView, mDown);
                if (!tool.stayInMode())
                    mPlacementMode = PlacementMode.NONE;
            }
            mDown = null;
        }
        return true;
    }

    /** The text typed into the selected note, kept by saveNoteData. */
    public void setNoteText(String text) { mPendingNoteText = text; }

    public void saveNoteData() {
        MuPDFAnnotation annot = ((MuPDFDoc) mDoc).getSelectedAnnotation();
        if (annot != null && mPendingNoteText != null)
            annot.setContents(mPendingNoteText);
        mPendingNoteText = null;
    }

    public void triggerRender() {
        mRenders++;
        invalidate();
    }

    public int getRenderCount() { return mRenders; }
}
