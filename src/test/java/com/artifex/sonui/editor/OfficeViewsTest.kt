/*
 * Exercises the office editor views under Robolectric, either building a view directly with no
 * document or going through open, which writes a small file, lets DocumentViewFactory pick the
 * view class from its extension, attaches the view and starts it. Each test calls the view and
 * then checks the SODoc it opened, which pins down how view methods map onto document state for
 * word-processing, spreadsheet and presentation files. The clipboard handler and persistent
 * storage are set in host before any view exists. Every check runs on the main thread with no
 * looper idling.
 */
package com.artifex.sonui.editor

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.alteria.secureoffice.ClipboardHandler
import com.alteria.secureoffice.PersistentStorage
import com.artifex.solib.ArDkUtils
import com.artifex.solib.ConfigOptions
import com.artifex.solib.SODoc
import com.artifex.solib.SOLib
import com.artifex.solib.SOPreferences
import com.artifex.solib.SOSelectionTableRange
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OfficeViewsTest {
    private lateinit var activity: Activity

    @Before
    fun host() {
        // setup() takes the activity through create, start and resume, so views can be attached to
        // it with setContentView.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The handler is set through a static call, so each test replaces it with one tied to that
        // test's new activity.
        SOLib.setClipboardHandler(ClipboardHandler().apply { initClipboardHandler(activity) })
        SOPreferences.setPersistentStorage(PersistentStorage())
    }

    /** A view from the factory, laid in the activity, with the named file open in it. */
    private fun <T : DocumentView> open(name: String): T {
        // The file holds plain text, not a real document; what the factory sees is the extension
        // in the path.
        val file = File(activity.filesDir, name).apply { writeText("content of $name") }
        // T is erased, so a wrong T fails only where the caller uses the view as its concrete
        // class.
        @Suppress("UNCHECKED_CAST")
        val view = DocumentViewFactory.create(activity, file.path) as T
        // The view is put into the activity before start, so it is attached when the document
        // opens.
        activity.setContentView(view)
        view.start(Uri.fromFile(file), 0, true)
        return view
    }

    /**
     * Selects a block whose top-left cell is column 2, row 3, as the moves traced in the
     * spreadsheet test bear out; columns and rows give its size, so (2, 1) is two cells side by
     * side.
     */
    private fun SODoc.selectCells(columns: Int, rows: Int) = setSelectionTableRange(SOSelectionTableRange(2, 3, columns, rows))

    @Test
    fun factoryPicksTheViewByType() {
        // Extensions match regardless of case, as "a.PDF" shows, and an unknown one such as zip
        // falls back to the base DocumentView; comparing javaClass demands the exact class, not a
        // subclass.
        val kinds = listOf("a.PDF", "b.xlsx", "c.pptx", "d.docx", "e.zip").map { DocumentViewFactory.create(activity, "/x/$it").javaClass }
        assertEquals(listOf(DocumentViewPdf::class.java, DocumentViewXls::class.java, DocumentViewPpt::class.java,
            DocumentViewDoc::class.java, DocumentView::class.java), kinds)
    }

    @Test
    fun viewsWithNoDocumentAnswerNeutrally() {
        // Built directly, without start, so no document is loaded; each getter checked here must
        // give a neutral value instead of failing.
        val doc = DocumentViewDoc(activity)
        assertNull(doc.fontList)
        assertEquals("", doc.selectionFontName)
        assertEquals(0.0, doc.selectionFontSize, 0.0)
        assertEquals(0, doc.indentationLevel.size)
        assertEquals(SODoc.HorizontalAlignment.HORIZONTAL_ALIGN_INVALID, doc.selectionHorizontalAlignment)
        assertFalse(doc.isSelectionActive || doc.canBeInserted("/x/a.png") || doc.trackingChanges || doc.selectionIsReviewable())
        // Setting the caret colour is the exception: with no document it must throw.
        assertThrows(RuntimeException::class.java) { doc.setInsertionCaretColor(1) }
        val xls = DocumentViewXls(activity)
        assertFalse(xls.isFrozen || xls.isCellSelected || xls.freezeShown)
        assertEquals(SODoc.VerticalAlignment.VERTICAL_ALIGN_INVALID, xls.selectionVerticalAlignment)
        assertNull(xls.getFormulae(activity, "Math"))
        val pdf = DocumentViewPdf(activity)
        assertEquals(DocumentViewPdf.PlacementMode.NONE, pdf.placementMode)
        assertEquals(DocumentViewPdf.TextMode.NONE, pdf.textMode)
        assertFalse(pdf.isSelectionLink || pdf.setPageKeywords(0, "ns", arrayOf("k")))
        var created: Any? = "not called"
        // The callback must run with null before the call returns, since nothing is idled before
        // the check.
        pdf.createCircleAnnotation(0, android.graphics.Rect(0, 0, 1, 1), 1f, 0, 0, 255) { created = it }
        assertNull(created)
    }

    @Test
    fun officeFormattingIsStoredOnTheSelection() {
        val view = open<DocumentViewDoc>("f.docx")
        (view.doc as SODoc).setFontList("Arial,Times")
        assertArrayEquals(arrayOf("Arial", "Times"), view.fontList)
        (view.doc as SODoc).setFontList("")
        assertNull(view.fontList)
        view.setSelectionFontName("Times")
        // Sizes are expected to be clamped to the range 6 to 72: 100 reads back as 72 and 2 as 6.
        view.setSelectionFontSize(100.0)
        assertEquals(72.0, view.selectionFontSize, 0.0)
        view.setSelectionFontSize(2.0)
        assertEquals(6.0, view.selectionFontSize, 0.0)
        view.setSelectionIsBold(true); view.setSelectionIsItalic(true); view.setSelectionIsUnderlined(true); view.setSelectionIsLinethrough(true)
        assertTrue(view.selectionIsBold && view.selectionIsItalic && view.selectionIsUnderlined && view.selectionIsLinethrough)
        view.setSelectionFontColor("#FF0000"); view.setSelectionBackgroundColor("#00FF00"); view.setSelectionFillColor("#0000FF"); view.setSelectionLineColor("#111111")
        assertEquals(listOf("Times", "#FF0000", "#00FF00", "#0000FF", "#111111"),
            listOf(view.selectionFontName, view.selectionFontColor, view.selectionBackgroundColor, view.selectionFillColor, view.selectionLineColor))
        view.setSelectionBackgroundTransparent()
        assertEquals("transparent", view.selectionBackgroundColor)
        view.setSelectionHorizontalAlignment(SODoc.HorizontalAlignment.HORIZONTAL_ALIGN_CENTER)
        assertEquals(SODoc.HorizontalAlignment.HORIZONTAL_ALIGN_CENTER, view.selectionHorizontalAlignment)
        // Indentation changes are deltas, not absolute levels: 0 + 1 + 1 - 1 leaves level 1 in a
        // single-entry array.
        view.setIndentationLevel(1); view.setIndentationLevel(1); view.setIndentationLevel(-1)
        assertArrayEquals(intArrayOf(1), view.indentationLevel)
        // Decimal and disc styles exclude each other, so setting one must clear the other.
        view.setSelectionListStyleDecimal()
        assertTrue(view.selectionListStyleIsDecimal && !view.selectionListStyleIsDisc)
        view.setSelectionListStyleDisc()
        assertTrue(view.selectionListStyleIsDisc)
        view.setSelectionListStyleNone()
        assertTrue(view.selectionListStyleIsNone)
        view.setSelectionLineWidth(2.5f); view.setSelectionLineType(3)
        assertEquals(2.5f, view.selectionLineWidth, 0f)
        assertEquals(3, view.selectionLineType)
    }

    @Test
    fun officeSelectionAndClipboard() {
        val view = open<DocumentViewDoc>("s.docx")
        val doc = view.doc as SODoc
        assertFalse(view.isSelectionActive)
        // Empty selection text stands for a bare caret, which still counts as an active selection;
        // any text makes it a range.
        doc.setSelectionText("")
        assertTrue(view.isSelectionActive && view.isSelectionCaret)
        doc.setSelectionText("word")
        assertTrue(view.isSelectionActive && !view.isSelectionCaret)
        assertTrue(view.isSelectionAlterableTextSelection && view.selectionPermitsInlineTextEntry() && view.selectionCanHavePictureInserted())
        assertTrue(view.canCopySelection())
        // Cut must both empty the selection and fill the clipboard, so the paste below can bring
        // back "word".
        view.selectionCutToClip()
        assertEquals("", doc.selectionText)
        assertTrue(view.clipboardHasData())
        view.selectionPaste()
        assertEquals("word", doc.selectionText)
        view.selectionCopyToClip()
        view.selectionDelete()
        assertEquals("", doc.selectionText)

        val image = File(activity.filesDir, "p.png").apply { writeText("png") }
        // Insertion is decided by file type: the docx is refused and the png accepted, though both
        // files hold plain text.
        assertFalse(view.canBeInserted(File(activity.filesDir, "s.docx").path))
        assertTrue(view.canBeInserted(image.path))
        // The inserted image becomes the selection, so the selection stops being alterable text.
        view.doInsertImage(image.path)
        assertTrue(view.isSelectionAutoshapeOrImage)
        assertFalse(view.isSelectionAlterableTextSelection)
        // 0xFF00FF00 is a Long literal in Kotlin; toInt() gives the negative Int that the opaque
        // colour is as a signed value.
        view.setInsertionCaretColor(0xFF00FF00.toInt())
        assertEquals(0xFF00FF00.toInt(), doc.insertionCaretColor)
        assertTrue(view.docSupportsDrawing())
        assertFalse(open<DocumentViewXls>("t.xlsx").docSupportsDrawing())
    }

    @Test
    fun wordProcessingReview() {
        val view = open<DocumentViewDoc>("r.docx")
        val doc = view.doc as SODoc
        // Review needs both the stored preference and the document's own flag: false before the
        // preference, true once it is written as "true", false again after the document clears its
        // flag.
        assertFalse(view.docSupportsReview())
        // commit() writes synchronously, unlike apply(), so the very next check sees the value.
        activity.getSharedPreferences(ArDkUtils.GENERAL_STORE, Context.MODE_PRIVATE).edit().putString(ArDkUtils.TRACK_CHANGES_KEY, "true").commit()
        assertTrue(view.docSupportsReview())
        doc.setSupportsReview(false)
        assertFalse(view.docSupportsReview())

        view.trackingChanges = true
        view.showingTrackedChanges = false
        assertTrue(view.trackingChanges && !view.showingTrackedChanges)
        // Each line formats a new selection, making three tracked edits: one, two and three.
        doc.setSelectionText("one"); view.setSelectionIsBold(true)
        doc.setSelectionText("two"); view.setSelectionIsItalic(true)
        doc.setSelectionText("three"); view.setSelectionIsUnderlined(true)
        assertTrue(view.selectionIsReviewable())
        // Three steps forward and one back must land on index 1, the middle of the three changes.
        view.nextTrackedChange(); view.nextTrackedChange(); view.nextTrackedChange(); view.previousTrackedChange()
        assertEquals(1, view.mDocView.trackedChangeIndex)
        // Read before accept and reject; afterwards one change remains, the accepted count is 1
        // and the edit counter is one lower.
        val edits = doc.currentEdit
        view.acceptTrackedChange()
        view.rejectTrackedChange()
        assertEquals(listOf("three"), doc.trackedChanges)
        assertEquals(1, doc.acceptedChangeCount)
        assertEquals(edits - 1, doc.currentEdit)

        // Saving a second time must not add another entry: the list holds one comment, whose text
        // matches the selection "three".
        view.addComment()
        view.saveComment()
        view.saveComment()
        assertEquals(listOf("three"), view.mDocView.docView.comments)
        doc.addHighlight()
        view.deleteHighlightAnnotation()
        assertFalse(doc.selectionIsHighlighted)

        // With default ConfigOptions both checks pass; turning off track changes and secure
        // redactions fails both, so the secure save check follows the secure redactions option,
        // and the latest toast must be the refusal text.
        assertTrue(view.checkTrackChangesFeature() && view.checkSecureSaveFeature())
        view.mDocCfgOpts = ConfigOptions().apply { setTrackChangesFeatureEnabled(false); setSecureRedactionsEnabled(false) }
        assertFalse(view.checkTrackChangesFeature())
        assertFalse(view.checkSecureSaveFeature())
        assertEquals("This feature is not allowed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun spreadsheetTablesFreezesSizesAndFormats() {
        val view = open<DocumentViewXls>("b.xlsx")
        val doc = view.docView.doc as SODoc
        view.addRowsAbove(); view.addRowsBelow(); view.deleteSelectedRows()
        view.addColumnsLeft(); view.addColumnsRight(); view.addColumnsRight(); view.deleteSelectedColumns()
        // These counts hold from a one-by-one sheet: 1 + 1 + 1 - 1 gives 2 rows, and 1 + 1 + 1 + 1
        // - 1 gives 3 columns.
        assertEquals(listOf(2, 3), listOf(view.docView.rowCount, view.docView.columnCount))

        view.onFreezeTopRow()
        assertEquals(listOf(1, 0), listOf(view.docView.frozenRows, view.docView.frozenColumns))
        // Freezing the first column replaces the top-row freeze rather than adding to it.
        view.onFreezeFirstColumn()
        assertEquals(listOf(0, 1), listOf(view.docView.frozenRows, view.docView.frozenColumns))
        assertFalse(view.isCellSelected)
        doc.selectCells(1, 1)
        // Panes freeze everything above and left of the selected cell: with its corner at column
        // 2, row 3, that is 3 rows and 2 columns.
        view.onFreezePanes()
        assertEquals(listOf(3, 2), listOf(view.docView.frozenRows, view.docView.frozenColumns))
        view.unfreeze()
        assertFalse(view.isFrozen)
        view.freezeAtSelection()
        assertTrue(view.isFrozen)
        view.setFreezeShow(false)
        view.toggleFreezeShown()
        assertTrue(view.freezeShown)

        // Two increases and one decrease leave one net step, which the check expects to be 0.5;
        // the height change must not touch the width.
        val width = view.selectedColumnWidth
        view.increaseCellWidth(); view.increaseCellWidth(); view.decreaseCellWidth()
        view.decreaseCellHeight()
        assertEquals(width + 0.5f, view.selectedColumnWidth, 0f)
        view.setSelectedCellWidth(20f); view.setSelectedCellHeight(2f)
        assertEquals(listOf(20f, 2f), listOf(view.selectedColumnWidth, view.selectedRowHeight))

        assertFalse(view.isMultipleCellsSelected)
        doc.selectCells(2, 1)
        assertTrue(view.isMultipleCellsSelected)
        // toggleMerge alternates: the first call merges the two selected cells, the second splits
        // them again.
        view.toggleMerge()
        assertTrue(view.isMergedCellSelected)
        view.toggleMerge()
        assertFalse(view.isMergedCellSelected)

        view.setSelectionVerticalAlignment(SODoc.VerticalAlignment.VERTICAL_ALIGN_BOTTOM)
        assertEquals(SODoc.VerticalAlignment.VERTICAL_ALIGN_BOTTOM, view.selectionVerticalAlignment)
        view.setSelectedCellFormat("0.00")
        assertEquals("0.00", view.selectedCellFormat)
        assertTrue(view.selectionCanHaveTextAltered)
        view.copyEditTextInternal("=SUM(A1:A2)")
        assertEquals("=SUM(A1:A2)", doc.selectionText)
        // From column 2, row 3: down to row 4, right twice to column 4, up to row 3, left to
        // column 3, ending at (3, 3).
        view.moveTableSelectionDown(); view.moveTableSelectionRight(); view.moveTableSelectionRight(); view.moveTableSelectionUp(); view.moveTableSelectionLeft()
        assertEquals(listOf(3, 3), listOf(doc.selectionTableRange().firstColumn(), doc.selectionTableRange().firstRow()))

        // restoreFormatEdit is expected to undo every edit made after this call, so the format and
        // alignment changes leave currentEdit as read here.
        view.saveFormatEditNum()
        val saved = doc.currentEdit
        view.setSelectedCellFormat("0%"); view.setSelectionVerticalAlignment(SODoc.VerticalAlignment.VERTICAL_ALIGN_TOP)
        view.restoreFormatEdit()
        assertEquals(saved, doc.currentEdit)

        // With a document open the lists must be non-null, unlike the empty view earlier, which
        // gave null.
        assertTrue(view.getFormulaeCategories(activity)!!.contains("Math"))
        assertTrue(view.getFormulae(activity, "Math")!!.contains("SUM"))
    }

    @Test
    fun presentationShapesArrangeAndShow() {
        val view = open<DocumentViewPpt>("p.pptx")
        val doc = view.mDocView.doc as SODoc
        // Each insert selects the new shape, so star, inserted last, is the one rearranged below;
        // the objects list runs from back to front.
        view.insertAutoShape("rect", "A")
        view.insertAutoShape("oval", "B")
        view.insertAutoShape("star", "C")
        // Back moves star to the start of the list; forwards then moves it one place up, past
        // rect.
        view.setSelectionArrangeBack()
        assertEquals(listOf("star:C", "rect:A", "oval:B"), doc.objects)
        view.setSelectionArrangeForwards()
        assertEquals(listOf("rect:A", "star:C", "oval:B"), doc.objects)
        // Front sends star to the end and backwards brings it one place back, where forwards left
        // it.
        view.setSelectionArrangeFront()
        view.setSelectionArrangeBackwards()
        assertEquals(listOf("rect:A", "star:C", "oval:B"), doc.objects)
        view.doSlideShow()
        assertTrue(view.mDocView.isSlideShowRunning)
    }
}
