/*
 * Adds word-processing review features to the office document view: tracked changes, comments,
 * highlight deletion and feature checks. Each method gets the open document through the inherited
 * mDocView and casts what getDoc returns to SODoc. When the view or the document is absent, the
 * method does nothing or returns false. Comment actions go to the inner DocView instead of the
 * document. The two check methods read mDocCfgOpts and show a not-allowed message when a feature
 * is off.
 */
package com.artifex.sonui.editor;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.artifex.solib.ArDkUtils;
import com.artifex.solib.SODoc;

public class DocumentViewDoc extends DocumentViewOffice
{
    public DocumentViewDoc(Context context)
    {
        super(context);
    }

    public DocumentViewDoc(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DocumentViewDoc(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean docSupportsReview() {
        // Review needs both the document's own support and the track-changes setting. With no view
        // or document the first test is skipped, so the result then rests on the setting alone.
        if (mDocView != null) {
            SODoc doc = (SODoc) mDocView.getDoc();
            if (doc != null) {
                if (!doc.docSupportsReview())
                    return false;
            }
        }
        // getContext is cast to Activity, so this view must be created with an Activity context or
        // the cast throws ClassCastException.
        return (ArDkUtils.isTrackChangesEnabled((Activity) getContext()));
    }

    @Override
    public boolean getTrackingChanges() {
        if (mDocView != null) {
            SODoc doc = (SODoc) mDocView.getDoc();
            if (doc != null)
                return doc.getTrackingChanges();
        }
        return false;
    }

    @Override
    public void setTrackingChanges(boolean val) {
        if (mDocView != null) {
            SODoc doc = (SODoc) mDocView.getDoc();
            if (doc != null)
                doc.setTrackingChanges(val);
        }
    }

    @Override
    public boolean getShowingTrackedChanges() {
        if (mDocView != null) {
            SODoc doc = (SODoc) mDocView.getDoc();
            if (doc != null)
                return doc.getShowingTrackedChanges();
        }
        return false;
    }

    @Override
    public void setShowingTrackedChanges(boolean val) {
        if (mDocView != null) {
            SODoc doc = (SODoc) mDocView.getDoc();
            if (doc != null)
                doc.setShowingTrackedChanges(val);
        }
    }

    @Override
    public boolean selectionIsReviewable() {
        if (mDocView != null) {
            SODoc doc = (SODoc) mDocView.getDoc();
            if (doc != null)
                return doc.selectionIsReviewable();
        }
        return false;
    }

    @Override
    public void acceptTrackedChange() {
        if (mDocView != null) {
            SODoc doc = (SODoc) mDocView.getDoc();
            if (doc != null)
                doc.acceptTrackedChange();
        }
    }

    @Override
    public void rejectTrackedChange() {
        if (mDocView != null) {
            SODoc doc = (SODoc) mDocView.getDoc();
            if (doc != null)
                doc.rejectTrackedChange();
        }
    }

    @Override
    public void addComment() {
        if (mDocView != null) {
            // Comments are handled by the inner DocView, not the SODoc, so these two calls need
            // getDocView to be non-null rather than a loaded document.
            DocView dv = mDocView.getDocView();
            if (dv != null)
                dv.addComment();
        }
    }

    @Override
    public void saveComment() {
        if (mDocView != null) {
            DocView dv = mDocView.getDocView();
            if (dv != null)
                dv.saveComment();
        }
    }

    @Override
    public void previousTrackedChange() {
        // Navigation goes to mDocView itself and needs no document check here; the true flag is
        // passed on unchanged.
        if (mDocView != null)
            mDocView.previousTrackedChange(true);
    }

    @Override
    public void nextTrackedChange() {
        if (mDocView != null)
            mDocView.nextTrackedChange(true);
    }

    @Override
    public void deleteHighlightAnnotation()
    {
        if (mDocView != null)
        {
            SODoc doc = (SODoc)mDocView.getDoc();
            if (doc != null)
                doc.deleteHighlightAnnotation();
        }
    }

    @Override
    public boolean checkTrackChangesFeature(){
        // A false result means the config disables track changes and the user has already been
        // told, so callers should stop the action rather than show their own message.
        if (!mDocCfgOpts.isTrackChangesFeatureEnabled()){
            showNotAllowedMessage();
            return false;
        }
        return true;
    }

    @Override
    public boolean checkSecureSaveFeature(){
        // Same pattern as the track-changes check, but gated on the secure redactions option.
        if (!mDocCfgOpts.isSecureRedactionsEnabled()){
            showNotAllowedMessage();
            return false;
        }
        return true;
    }
}
