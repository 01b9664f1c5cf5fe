/*
 * Stand-in for the document SDK (an engine and renderer not served here): plain and
 * state-keeping, no parsing, rendering or layout of office or PDF content.
 */
package com.artifex.solib;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** An open document: the file's bytes, its pages and the worker that runs its tasks. */
public class ArDkDoc {
    private final String mPath;
    private byte[] mBytes;
    private final Worker mWorker = new Worker();
    protected final List<ArDkPage> mPages = new ArrayList<>();

    public ArDkDoc(String path) {
        mPath = path;
        try {
            mBytes = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            mBytes = new byte[0];
        }
    }

    public String getPath() { return mPath; }
    public Worker getWorker() { return mWorker; }
    public int getNumPages() { return mPages.size(); }

    public ArDkPage getPage(int pageNumber, Runnable onUpdate) {
        return (pageNumber >= 0 && pageNumber < mPages.size()) ? mPages.get(pageNumber) : null;
    }

    /** Writes the document's bytes to path; the listener hears 0 on success, 1 on failure. */
    public void saveTo(final String path, final SODocSaveListener listener) {
        mWorker.add(new Worker.Task() {
            int result;

            @Override
            public void work() {
                try {
                    Files.write(new File(path).toPath(), mBytes);
                    result = 0;
                } catch (IOException e) {
                    result = 1;
                }
            }

            @Override
            public void run() {
                listener.onComplete(result, 0);
            }
        });
    }

    public void saveToPDF(String path, boolean imagePerPage, SODocSaveListener listener) {
        saveTo(path, listener);
    }
}
