/*
 * Adds slide-document operations to the office document view: inserting an auto shape, changing
 * the stacking order of the current selection, and starting a slide show. Each method passes the
 * request on to the attached view or to its SODoc, and does nothing when no view or no document is
 * present.
 */
package com.artifex.sonui.editor;

import android.content.Context;
import android.util.AttributeSet;

import com.artifex.solib.SODoc;

public class DocumentViewPpt extends DocumentViewOffice
{

    public DocumentViewPpt(Context context)
    {
        super(context);
    }

    public DocumentViewPpt(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DocumentViewPpt(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Passes the shape type and text straight to the view; the chosen strings are interpreted by
     * the view, not here.
     */
    public void insertAutoShape(String shapeType, String shapeText)
    {
        if (mDocView != null)
            mDocView.insertAutoShape(shapeType, shapeText);
    }

    /**
     * Each arrange method acts on the document's current selection and casts the document to SODoc
     * before calling it.
     */
    public void setSelectionArrangeForwards()
    {
        if (mDocView != null)
        {
            SODoc doc = (SODoc) mDocView.getDoc();
            if (doc != null)
                doc.setSelectionArrangeForwards();
        }
    }

    public void setSelectionArrangeFront()
    {
        if (mDocView != null)
        {
            SODoc doc = (SODoc) mDocView.getDoc();
            if (doc != null)
                doc.setSelectionArrangeFront();
        }
    }

    public void setSelectionArrangeBackwards()
    {
        if (mDocView != null)
        {
            SODoc doc = (SODoc) mDocView.getDoc();
            if (doc != null)
                doc.setSelectionArrangeBackwards();
        }
    }

    public void setSelectionArrangeBack()
    {
        if (mDocView != null) {
            SODoc doc = (SODoc) mDocView.getDoc();
            if (doc != null)
                doc.setSelectionArrangeBack();
        }
    }

    /**
     * Starts the slide show through the attached view and does nothing when no view is attached.
     */
    public void doSlideShow()
    {
        if (mDocView != null)
            mDocView.doSlideShow();
    }


}
