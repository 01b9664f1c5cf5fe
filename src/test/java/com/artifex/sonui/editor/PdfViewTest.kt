/*
 * Drives the PDF view over a file holding only a PDF header, opened through the factory, with the
 * MuPDFDoc, page 0 and DocPdfView taken once in the @Before method and shared by the test. Work
 * that the view hands to the document's worker is awaited with idleUntil, which spins the main
 * looper until a condition holds, or with settle, a fixed wait used where nothing should change.
 * Touches go straight to DocPdfView.onTouchEvent as synthetic events, and results are read back
 * from the annotations on page 0.
 */
package com.artifex.sonui.editor

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import com.artifex.mupdf.fitz.PDFAnnotation
import com.artifex.solib.ConfigOptions
import com.artifex.solib.MuPDFAnnotation
import com.artifex.solib.MuPDFDoc
import com.artifex.solib.MuPDFPage
import com.artifex.sonui.editor.placementtool.AttachmentPlacementTool
import com.artifex.sonui.editor.placementtool.LinkPlacementTool
import com.artifex.sonui.editor.placementtool.StampPlacementTool
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PdfViewTest {
    private lateinit var view: DocumentViewPdf
    private lateinit var doc: MuPDFDoc
    private lateinit var page: MuPDFPage
    private lateinit var pdfView: DocPdfView

    @Before
    fun open() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A new file is written before each test, so every test starts from an unedited one-page
        // document.
        val file = File(activity.filesDir, "form.pdf").apply { writeText("%PDF-1.7") }
        view = DocumentViewFactory.create(activity, file.path) as DocumentViewPdf
        activity.setContentView(view)
        view.start(Uri.fromFile(file), 0, true)
        doc = view.doc as MuPDFDoc
        page = doc.getPage(0, null) as MuPDFPage
        pdfView = view.mDocView.docView as DocPdfView
    }

    /** Runs the main looper until the document's worker has done what the condition waits for. */
    private fun idleUntil(condition: () -> Boolean) {
        // A timeout returns silently, leaving the assertion after the call to report the failure;
        // the do-while checks the condition at least once.
        val end = System.currentTimeMillis() + 5000
        do {
            // Idling runs what the worker posted to the main thread; the 5 ms sleep gives the
            // worker time between checks.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(5)
        } while (System.currentTimeMillis() < end)
    }

    /** Lets a selector's thread finish and what it posted run. */
    private fun settle() {
        // A fixed 200 ms of idling, for cases where the expected outcome is that nothing happens,
        // so there is no condition to wait for.
        val end = System.currentTimeMillis() + 200
        idleUntil { System.currentTimeMillis() > end }
    }

    /**
     * Every event has down time and event time 0 and no meta state; the view gets only the action
     * and the position.
     */
    private fun touch(action: Int, x: Float, y: Float) = pdfView.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    private fun tap(x: Float, y: Float) { touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x, y) }
    private fun drag(x0: Float, y0: Float, x1: Float, y1: Float) {
        // One move at the midpoint and one at the end, so the view sees movement before the final
        // point.
        touch(MotionEvent.ACTION_DOWN, x0, y0); touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2)
        touch(MotionEvent.ACTION_MOVE, x1, y1); touch(MotionEvent.ACTION_UP, x1, y1)
    }
    /**
     * Reads the annotation at the highest index, so callers use it only after something was added.
     */
    private fun last(): MuPDFAnnotation = page.getAnnotation(page.countAnnotations() - 1)
    private fun types() = (0 until page.countAnnotations()).map { page.getAnnotation(it).type }

    @Test
    fun placementAndTextModesMapToTheDocView() {
        // The view's PlacementMode is translated to DocPdfView's own enum, and reading it back
        // translates the other way.
        view.placementMode = DocumentViewPdf.PlacementMode.STAMP
        assertEquals(DocPdfView.PlacementMode.STAMP, pdfView.placementMode)
        assertEquals(DocumentViewPdf.PlacementMode.STAMP, view.placementMode)
        view.setPlacementModeOff()
        assertEquals(DocumentViewPdf.PlacementMode.NONE, view.placementMode)
        view.textMode = DocumentViewPdf.TextMode.UNDERLINE
        view.textMode = DocumentViewPdf.TextMode.SQUIGGLE
        assertEquals(DocumentViewPdf.TextMode.SQUIGGLE, view.textMode)
        view.textMode = DocumentViewPdf.TextMode.NONE
        assertEquals(DocumentViewPdf.TextMode.NONE, view.textMode)
    }

    @Test
    fun selectedAnnotationIsReadAndRestyledThroughTheWorker() {
        assertEquals(0, view.selectedAnnotationStrokeColor)
        val annot = page.addAnnotation(PDFAnnotation.TYPE_SQUARE, RectF(10f, 10f, 50f, 50f))
        doc.setSelectedAnnotation(annot)
        // The 3.7 width reads back as 3, the fraction dropped; the wait needs both that value and
        // a render, since the restyle runs on the worker.
        view.setSelectedAnnotStyleAttributes(0xFF0000FF.toInt(), 0xFF00FF00.toInt(), 128, 3.7f, 1, 5)
        idleUntil { view.selectedAnnotationLineWidth == 3 && pdfView.renderCount > 0 }
        assertEquals(listOf(0xFF0000FF.toInt(), 0xFF00FF00.toInt(), 3, PDFAnnotation.TYPE_SQUARE),
            listOf(view.selectedAnnotationStrokeColor, view.selectedAnnotationFillColor, view.selectedAnnotationLineWidth, view.selectedAnnotationType))
        assertArrayEquals(intArrayOf(1, 5), view.selectedAnnotLineEndingStyles)
        assertFalse(view.isSelectionLink)
        // Hit testing uses the square's rect from 10 to 50: (20, 20) falls inside, (200, 200)
        // misses.
        assertEquals(annot, view.getAnnotationAt(0, Point(20, 20)))
        assertNull(view.getAnnotationAt(0, Point(200, 200)))

        view.setAnnotationRect(annot, Rect(1, 2, 3, 4))
        view.setAnnotationStrokeColor(annot, 7)
        view.setAnnotationFillColor(annot, 8)
        view.setTextAnnotationContents(annot, "note")
        view.setTextAnnotationFont(annot, "Cour", 14)
        var scheduled = false
        // Queued after the five setters above, so once it has run they are expected to have run
        // too, assuming the worker keeps order.
        view.scheduleWorkerTask { scheduled = true }
        idleUntil { scheduled }
        assertEquals(RectF(1f, 2f, 3f, 4f), annot.rect)
        assertEquals(listOf(7, 8), listOf(annot.strokeColor, annot.fillColor))
        assertEquals("note", annot.contents)
        assertEquals("Cour", annot.pdfAnnotation.defaultAppearance.font)
        assertEquals(14f, annot.pdfAnnotation.defaultAppearance.size, 0f)

        // saveNoteData must copy the DocPdfView's note text into the selected annotation before
        // returning, since the check follows at once.
        pdfView.setNoteText("typed")
        view.saveNoteData()
        assertEquals("typed", annot.contents)
    }

    @Test
    fun createsAnnotationsAndHandsTheNewOneToTheListener() {
        val made = ArrayList<MuPDFAnnotation?>()
        // Runs one create call and waits until its callback has appended a result.
        fun create(make: (DocumentViewPdf.OnAnnotationCreated) -> Unit) {
            val before = made.size
            make { made.add(it) }
            idleUntil { made.size > before }
        }
        create { view.createFreeTextAnnotation(0, Rect(10, 10, 110, 40), 12f, 0, "left", "Hi", 0xFFFF0000.toInt(), it) }
        create { view.createCircleAnnotation(0, Rect(0, 0, 10, 10), 1f, 1, 2, 255, it) }
        create { view.createRectangleAnnotation(0, Rect(0, 0, 20, 20), 1f, 1, 2, 255, it) }
        create { view.createPolygonAnnotation(0, arrayOf(Point(1, 1), Point(30, 5), Point(9, 40)), 1f, 1, 2, 255, it) }
        create { view.createPolyLineAnnotation(0, arrayOf(Point(1, 1), Point(30, 5)), 1f, 1, 255, it) }
        assertEquals(listOf(PDFAnnotation.TYPE_FREE_TEXT, PDFAnnotation.TYPE_CIRCLE, PDFAnnotation.TYPE_SQUARE, PDFAnnotation.TYPE_POLYGON, PDFAnnotation.TYPE_POLY_LINE),
            made.map { it!!.type })
        assertEquals("Hi", made[0]!!.contents)
        // The polygon's rect is the bounds of its points: x from 1 to 30 and y from 1 to 40.
        assertEquals(RectF(1f, 1f, 30f, 40f), made[3]!!.rect)

        // Another annotation made meanwhile: the count grew by two, so no annotation is the new one.
        made.clear()
        view.createCircleAnnotation(0, Rect(0, 0, 10, 10), 1f, 1, 2, 255) { made.add(it) }
        page.addAnnotation(PDFAnnotation.TYPE_TEXT, RectF())
        idleUntil { made.size == 1 }
        assertNull(made[0])

        // Checked with no idling, so the stamp must be added before the call returns. The 800 by
        // 400 bitmap is scaled by the same factor, 0.612, on both sides to 489.6 by 244.8 from the
        // point, while 100 by 50 keeps its size.
        view.createStampAnnotation(0, Point(100, 100), Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888))
        assertEquals(RectF(100f, 100f, 100f + 489.6f, 100f + 244.8f).toShortString(), last().rect.toShortString())
        view.createStampAnnotation(0, Point(10, 10), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888))
        assertEquals(RectF(10f, 10f, 110f, 60f), last().rect)
    }

    @Test
    fun featureChecksFollowTheConfigOptions() {
        // All five checks pass with default options, and each setter below turns its own check
        // off.
        assertTrue(view.checkRedactionsFeature() && view.checkSecureRedactionsFeature() && view.checkLinkAnnotationFeature()
            && view.checkAttachmentAnnotationFeature() && view.checkStampAnnotationFeature())
        view.mDocCfgOpts = ConfigOptions().apply {
            setRedactionsEnabled(false); setSecureRedactionsEnabled(false); setLinkAnnotationEnabled(false)
            setAttatchmentAnnotationEnabled(false); setStampAnnotationEnabled(false)
        }
        assertFalse(view.checkRedactionsFeature() || view.checkSecureRedactionsFeature() || view.checkLinkAnnotationFeature()
            || view.checkAttachmentAnnotationFeature() || view.checkStampAnnotationFeature())
    }

    @Test
    fun pageKeywordsLabelsAndStructuredText() {
        // Keywords are kept per page and namespace; a second delete finds nothing and gives false,
        // and page 3 does not exist in this one-page file.
        assertTrue(view.setPageKeywords(0, "ns", arrayOf("tax", "2026")))
        assertArrayEquals(arrayOf("tax", "2026"), view.getPageKeywords(0, "ns"))
        assertTrue(view.deletePageKeywords(0, "ns"))
        assertFalse(view.deletePageKeywords(0, "ns"))
        assertNull(view.getPageKeywords(0, "ns"))
        assertFalse(view.setPageKeywords(3, "ns", arrayOf("x")))

        assertEquals("1 / 1", view.mDocView.pageNumberText.toString())
        // Lower-case roman numbering from 4 with prefix "p-" makes page 0 read "p-iv"; the text
        // changes only after the worker runs.
        view.setPageLabels(0, DocumentViewPdf.PAGE_LABEL_ROMAN_LC, "p-", 4)
        idleUntil { view.mDocView.pageNumberText.toString() == "p-iv" }
        assertEquals("p-iv", view.mDocView.pageNumberText.toString())
        view.deletePageLabels(0)
        idleUntil { view.mDocView.pageNumberText.toString() == "1 / 1" }
        assertEquals("1 / 1", view.mDocView.pageNumberText.toString())

        val result = MuPDFPage.StructuredTextResult()
        view.getStructuredText(0, result)
        assertEquals(0, result.pageNumber)
    }

    @Test
    fun noteTextStampAndAttachmentToolsPlaceOnceThenLeaveTheMode() {
        // NOTE places a 24 by 24 note with its corner at the tap, then the mode returns to NONE.
        view.placementMode = DocumentViewPdf.PlacementMode.NOTE
        tap(100f, 100f)
        assertEquals(RectF(100f, 100f, 124f, 124f), last().rect)
        assertEquals(DocumentViewPdf.PlacementMode.NONE, view.placementMode)

        view.placementMode = DocumentViewPdf.PlacementMode.TEXT
        // TEXT places a 100 by 60 box; at (600, 780) it would cross x 612 and y 792, so it is
        // expected to be pushed back to 512..612 and 732..792.
        tap(600f, 780f)
        assertEquals(RectF(512f, 732f, 612f, 792f), last().rect)
        assertEquals(DocumentViewPdf.PlacementMode.NONE, view.placementMode)

        var bitmap: Bitmap? = null
        // The selector reads bitmap when asked, so changing the variable changes its next answer;
        // the first tap gets null and must place nothing.
        Utilities.setStampSelector(object : StampPlacementTool.StampSelector {
            override fun doSelectStamp(pageView: DocPdfPageView, callback: StampPlacementTool.StampSelector.OnResult) = callback.gotResult(bitmap)
            override fun cancel() {}
        })
        view.placementMode = DocumentViewPdf.PlacementMode.STAMP
        tap(50f, 50f)
        settle()
        bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)
        // The mode is set again rather than relying on it surviving the null result.
        view.placementMode = DocumentViewPdf.PlacementMode.STAMP
        tap(50f, 60f)
        idleUntil { last().type == PDFAnnotation.TYPE_STAMP }
        assertNotNull(last().image)

        val attachment = Uri.parse("content://files/report.pdf")
        Utilities.setAttachmentSelector(object : AttachmentPlacementTool.AttachmentSelector {
            // This selector returns the URI directly, where the stamp selector answers through a
            // callback.
            override fun doSelectAttachment(pageView: DocPdfPageView) = attachment
            override fun cancel() {}
        })
        view.placementMode = DocumentViewPdf.PlacementMode.ATTACHMENT
        tap(300f, 300f)
        idleUntil { last().type == PDFAnnotation.TYPE_FILE_ATTACHMENT }
        assertEquals(attachment, last().attachment)
        assertEquals(DocumentViewPdf.PlacementMode.NONE, view.placementMode)
        // The null stamp added nothing: one annotation for each successful placement, in order.
        assertEquals(listOf(PDFAnnotation.TYPE_TEXT, PDFAnnotation.TYPE_FREE_TEXT, PDFAnnotation.TYPE_STAMP, PDFAnnotation.TYPE_FILE_ATTACHMENT), types())
    }

    @Test
    fun linkToolLinksByTapOrDragSelectsExistingAndStaysInMode() {
        var uri: String? = "https://example.org/a"
        var cancelled = 0
        val selector = object : LinkPlacementTool.LinkSelector {
            override fun doSelectLink(pageView: DocPdfPageView) = uri
            override fun cancel() { cancelled++ }
        }
        Utilities.setLinkSelector(selector)
        // A tap in LINK mode makes a 100 by 60 link at the tap, and unlike the other tools the
        // mode stays LINK.
        view.placementMode = DocumentViewPdf.PlacementMode.LINK
        tap(100f, 100f)
        idleUntil { view.isSelectionLink }
        assertEquals(RectF(100f, 100f, 200f, 160f), last().rect)
        assertEquals("https://example.org/a", last().linkDestination)
        assertEquals(DocumentViewPdf.PlacementMode.LINK, view.placementMode)

        // Tapping inside the existing link selects it instead of making another, so the count
        // stays 1.
        tap(150f, 150f)
        settle()
        assertEquals(1, page.countAnnotations())
        // With no selector, a tap elsewhere must add nothing, which the count of 2 after the drag
        // confirms.
        Utilities.setLinkSelector(null)
        tap(400f, 600f)
        settle()
        Utilities.setLinkSelector(selector)
        uri = "https://example.org/b"
        // A drag sets the link's rect from its start and end points instead of the default size.
        drag(10f, 300f, 200f, 400f)
        idleUntil { page.countAnnotations() == 2 }
        assertEquals(RectF(10f, 300f, 200f, 400f), last().rect)

        uri = "https://example.org/c"
        doc.setSelectedAnnotation(page.getAnnotation(0))
        // Asks the selector again and gives its answer to the selected link.
        view.updateSelectedLinkDestination()
        idleUntil { page.getAnnotation(0).linkDestination == uri }
        assertEquals(uri, page.getAnnotation(0).linkDestination)

        // A null answer adds no link; by the end of the test the selector's cancel has run exactly
        // once, after the switch to NOTE.
        uri = null
        tap(400f, 600f)
        settle()
        assertEquals(2, page.countAnnotations())
        view.placementMode = DocumentViewPdf.PlacementMode.NOTE
        assertEquals(1, cancelled)
    }

    @Test
    fun textToolsMarkTheDraggedTextOnThePage() {
        view.setTextHighlightColor(0xFF00FFFF.toInt())
        val modes = listOf(DocPdfView.TEXT_HIGHLIGHT, DocPdfView.TEXT_SQUIGGLY, DocPdfView.TEXT_UNDERLINE, DocPdfView.TEXT_STRIKEOUT, DocPdfView.TEXT_REDACTION)
        for (mode in modes) {
            // The mode is cleared first so each toggle starts from no mode.
            pdfView.setTextModeOff()
            pdfView.toggleTextMode(mode)
            drag(50f, 100f, 250f, 120f)
        }
        assertEquals(listOf(PDFAnnotation.TYPE_HIGHLIGHT, PDFAnnotation.TYPE_SQUIGGLY, PDFAnnotation.TYPE_UNDERLINE,
            PDFAnnotation.TYPE_STRIKE_OUT, PDFAnnotation.TYPE_REDACT), types())
        // The mark's rect matches the dragged span, from (50, 100) to (250, 120), and only this
        // first, highlight mark is checked for the colour.
        assertEquals(RectF(50f, 100f, 250f, 120f), page.getAnnotation(0).rect)
        assertEquals(0xFF00FFFF.toInt(), page.getAnnotation(0).strokeColor)

        // This drag lies past x 612 and y 792, the edges the TEXT box was pushed back inside, and
        // must add nothing, so the count stays 5.
        drag(700f, 900f, 800f, 950f)
        assertEquals(5, page.countAnnotations())
    }
}
