/*
 * Stand-in for the document SDK (an engine and renderer not served here): plain and
 * state-keeping, no parsing, rendering or layout of office or PDF content.
 */
package com.artifex.solib;

import android.app.Activity;

public interface SOClipboardHandler {
    void initClipboardHandler(Activity activity);

    void putPlainTextToClipboard(String text);

    String getPlainTextFromClipboard();

    boolean clipboardHasPlaintext();
}
