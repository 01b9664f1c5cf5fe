/*
 * Robolectric tests of SecureEditor, the document editor that QmlApi opens through JFileExporter,
 * and of the handlers it installs. Each test starts with openEditor, which starts QmlApi and
 * copies the blank.docx asset to a named file. It then hands over the strings, asks JFileExporter
 * to open the file and builds SecureEditor from the intent QmlApi started. Save actions report
 * back in four ways: through the SOSaveAsComplete callback from completions(), the host log,
 * toasts, or an ACTION_SEND intent aimed at QmlApi. Several checks read static state
 * (SecureEditor.STR, SecureDataLeakHandlers.mTDService, mMediaPickerPointer and the app config
 * options) that outlives a single editor instance.
 */
package com.alteria.secureoffice

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.EditText
import com.alteria.nativecomponents.JFileExporter
import com.alteria.nativecomponents.JMediaPicker
import com.alteria.nativecomponents.QmlApi
import com.alteria.nativecomponents.answerPermissions
import com.alteria.nativecomponents.hostLog
import com.alteria.nativecomponents.idle
import com.alteria.nativecomponents.idleUntil
import com.alteria.nativecomponents.startQmlApi
import com.artifex.solib.ArDkLib
import com.artifex.solib.ArDkUtils
import com.artifex.solib.SODoc
import com.artifex.solib.SOPreferences
import com.artifex.sonui.editor.DocumentViewDoc
import com.artifex.sonui.editor.Utilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SecureEditorTest {
    /**
     * These are the string keys the editor is expected to read. By default each one is passed as
     * "<key> text", so a test can tell which key a message came from.
     */
    private val names = listOf("CAMERA_PERMISSION_REQUIRED", "ERROR_DIALOG_TITLE", "SAVEAS_DIALOG_TITLE", "STORAGE_PERMISSION_REQUIRED", "UPLOAD_ERROR")
    /**
     * Set by openEditor, so any test that uses qml must call openEditor first.
     */
    private lateinit var qml: QmlApi

    /** SecureEditor opened by QmlApi on a new file with the given name, its texts from the native side. */
    private fun openEditor(name: String, strings: Bundle = Bundle().apply { names.forEach { putString(it, "$it text") } }): ActivityController<SecureEditor> {
        qml = startQmlApi()
        // The document is a fresh copy of the bundled blank.docx, saved under the name the test
        // chose.
        val doc = File(qml.filesDir, name).apply { writeBytes(qml.assets.open("blank.docx").readBytes()) }
        JFileExporter.setSecureOfficeStrings(strings)
        JFileExporter.openInSmartOffice(doc.path)
        // This only works if openInSmartOffice made QmlApi start an activity. The editor is built
        // from that intent.
        val controller = Robolectric.buildActivity(SecureEditor::class.java, shadowOf(qml).nextStartedActivity).setup()
        idle()
        return controller
    }

    private fun completions(): Pair<ArrayList<String>, com.artifex.sonui.editor.SOSaveAsComplete> {
        val results = ArrayList<String>()
        return results to com.artifex.sonui.editor.SOSaveAsComplete { result, path -> results.add("$result ${path?.let { File(it).name }}") }
    }

    @Test
    fun opensDocumentWithSetupOnceStringsAndBoundService() {
        val controller = openEditor("letter.docx")
        val editor = controller.get()
        assertTrue(editor.documentView is DocumentViewDoc)
        // The editor works on a copy under openFiles/SecureOffice, not on the file it was asked to
        // open.
        assertEquals(File(qml.filesDir, "openFiles/SecureOffice/letter.docx").path, editor.documentView.doc.path)
        assertTrue(Utilities.getDataLeakHandlers() is SecureDataLeakHandlers)
        val options = ArDkLib.getAppConfigOptions()
        assertFalse(options.isShareEnabled)
        assertTrue(File(qml.filesDir, SecureEditor.TMP_FILES_FOLDER).isDirectory)
        assertEquals("UPLOAD_ERROR text", SecureEditor.STR.UPLOAD_ERROR)
        assertNotNull(SecureDataLeakHandlers.mTDService)
        // Without the allow_screenshots extra, the window is not marked FLAG_SECURE.
        assertEquals(0, editor.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)

        // A second editor is built with screenshots disallowed, a picker pointer, a different
        // save-as title and one string removed.
        val again = Robolectric.buildActivity(SecureEditor::class.java, editor.intent.putExtra("allow_screenshots", false)
            .putExtra("media_picker", 77L).putExtra("SAVEAS_DIALOG_TITLE", "Save copy").apply { removeExtra("ERROR_DIALOG_TITLE") }).setup().get()
        // The config options object stays the same, so the library setup runs only once.
        assertTrue(options === ArDkLib.getAppConfigOptions())
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, again.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        assertEquals(77L, mMediaPickerPointer)
        // The strings keep the values from the first launch; the second intent's "Save copy" title
        // does not replace them.
        assertEquals("SAVEAS_DIALOG_TITLE text", SecureEditor.STR.SAVEAS_DIALOG_TITLE)

        // A new intent updates the picker pointer, and request_close finishes the editor.
        controller.newIntent(Intent(editor.intent).putExtra("media_picker", 5L).putExtra("request_close", true))
        assertEquals(5L, mMediaPickerPointer)
        assertTrue(editor.isFinishing)
        controller.pause().stop().destroy()
        // Destroying the editor clears the static service reference.
        assertNull(SecureDataLeakHandlers.mTDService)
    }

    @Test
    fun cameraIsAskedFirstAndADenialClosesTheEditor() {
        val editor = openEditor("a.docx").get()
        // The camera is the first permission asked for.
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(editor).lastRequestedPermission.requestedPermissions.toList())
        // An answer with no results does not count as a denial, so the editor stays open.
        answerPermissions(editor, 0)
        assertFalse(editor.isFinishing)
        answerPermissions(editor, 0, PackageManager.PERMISSION_DENIED)
        idle()
        assertEquals("CAMERA_PERMISSION_REQUIRED text", ShadowToast.getTextOfLatestToast())
        assertTrue(editor.isFinishing)

        // Below SDK 33 a granted camera is followed by a request for WRITE_EXTERNAL_STORAGE, and
        // denying that also closes the editor.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            val old = openEditor("b.docx", Bundle()).get()
            answerPermissions(old, 0, PackageManager.PERMISSION_GRANTED)
            assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), shadowOf(old).lastRequestedPermission.requestedPermissions.toList())
            answerPermissions(old, 0, PackageManager.PERMISSION_DENIED)
            idle()
            assertTrue(old.isFinishing)
        } finally {
            // Restored in finally so later tests run at SDK 35 even if an assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun saveUploadsTheFileVersionOrAnswersThePicker() {
        val editor = openEditor("report.docx").get()
        val (results, done) = completions()
        editor.onSaveButton(done)
        // The save finishes off the main thread, so the test polls for both the callback and the
        // host line.
        idleUntil { results.isNotEmpty() && hostLog().isNotEmpty() }
        assertEquals(listOf("0 null"), results)
        // Saving an opened file uploads a new version of the intent's file, with its current size.
        assertEquals("uploadFileVersion(${editor.intent.data!!.path}, ${File(editor.intent.data!!.path!!).length()} bytes)", hostLog().single())

        // A file created for the picker under id 31 is saved differently from an opened one.
        JMediaPicker.createSecureOfficeFile(31, "blank.docx", "New.docx")
        val created = Robolectric.buildActivity(SecureEditor::class.java, shadowOf(qml).nextStartedActivity).setup().get()
        idle()
        created.onSaveButton(done)
        idleUntil { hostLog().size == 2 }
        // Instead of uploading, the save reports importDone with the picker id, a 0 and the file's
        // path.
        assertEquals("importDone(31, 0, ${created.intent.data!!.path})", hostLog()[1])

        // With no bound service, the save shows the upload error toast, yet the callback still
        // gets 0.
        SecureDataLeakHandlers.mTDService = null
        created.onSaveButton(done)
        // One callback list is shared by all three saves, so the third result makes its size 3.
        idleUntil { results.size == 3 }
        assertEquals("UPLOAD_ERROR text", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("0 null", "0 null", "0 null"), results)
    }

    @Test
    fun saveAsAsksForTheNameSavesCopiesAndSendsToQmlApi() {
        val editor = openEditor("plan.v2.docx").get()
        val (results, done) = completions()
        editor.onSaveAsButton(done)
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("SAVEAS_DIALOG_TITLE text", shadowOf(dialog).title)
        val box = shadowOf(dialog).view as EditText
        assertEquals("plan.v2.docx", box.text.toString())
        // The cursor is placed before the first dot, at index 4 in "plan.v2.docx". For "notes",
        // which has no dot, it lands at the end, index 5.
        assertEquals(4, box.selectionStart)
        box.setText("final.docx")
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { results.isNotEmpty() }
        idle()
        // Success reports 0 with the new name, and the copy is written into tmpFilesPath.
        assertEquals(listOf("0 final.docx"), results)
        val copy = File(editor.tmpFilesPath, "final.docx")
        assertTrue(copy.exists())
        val send = shadowOf(editor).nextStartedActivity
        assertEquals(Uri.fromFile(copy), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // Handing the ACTION_SEND intent to QmlApi is what produces the upload of the copy.
        Robolectric.buildActivity(QmlApi::class.java, send).setup()
        assertEquals("uploadFiles(${copy.path}, ${copy.length()} bytes)", hostLog().last())

        results.clear()
        editor.onSaveAsButton(done)
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText("no/such/folder.docx")
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { results.isNotEmpty() }
        idle()
        assertEquals(listOf("1 null"), results)
        results.clear()
        // With the temporary folder deleted, even a plain name cannot be written, so the result is
        // 1 again.
        File(editor.tmpFilesPath).deleteRecursively()
        Utilities.getDataLeakHandlers().saveAsHandler("notes", editor.documentView.doc, done)
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(5, (shadowOf(dialog).view as EditText).selectionStart)
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { results.isNotEmpty() }
        idle()
        assertEquals(listOf("1 null"), results)
        results.clear()
        editor.onSaveAsButton(done)
        // Cancelling the name dialog reports 2.
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        idle()
        assertEquals(listOf("2 null"), results)
    }

    @Test
    fun saveAsPdfSavesUnderThePdfNameAndSendsIt() {
        val editor = openEditor("a.b.docx").get()
        editor.onSaveAsPdfButton()
        // Only the last extension is replaced, so "a.b.docx" becomes "a.b.pdf".
        val copy = File(editor.tmpFilesPath, "a.b.pdf")
        // The PDF is written in the background, so the test polls until the file exists and an
        // intent has started.
        idleUntil { copy.exists() && shadowOf(editor).peekNextStartedActivity() != null }
        val send = shadowOf(editor).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(QmlApi::class.java.name, send.component!!.className)
        assertEquals(Uri.fromFile(copy), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun linksOpenAsViewIntents() {
        val editor = openEditor("l.docx").get()
        // Links open as ACTION_VIEW intents that carry the link as their data.
        editor.onLinkClicked("https://example.org/page")
        val view = shadowOf(editor).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.org/page", view.dataString)
    }

    @Test
    fun clipboardAndPreferencesGoThroughTheAppsHandlers() {
        val editor = openEditor("c.docx").get()
        val view = editor.documentView as DocumentViewDoc
        val doc = view.doc as SODoc
        doc.setSelectionText("Hello")
        view.selectionCopyToClip()
        val clipboard = editor.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copy is expected on the system clipboard as plain text.
        assertEquals("Hello", clipboard.primaryClip!!.getItemAt(0).text)
        clipboard.setPrimaryClip(ClipData.newPlainText("", "World"))
        assertTrue(view.clipboardHasData())
        // The paste reads from the system clipboard, so text set there by another app replaces the
        // selection.
        view.selectionPaste()
        assertEquals("World", doc.selectionText)

        // Track changes is off until the flag is set in the GENERAL_STORE preferences.
        assertFalse(ArDkUtils.isTrackChangesEnabled(editor))
        editor.getSharedPreferences(ArDkUtils.GENERAL_STORE, Context.MODE_PRIVATE).edit().putString(ArDkUtils.TRACK_CHANGES_KEY, "true").commit()
        assertTrue(view.docSupportsReview())
        // The library's persistent storage named "general" is expected to be the app's
        // SharedPreferences file of the same name.
        SOPreferences.setStringPreference(SOPreferences.getPersistentStorageObject(editor, "general"), "k", "v")
        assertEquals("v", editor.getSharedPreferences("general", Context.MODE_PRIVATE).getString("k", null))
    }
}
