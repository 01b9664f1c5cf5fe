/*
 * Places a file attachment at a tapped point on a PDF page. A tap starts a background thread that
 * asks the AttachmentSelector from Utilities for a file URI. The thread then posts a runnable to
 * the doc view, which calls createAttachment with the tapped coordinates, that URI and an empty
 * string. cancel() forwards to the selector, and drag creation is not offered.
 */
package com.artifex.sonui.editor.placementtool;

import android.graphics.PointF;
import android.net.Uri;
import android.util.Log;

import com.artifex.sonui.editor.DocPdfPageView;
import com.artifex.sonui.editor.Utilities;

public class AttachmentPlacementTool implements PlacementTool {

    private AttachmentSelectHandler attachmentSelectHandler = null;
    @Override
    public void onTapped(DocPdfPageView pageView, PointF point) {
        // A new handler is made on every tap and the field keeps only the latest one, so cancel()
        // reaches only that one.
        attachmentSelectHandler = new AttachmentSelectHandler(Utilities.getAttachmentSelector(), pageView);
        attachmentSelectHandler.setPostRunnable(() -> {
            pageView.createAttachment(point.x, point.y, attachmentSelectHandler.getAttachFileUri(), "");
        });
        attachmentSelectHandler.start();
    }

    @Override
    public boolean canCreateWithDrag() {
        return false;
    }

    @Override
    public void onCreateWithDrag(DocPdfPageView pageView, PointF begin, PointF end) {

    }

    @Override
    public void cancel() {
        if (attachmentSelectHandler != null)
            attachmentSelectHandler.cancel();
    }

    @Override
    public boolean stayInMode() {
        return false;
    }

    private static class AttachmentSelectHandler extends Thread {
        private final AttachmentSelector selector;
        private final DocPdfPageView pageView;
        private Runnable postRunnable;
        private Uri attachFileUri;

        private AttachmentSelectHandler(AttachmentSelector selector, DocPdfPageView pageView)
        {
            this.selector = selector;
            this.pageView = pageView;
        }

        @Override
        public void run() {
            if (selector == null) {
                Log.w("AttachmentTool", "Couldn't select file. because selector didn't set up.");
                return;
            }
            // doSelectAttachment runs on this thread, so it can block until a file is chosen. Its
            // result, which may be null, is handed to createAttachment unchanged. With no selector
            // set up, nothing is posted and no attachment is created.
            attachFileUri = selector.doSelectAttachment(pageView);
            if (postRunnable != null)
                pageView.getDocView().post(postRunnable);
        }

        public Uri getAttachFileUri() {
            return attachFileUri;
        }

        public void setPostRunnable(Runnable postRunnable) {
            this.postRunnable = postRunnable;
        }

        public void cancel() {
            if (selector != null)
                selector.cancel();
        }
    }

    public interface AttachmentSelector {
        Uri doSelectAttachment(DocPdfPageView pageView);

        void cancel();
    }
}
