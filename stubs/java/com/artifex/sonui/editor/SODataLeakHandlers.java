/*
 * Stand-in for the document SDK's editor UI (an engine and renderer not served here): plain and
 * state-keeping, no rendering or layout of document content.
 */
package com.artifex.sonui.editor;

import android.app.Activity;

import com.artifex.solib.ArDkDoc;
import com.artifex.solib.ConfigOptions;

import java.io.IOException;

/** What the app does where the editor would let a document's content leave it. */
public interface SODataLeakHandlers {
    void initDataLeakHandlers(Activity activity, ConfigOptions cfgOpts) throws IOException;

    void postSaveHandler(SOSaveAsComplete completionCallback);

    void saveAsHandler(String filename, ArDkDoc doc, SOSaveAsComplete completionCallback) throws UnsupportedOperationException;

    void saveAsPdfHandler(String filename, ArDkDoc doc) throws UnsupportedOperationException;

    void launchUrlHandler(String url) throws UnsupportedOperationException;
}
