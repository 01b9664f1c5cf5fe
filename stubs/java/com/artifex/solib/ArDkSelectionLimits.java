/*
 * Stand-in for the document SDK (an engine and renderer not served here): plain and
 * state-keeping, no parsing, rendering or layout of office or PDF content.
 */
package com.artifex.solib;

public class ArDkSelectionLimits {
    private final boolean mIsActive;
    private final boolean mIsCaret;

    public ArDkSelectionLimits(boolean isActive, boolean isCaret) {
        mIsActive = isActive;
        mIsCaret = isCaret;
    }

    public boolean getIsActive() { return mIsActive; }
    public boolean getIsCaret() { return mIsCaret; }
}
