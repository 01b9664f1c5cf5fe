/*
 * Stand-in for the document SDK's editor UI (an engine and renderer not served here): plain and
 * state-keeping, no rendering or layout of document content.
 */
package com.artifex.sonui.editor;

public interface SOSaveAsComplete {
    /** result 0: saved (to path), 1: failed, 2: cancelled. */
    void onComplete(int result, String path);
}
