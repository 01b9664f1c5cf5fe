/*
 * Creates PDF links, either from a dragged rectangle or from a default box at a tap, and also
 * re-targets existing link annotations. Each request starts a LinkSelectHandler thread that asks
 * the configured LinkSelector for a destination string. The thread then posts a runnable to the
 * doc view that creates or updates the link. The field linkSelectHandler holds the latest handler,
 * and both cancel() and canCreateWithDrag() consult it. Unlike the other tools here, stayInMode()
 * returns true.
 */
package com.artifex.sonui.editor.placementtool;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.artifex.solib.MuPDFAnnotation;
import com.artifex.solib.MuPDFDoc;
import com.artifex.solib.MuPDFPage;
import com.artifex.solib.Worker;
import com.artifex.sonui.editor.DocMuPdfPageView;
import com.artifex.sonui.editor.DocPdfPageView;
import com.artifex.sonui.editor.Utilities;

public class LinkPlacementTool implements PlacementTool {

    /**
     * Replaced by each drag, tap or destination update, so cancel() and canCreateWithDrag() only
     * ever act on the newest selection thread.
     */
    LinkSelectHandler linkSelectHandler = null;

    @Override
    public boolean canCreateWithDrag() {
        // Drag creation is refused while the latest thread has its running flag set, and is
        // allowed when no selection has been started yet.
        if (linkSelectHandler != null)
            return !linkSelectHandler.isRunning();
        else
            return true;
    }

    @Override
    public void onCreateWithDrag(DocPdfPageView pageView, PointF begin, PointF end) {
        Log.d("LinkPlacementTool", "begin create to link.");

        // The drag ends become the rectangle's corners in screen coordinates, with begin taken as
        // left/top. screenToPage then maps the rectangle into page space, which is what createLink
        // later receives.
        RectF rect = new RectF(begin.x, begin.y, end.x, end.y);

        rect = pageView.screenToPage(rect);
        final RectF pageRect = rect;
        final LinkSelectHandler handler = linkSelectHandler = new LinkSelectHandler(Utilities.getLinkSelector(), pageView);
        // Runs on the doc view's thread after selection, with this selection's link even if another
        // has started since. A null link creates nothing.
        linkSelectHandler.setPostRunnable(() -> {
            if (handler.getUri() == null)
                return;
            pageView.createLink(pageRect, handler.getUri());
            pageView.getDocView().scrollToPage(pageView.getPageNumber(), true);
            ((MuPDFDoc) pageView.getDoc()).getWorker().add(new Worker.Task() {
                @Override
                public void work() {

                }

                @Override
                public void run() {
                    ((MuPDFPage) pageView.getPage()).selectLastLinkAnnot();
                }
            });
        });
        linkSelectHandler.start();
    }

    /**
     * Asks the selector for a new destination for an existing link annotation, leaving the
     * annotation unchanged if the result is null. The change is made in the worker task's work()
     * step, and run() is empty.
     */
    public void updateLinkDestination(DocPdfPageView pageView, MuPDFAnnotation annotation) {
        final LinkSelectHandler handler = linkSelectHandler = new LinkSelectHandler(Utilities.getLinkSelector(), pageView);
        linkSelectHandler.setPostRunnable(() -> {

            if (handler.getUri() == null)
                return;

            pageView.getDocView().scrollToPage(pageView.getPageNumber(), true);

            ((MuPDFDoc) pageView.getDoc()).getWorker().add(new Worker.Task() {
                @Override
                public void work() {
                    annotation.updateLinkDestination(handler.getUri());

                }

                @Override
                public void run() {

                }
            });
        });
        linkSelectHandler.start();
    }

    @Override
    public void onTapped(DocPdfPageView pageView, PointF point) {
        // A tap on an existing annotation only selects it. A new link is started only when
        // selectAnnotation returns false, and the tap coordinates are truncated to int for that
        // check.
        if (!((DocMuPdfPageView) pageView).selectAnnotation((int) point.x, (int) point.y)) {
            Log.d("LinkPlacementTool", "begin create to link.");
            Rect viewRect = pageView.screenRect();
            // This is the same default box as the text tool: 100 by 60 scaled by the zoom,
            // anchored at the tap. It is shifted left or up so that it ends at the screen rect's
            // right or bottom edge.
            RectF rect = new RectF(point.x, point.y, point.x + (float) (pageView.getZoomScale() * 100), point.y + (float) (pageView.getZoomScale() * 60));
            if (viewRect.right < rect.right) {
                rect.offset(viewRect.right - rect.right, 0);
            }
            if (viewRect.bottom < rect.bottom) {
                rect.offset(0, viewRect.bottom - rect.bottom);
            }
            rect = pageView.screenToPage(rect);
            final RectF pageRect = rect;
            final LinkSelectHandler handler = linkSelectHandler = new LinkSelectHandler(Utilities.getLinkSelector(), pageView);
            linkSelectHandler.setPostRunnable(() -> {
                if (handler.getUri() == null)
                    return;
                pageView.createLink(pageRect, handler.getUri());
                pageView.getDocView().scrollToPage(pageView.getPageNumber(), true);

                ((MuPDFDoc) pageView.getDoc()).getWorker().add(new Worker.Task() {
                    @Override
                    public void work() {

                    }

                    @Override
                    public void run() {
                        ((MuPDFPage) pageView.getPage()).selectLastLinkAnnot();
                    }
                });
            });
            linkSelectHandler.start();
        }
    }

    @Override
    public void cancel() {
        if (linkSelectHandler != null) {
            linkSelectHandler.cancel();
        }
    }

    @Override
    public boolean stayInMode() {
        return true;
    }

    static class LinkSelectHandler extends Thread {
        private final LinkSelector selector;
        private final DocPdfPageView pageView;
        private Runnable postRunnable;
        private String uri;
        private boolean running;

        private LinkSelectHandler(LinkSelector selector, DocPdfPageView pageView) {
            this.selector = selector;
            this.pageView = pageView;
        }

        @Override
        public void run() {
            // running is set on entry and cleared when the thread ends. canCreateWithDrag() reads it.
            running = true;
            if (selector == null) {
                Log.w("LinkTool", "Couldn't select link. because selector didn't set up.");
                running = false;
                return;
            }
            // doSelectLink runs on this thread and can block. Its result becomes the uri that the
            // posted runnable reads, so a null result leads to no link being created.
            uri = selector.doSelectLink(pageView);
            if (postRunnable != null)
                pageView.getDocView().post(postRunnable);
            running = false;
        }

        public String getUri() {
            return uri;
        }

        public void setPostRunnable(Runnable postRunnable) {
            this.postRunnable = postRunnable;
        }

        public void cancel() {
            if (selector != null)
                selector.cancel();
        }

        public boolean isRunning() {
            return running;
        }
    }

    public interface LinkSelector {
        String doSelectLink(DocPdfPageView pageView);

        void cancel();
    }
}
