/*
 * Places an image stamp at a tapped point. A tap builds a StampSelectHandler around the
 * StampSelector from Utilities and asks it for a bitmap through a callback. The bitmap is encoded
 * as PNG in memory and wrapped in a fitz Image. A runnable posted to the doc view then calls
 * createStamp with the tapped coordinates and that image.
 */
package com.artifex.sonui.editor.placementtool;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;

import com.artifex.mupdf.fitz.Image;
import com.artifex.solib.FileUtils;
import com.artifex.sonui.editor.DocPdfPageView;
import com.artifex.sonui.editor.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class StampPlacementTool implements PlacementTool {
    private StampSelectHandler stampSelectHandler = null;

    @Override
    public void onTapped(DocPdfPageView pageView, PointF point) {
        stampSelectHandler = new StampSelectHandler(Utilities.getStampSelector(), pageView);
        stampSelectHandler.setPostRunnable(() -> {
            pageView.createStamp(point.x, point.y, stampSelectHandler.getImage());
        });
        // StampSelectHandler is not a Thread, so doSelectStamp is called on the caller's thread.
        // The stamp is made whenever the selector later invokes gotResult.
        stampSelectHandler.run();
    }

    @Override
    public boolean canCreateWithDrag() {
        return false;
    }

    @Override
    public void onCreateWithDrag(DocPdfPageView pageView, PointF begin, PointF end) {
        // not used
    }

    @Override
    public void cancel() {
        if (stampSelectHandler != null)
            stampSelectHandler.cancel();
    }

    @Override
    public boolean stayInMode() {
        return false;
    }

    private static class StampSelectHandler {
        private final StampSelector selector;
        private final DocPdfPageView pageView;
        private Runnable postRunnable;
        private Image image;

        private StampSelectHandler(StampSelector selector, DocPdfPageView pageView) {
            this.selector = selector;
            this.pageView = pageView;

        }

        public void run() {
            if (selector == null) {
                Log.w("StampTool", "Couldn't select image. because selector didn't set up.");
                return;
            }

            selector.doSelectStamp(pageView, new StampSelector.OnResult() {
                @Override
                public void gotResult(Bitmap bitmap) {
                    // A null bitmap ends the callback without posting anything, so no stamp is
                    // created.
                    if (bitmap == null) {
                        Log.w("StampTool", "Selected bitmap is null.");
                        return;
                    }
                    ByteArrayOutputStream outputStream = null;
                    try {
                        outputStream = new ByteArrayOutputStream();
                        // The PNG format is lossless, so the quality value of 100 has no effect on
                        // the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        outputStream.flush();
                        // The bitmap is recycled right after encoding, so the selector must not
                        // use it again once gotResult has been called.
                        bitmap.recycle();
                    } catch (IOException e) {
                        Log.w("StampTool", "failed to compress bitmap to png", e);
                    } finally {
                        FileUtils.closeStream(outputStream);
                    }
                    // The Image is stored before the runnable is posted, so getImage() in that
                    // runnable returns this stamp's image.
                    image = new Image(outputStream.toByteArray());
                    if (postRunnable != null)
                        pageView.getDocView().post(postRunnable);
                }
            });
        }

        public Image getImage() {
            return image;
        }

        public void setPostRunnable(Runnable postRunnable) {
            this.postRunnable = postRunnable;
        }

        public void cancel() {
            if (selector != null)
                selector.cancel();
        }
    }

    public interface StampSelector {
        void doSelectStamp(DocPdfPageView pageView, OnResult callback);

        void cancel();

        interface OnResult {
            void gotResult(Bitmap bitmap);
        }
    }
}
