/*
 * Tests JFileExporter under Robolectric. Each test starts QmlApi, calls one exporter function and
 * checks what it produced: the started chooser, activity or service, files copied under filesDir
 * or the caches, clipboard content, provider rows, print jobs, or host calls read through
 * hostLog(). Two helpers make this short: file() writes a real file to use as input, and chosen()
 * unwraps the intent inside a chooser.
 */
package com.alteria.nativecomponents

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.FileObserver
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class JFileExporterTest {
    /**
     * Writes text, the file name by default, to filesDir/name and returns the file, so every input
     * has real bytes to copy or share.
     */
    private fun file(context: Context, name: String, text: String = name) =
        File(context.filesDir, name).apply { writeText(text) }

    /**
     * Takes the next activity started from qml and requires it to be ACTION_CHOOSER. It returns
     * the intent carried in EXTRA_INTENT and fails if nothing was started.
     */
    private fun chosen(qml: QmlApi): Intent {
        val chooser = shadowOf(qml).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test
    fun mimeTypesAndExportTargets() {
        val qml = startQmlApi()
        // The png type comes from the extension. The extension-less notes file is expected to be
        // typed from its plain-text content.
        assertEquals("image/png", JFileExporter.getMimeType("/x/a.png"))
        assertEquals("text/plain", JFileExporter.getMimeType(file(qml, "notes", "plain words\n").path))
        // Targets are bit flags OR-ed together: a png gives 1|16|4|8 = 29 and a docx 1|16|4|32 =
        // 53, so the two differ only in 8 versus 32.
        assertEquals(1 or 16 or 4 or 8, JFileExporter.getSupportedExportTargets("/x/a.png"))
        assertEquals(1 or 16 or 4 or 32, JFileExporter.getSupportedExportTargets("/x/b.docx"))
    }

    @Test
    fun openInApplicationSharesCopyAndUploadsItsEditsOnceBack() {
        // Uses a controller instead of startQmlApi, so the test can pause and resume the activity
        // and reach onResume, which calls JFileWatcher.syncAndClose.
        val controller = Robolectric.buildActivity(QmlApi::class.java).setup()
        val qml = controller.get()
        // stale.txt checks that opening a file first empties the external cache.
        File(qml.externalCacheDir, "stale.txt").writeText("old")
        val source = file(qml, "report.txt", "v1")
        JFileExporter.openInApplication(source.path)
        val view = chosen(qml)
        val copy = File(qml.externalCacheDir, "report.txt")
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The copy is served through the FileProvider authority under the external_cache path, and
        // reading that URI gives back "v1".
        assertEquals("content://${qml.packageName}.fileprovider/external_cache/report.txt", view.data.toString())
        assertEquals("v1", qml.contentResolver.openInputStream(view.data!!)!!.reader().readText())
        assertFalse(File(qml.externalCacheDir, "stale.txt").exists())

        // openInApplication also starts JFileWatcher with the copy's file URI, and the test builds
        // that service from the same intent.
        val service = shadowOf(qml).nextStartedService
        assertEquals(Uri.fromFile(copy), service.data)
        Robolectric.buildService(JFileWatcher::class.java, service).create().startCommand(0, 1)
        // The activity is paused before the edit, so the following resumes are the point where the
        // edit is expected to be uploaded.
        controller.pause()
        copy.writeText("v2 edited")
        // The kernel's events for that write (Robolectric's observer sees no CLOSE_WRITE).
        val observer = JFileWatcher::class.java.getDeclaredField("fileObserver").apply { isAccessible = true }.get(null) as FileObserver
        observer.onEvent(FileObserver.MODIFY, "report.txt")
        observer.onEvent(FileObserver.CLOSE_WRITE, "report.txt")
        // After CLOSE_WRITE the edited text must already sit in filesDir/openFiles.
        val internal = File(qml.filesDir, "openFiles/report.txt")
        assertEquals("v2 edited", internal.readText())
        controller.resume()
        // Two resumes still give exactly one upload, of the 9 bytes of "v2 edited", so a later
        // resume must not upload again.
        controller.pause().resume()
        assertEquals(listOf("uploadFileVersion(${internal.path}, 9 bytes)"), hostLog().filter { it.startsWith("upload") })

        // With useDeprecatedFileUri set, the chosen intent carries the copy's file: URI instead of
        // a content URI. The flag is reset right after the call because it is static.
        QmlApi.useDeprecatedFileUri = true
        JFileExporter.openInApplication(source.path)
        QmlApi.useDeprecatedFileUri = false
        assertEquals(Uri.fromFile(copy), chosen(qml).data)

        // Watching another file keeps the foreground service running.
        val watcher = Robolectric.buildService(JFileWatcher::class.java, service).create().startCommand(0, 1)
        // Drains the stopped services recorded so far, so the next check sees only what the second
        // start command causes.
        while (shadowOf(qml).nextStoppedService != null) continue
        // Start id 2 for another file must not stop the service.
        watcher.withIntent(Intent(service).setData(Uri.fromFile(source))).startCommand(0, 2)
        assertEquals(null, shadowOf(qml).nextStoppedService)
    }

    @Test
    fun emailAttachesEachFileByContentUri() {
        val qml = startQmlApi()
        // Two attachments give ACTION_SEND_MULTIPLE with one content URI per file, in the given
        // order, all under the FileProvider authority.
        JFileExporter.attachToEmail(arrayOf(file(qml, "a.txt").path, file(qml, "b.txt").path))
        val send = chosen(qml)
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(listOf("a.txt", "b.txt"), uris.map { it.lastPathSegment })
        assertTrue(uris.all { it.authority == QmlApi.fileProviderAuthority })
    }

    @Test
    fun shareSendsOneOrManyWithCombinedType() {
        val qml = startQmlApi()
        // One file gives ACTION_SEND with that file's own type and a single EXTRA_STREAM.
        JFileExporter.shareFiles(arrayOf(file(qml, "one.png").path))
        val one = chosen(qml)
        assertEquals(Intent.ACTION_SEND, one.action)
        assertEquals("image/png", one.type)
        assertEquals("one.png", one.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment)

        JFileExporter.shareFiles(arrayOf(file(qml, "a.png").path, file(qml, "b.jpg").path))
        val images = chosen(qml)
        assertEquals(Intent.ACTION_SEND_MULTIPLE, images.action)
        assertEquals("image/*", images.type)
        assertEquals(2, images.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.size)

        JFileExporter.shareFiles(arrayOf(file(qml, "c.png").path, file(qml, "d.txt").path))
        assertEquals("*/*", chosen(qml).type)

        // A missing path is dropped. With one file left the send falls back to ACTION_SEND, and
        // with none left no activity is started.
        val missing = File(qml.filesDir, "missing.txt").path
        JFileExporter.shareFiles(arrayOf(missing, file(qml, "e.png").path))
        val copied = chosen(qml)
        assertEquals(Intent.ACTION_SEND, copied.action)
        assertEquals("image/png", copied.type)
        assertEquals("e.png", copied.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment)
        JFileExporter.shareFiles(arrayOf(missing))
        assertEquals(null, shadowOf(qml).nextStartedActivity)
    }

    @Test
    fun photosGoToMediaStoreWithTheirBytesBelowApi33OnlyWithStoragePermission() {
        val qml = startQmlApi()
        Robolectric.setupContentProvider(FakeContentProvider::class.java, MediaStore.AUTHORITY)
        // All three files hold "png bytes". Only p.png and c.jpg become MediaStore rows, named in
        // order, and the pdf is skipped.
        JFileExporter.saveToPhotoStorageLocation(arrayOf("p.png", "b.pdf", "c.jpg").map { file(qml, it, "png bytes").path }.toTypedArray())
        assertEquals(listOf("p.png", "c.jpg"), FakeContentProvider.rows.values.map { it[MediaStore.Images.Media.DISPLAY_NAME] })
        val row = FakeContentProvider.rows.keys.first()
        assertEquals("png bytes", FakeContentProvider.files[row]!!.readText())
        // Closing happens asynchronously, so the test idles until two closes are seen and then
        // requires every inserted row to be closed.
        idleUntil { FakeContentProvider.closed.size == 2 }
        assertEquals(FakeContentProvider.rows.keys, FakeContentProvider.closed)

        // With SDK_INT set to 32 and no storage permission, the save waits. Answering request code
        // 1 with a grant runs it and adds the third row.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            JFileExporter.saveToPhotoStorageLocation(arrayOf(file(qml, "q.png").path))
            assertEquals(2, FakeContentProvider.rows.size)
            val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            qml.onRequestPermissionsResult(1, storage, intArrayOf(PackageManager.PERMISSION_GRANTED))
            assertEquals(3, FakeContentProvider.rows.size)
        } finally {
            // The SDK level and the static provider rows are restored in finally, so a failed
            // assertion cannot affect other tests.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
            FakeContentProvider.clear()
        }
    }

    @Test
    fun openInEditorCopiesFileAndStartsSecureEditorWithExtras() {
        val qml = startQmlApi()
        // old.docx checks that the SecureOffice folder is emptied before memo.docx is copied in.
        File(qml.filesDir, "openFiles/SecureOffice").mkdirs()
        File(qml.filesDir, "openFiles/SecureOffice/old.docx").writeText("old")
        // Strings set here travel to the editor as intent extras under the same keys, as
        // UPLOAD_ERROR shows.
        JFileExporter.setSecureOfficeStrings(Bundle().apply { putString("UPLOAD_ERROR", "Upload failed") })
        // The static flag is changed only around the call. The intent must carry allow_screenshots
        // false.
        QmlApi.allowScreenshots = false
        JFileExporter.openInSmartOffice(file(qml, "memo.docx").path)
        QmlApi.allowScreenshots = true
        val intent = shadowOf(qml).nextStartedActivity
        assertEquals(listOf("memo.docx"), File(qml.filesDir, "openFiles/SecureOffice").list()!!.toList())
        assertEquals("com.alteria.secureoffice.SecureEditor", intent.component!!.className)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", intent.type)
        assertEquals("Upload failed", intent.getStringExtra("UPLOAD_ERROR"))
        assertFalse(intent.getBooleanExtra("allow_screenshots", true))
        // START_PAGE and IS_TEMPLATE are read with defaults opposite to the expected values, so a
        // missing extra fails the test.
        assertEquals(1, intent.getIntExtra("START_PAGE", 0))
        assertFalse(intent.getBooleanExtra("IS_TEMPLATE", true))
    }

    @Test
    fun shareUrlPutsItOnTheClipboard() {
        val qml = startQmlApi()
        // The URL, not the label, becomes the first clip item.
        JFileExporter.shareUrl("https://example.org/s/1", "Link")
        val clip = (qml.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("https://example.org/s/1", clip.getItemAt(0).text)
    }

    @Test
    fun printingHandsThePrintManagerAdaptersWritingTheBytes() {
        val qml = startQmlApi()
        // jobs is static, so it is cleared before use.
        PrintManagerShadow.jobs.clear()
        assertTrue(JFileExporter.canPrintData())
        // Covers both overloads: raw bytes with a job name, and file paths whose names become the
        // job names. The jobs keep call order.
        JFileExporter.sendToPrinter("%PDF-1".toByteArray(), "data.pdf")
        JFileExporter.sendToPrinter(arrayOf(file(qml, "x.pdf", "%PDF-x").path, file(qml, "y.pdf", "%PDF-y").path))
        assertEquals(listOf("data.pdf", "x.pdf", "y.pdf"), PrintManagerShadow.jobs.map { it.first })
        // Each job's adapter must write exactly the given bytes or the file's content.
        assertEquals(listOf("%PDF-1", "%PDF-x", "%PDF-y"), PrintManagerShadow.jobs.map { String(printedBytes(it.second)) })
    }
}
