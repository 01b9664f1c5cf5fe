/*
 * Stand-in for the document SDK's editor UI (an engine and renderer not served here): plain and
 * state-keeping, no rendering or layout of document content.
 */
package com.artifex.sonui.editor;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.artifex.solib.ArDkDoc;
import com.artifex.solib.ArDkLib;
import com.artifex.solib.ConfigOptions;
import com.artifex.solib.SOClipboardHandler;
import com.artifex.solib.SOLib;

import java.io.File;
import java.io.IOException;

/**
 * The editor's activity: it opens its intent's document in the view DocumentViewFactory gives and
 * offers Save, Save As, Save as PDF and open-link, which call the app's data leak handlers.
 */
public class NUIActivity extends Activity {
    protected DocumentView mDocumentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConfigOptions options = ArDkLib.getAppConfigOptions() != null ? ArDkLib.getAppConfigOptions() : new ConfigOptions();
        SODataLeakHandlers handlers = Utilities.getDataLeakHandlers();
        if (handlers != null) {
            try {
                handlers.initDataLeakHandlers(this, options);
            } catch (IOException e) {
                Log.e("NUIActivity", "data leak handlers: " + e);
            }
        }
        SOClipboardHandler clipboard = SOLib.getClipboardHandler();
        if (clipboard != null)
            clipboard.initClipboardHandler(this);

        Uri uri = getIntent().getData();
        if (uri == null || uri.getPath() == null)
            return;
        mDocumentView = DocumentViewFactory.create(this, uri.getPath());
        setContentView(mDocumentView);
        mDocumentView.start(uri, getIntent().getIntExtra("START_PAGE", 1) - 1, true);
    }

    public DocumentView getDocumentView() { return mDocumentView; }

    private ArDkDoc doc() { return mDocumentView == null ? null : mDocumentView.getDoc(); }

    /** Save: the document is written back to its file, then the app's post-save handler runs. */
    public void onSaveButton(final SOSaveAsComplete done) {
        ArDkDoc doc = doc();
        if (doc == null) return;
        doc.saveTo(doc.getPath(), (result, error) -> {
            if (result == 0 && Utilities.getDataLeakHandlers() != null)
                Utilities.getDataLeakHandlers().postSaveHandler(done);
            else
                done.onComplete(result, null);
        });
    }

    public void onSaveAsButton(SOSaveAsComplete done) {
        if (doc() != null && Utilities.getDataLeakHandlers() != null)
            Utilities.getDataLeakHandlers().saveAsHandler(new File(doc().getPath()).getName(), doc(), done);
    }

    public void onSaveAsPdfButton() {
        if (doc() != null && Utilities.getDataLeakHandlers() != null)
            Utilities.getDataLeakHandlers().saveAsPdfHandler(new File(doc().getPath()).getName(), doc());
    }

    /** A tap on a link in the document. */
    public void onLinkClicked(String url) {
        if (Utilities.getDataLeakHandlers() != null)
            Utilities.getDataLeakHandlers().launchUrlHandler(url);
    }
}
