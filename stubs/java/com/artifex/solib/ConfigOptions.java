/*
 * Stand-in for the document SDK (an engine and renderer not served here): plain and
 * state-keeping, no parsing, rendering or layout of office or PDF content.
 */
package com.artifex.solib;

public class ConfigOptions {
    private boolean mUsePersistentFileState = true;
    private boolean mShareEnabled = true;
    private boolean mOpenInEnabled = true;
    private boolean mOpenPdfInEnabled = true;
    private boolean mFormFillingEnabled = false;
    private int mInkLineColor = 0xFFFF0000;
    private float mInkLineThickness = 4.5f;
    private boolean mTrackChangesFeatureEnabled = true;
    private boolean mRedactionsEnabled = true;
    private boolean mSecureRedactionsEnabled = true;
    private boolean mLinkAnnotationEnabled = true;
    private boolean mAttachmentAnnotationEnabled = true;
    private boolean mStampAnnotationEnabled = true;

    public void setUsePersistentFileState(boolean val) { mUsePersistentFileState = val; }
    public void setShareEnabled(boolean val) { mShareEnabled = val; }
    public boolean isShareEnabled() { return mShareEnabled; }
    public void setOpenInEnabled(boolean val) { mOpenInEnabled = val; }
    public void setOpenPdfInEnabled(boolean val) { mOpenPdfInEnabled = val; }
    public void setFormFillingEnabled(boolean val) { mFormFillingEnabled = val; }
    public void setDefaultPdfInkAnnotationDefaultLineColor(int color) { mInkLineColor = color; }
    public void setDefaultPdfInkAnnotationDefaultLineThickness(float thickness) { mInkLineThickness = thickness; }
    public void setTrackChangesFeatureEnabled(boolean val) { mTrackChangesFeatureEnabled = val; }
    public boolean isTrackChangesFeatureEnabled() { return mTrackChangesFeatureEnabled; }
    public void setRedactionsEnabled(boolean val) { mRedactionsEnabled = val; }
    public boolean isRedactionsEnabled() { return mRedactionsEnabled; }
    public void setSecureRedactionsEnabled(boolean val) { mSecureRedactionsEnabled = val; }
    public boolean isSecureRedactionsEnabled() { return mSecureRedactionsEnabled; }
    public void setLinkAnnotationEnabled(boolean val) { mLinkAnnotationEnabled = val; }
    public boolean isLinkAnnotationEnabled() { return mLinkAnnotationEnabled; }
    public void setAttatchmentAnnotationEnabled(boolean val) { mAttachmentAnnotationEnabled = val; }
    public boolean isAttatchmentAnnotationEnabled() { return mAttachmentAnnotationEnabled; }
    public void setStampAnnotationEnabled(boolean val) { mStampAnnotationEnabled = val; }
    public boolean isStampAnnotationEnabled() { return mStampAnnotationEnabled; }
}
