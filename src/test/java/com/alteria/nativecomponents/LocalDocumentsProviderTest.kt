/*
 * Tests LocalDocumentsProvider, acquired through the content resolver, against two spaces the test
 * creates in filesDir. One is writable and one is read-only, and the provider learns of them only
 * through access.conf. Document IDs take the form root:<space id>:<path>. The tests cover root
 * listing, browsing and types, open-by-copy with write-back, host calls reporting changes,
 * refusals for the read-only space and for paths that climb out with "..", and the sign-in gate
 * driven by the authenticated and expiry times.
 */
package com.alteria.nativecomponents

import android.app.AuthenticationRequiredException
import android.content.Context
import android.database.Cursor
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import com.teamdrive.android.client.secureoffice.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocalDocumentsProviderTest {
    /**
     * Must match the authority the provider is declared with, since provider() acquires it through
     * the content resolver.
     */
    private val authority = "com.teamdrive.android.client.secureoffice.documents"
    private lateinit var context: Context
    private lateinit var writable: File
    private lateinit var readonly: File

    /** Writes access.conf as the native program does: two spaces, signed in a minute ago for an hour. */
    private fun accessConf(authenticated: Long = now() - 60, expiry: Long = now() + 3600, json: String? = null) {
        // Space 1's path ends with a slash and space 2's does not. A given json replaces the whole
        // file content.
        val folder = File(context.filesDir, ".teamdrive").apply { mkdirs() }
        File(folder, "access.conf").writeText(json ?: """{"authenticated": $authenticated, "expiry": $expiry, "spaces": [
            {"id": 1, "path": "${writable.path}/", "readonly": false}, {"id": 2, "path": "${readonly.path}", "readonly": true}]}""")
    }

    /**
     * Seconds, the unit used for authenticated and expiry.
     */
    private fun now() = System.currentTimeMillis() / 1000

    /** The provider Android created from the manifest. */
    private fun provider() = context.contentResolver.acquireContentProviderClient(authority)!!.use { it.localContentProvider as LocalDocumentsProvider }

    /**
     * Closes the cursor and returns the column's values sorted, so assertions don't depend on row
     * order.
     */
    private fun Cursor.strings(column: String): List<String> = use { c ->
        generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow(column)) else null }.toList().sorted()
    }

    @Before
    fun spaces() {
        context = RuntimeEnvironment.getApplication()
        writable = File(context.filesDir, "spaces/Work").apply { File(this, "docs").mkdirs(); File(this, "docs/a.txt").writeText("alpha"); File(this, "pic.png").writeText("png") }
        readonly = File(context.filesDir, "spaces/Shared").apply { mkdirs(); File(this, "r.txt").writeText("read") }
    }

    @Test
    fun rootIsListedOnlyWhileAccessConfReads() {
        // Without access.conf there are no roots, and the provider's only host call so far names a
        // shared folder inside filesDir.
        assertEquals(0, provider().queryRoots(null).use { it.count })
        assertTrue(hostLog().single().startsWith("setNativeFileProviderSharedFolder(${context.filesDir.path}/.teamdrive"))
        accessConf()
        provider().queryRoots(null).use { c ->
            assertTrue(c.moveToFirst())
            // The title comes from LabelInfo, the flags are local-only plus create, and the
            // document ID is "root:" with no space.
            assertEquals(LabelInfo.productFullShortName, c.getString(c.getColumnIndexOrThrow(Root.COLUMN_TITLE)))
            assertEquals(R.drawable.ic_launcher, c.getInt(c.getColumnIndexOrThrow(Root.COLUMN_ICON)))
            assertEquals(Root.FLAG_LOCAL_ONLY or Root.FLAG_SUPPORTS_CREATE, c.getInt(c.getColumnIndexOrThrow(Root.COLUMN_FLAGS)))
            assertEquals("root:", c.getString(c.getColumnIndexOrThrow(Root.COLUMN_DOCUMENT_ID)))
        }
        // Malformed JSON removes the root again.
        accessConf(json = "{broken")
        assertEquals(0, provider().queryRoots(null).count)
    }

    @Test
    fun browsesSpacesFilesTypesAndPaths() {
        accessConf()
        val p = provider()
        // The children of "root:" are one entry per space.
        assertEquals(listOf("root:1:", "root:2:"), p.queryChildDocuments("root:", null, null as String?).strings(Document.COLUMN_DOCUMENT_ID))
        p.queryChildDocuments("root:1:", null, null as String?).use { c ->
            val flags = HashMap<String, Int>()
            while (c.moveToNext()) flags[c.getString(c.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME))] = c.getInt(c.getColumnIndexOrThrow(Document.COLUMN_FLAGS))
            // A file in a writable space may be written, deleted, renamed, moved and copied, and
            // pic.png also offers a thumbnail. The docs folder only allows creating inside it.
            val file = Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_DELETE or Document.FLAG_SUPPORTS_RENAME or Document.FLAG_SUPPORTS_MOVE or Document.FLAG_SUPPORTS_COPY
            assertEquals(mapOf("docs" to Document.FLAG_DIR_SUPPORTS_CREATE, "pic.png" to (file or Document.FLAG_SUPPORTS_THUMBNAIL)), flags)
        }
        // Every entry in the read-only space has flags 0.
        assertEquals(listOf("0"), p.queryChildDocuments("root:2:", null, null as String?).strings(Document.COLUMN_FLAGS))
        assertEquals(listOf("a.txt"), p.queryDocument("root:1:docs/a.txt", null).strings(Document.COLUMN_DISPLAY_NAME))
        // "root:" itself can be queried and keeps its ID.
        assertEquals(listOf("root:"), p.queryDocument("root:", null).strings(Document.COLUMN_DOCUMENT_ID))
        assertEquals("text/plain", p.getDocumentType("root:1:docs/a.txt"))
        assertEquals(Document.MIME_TYPE_DIR, p.getDocumentType("root:1:docs"))
        File(writable, "blob.zzq").writeText("?")
        // An unknown extension falls back to application/octet-stream.
        assertEquals("application/octet-stream", p.getDocumentType("root:1:blob.zzq"))
        // The path runs from "root:" through the space and the folder down to the file, under root
        // ID "root".
        val path = p.findDocumentPath(null, "root:1:docs/a.txt")
        assertEquals("root", path.rootId)
        assertEquals(listOf("root:", "root:1:", "root:1:docs", "root:1:docs/a.txt"), path.path)
    }

    @Test
    fun openServesCachedCopiesAndWritesBack() {
        accessConf()
        val p = provider()
        // Documents are served from copies in this cache folder, which must be emptied once the
        // reader closes.
        val cache = File(context.cacheDir, "LocalDocumentsProvider")
        val read = p.openDocument("root:1:docs/a.txt", "r", null)
        assertEquals("alpha", ParcelFileDescriptor.AutoCloseInputStream(read).use { it.reader().readText() })
        idleUntil { cache.list()!!.isEmpty() }
        assertEquals(0, cache.list()!!.size)

        // A written copy is copied back after close, and the change to /docs of space 1 is
        // reported to the host.
        val write = p.openDocument("root:1:docs/a.txt", "w", null)
        ParcelFileDescriptor.AutoCloseOutputStream(write).use { it.write("omega!".toByteArray()) }
        idleUntil { File(writable, "docs/a.txt").readText() == "omega!" }
        assertEquals("omega!", File(writable, "docs/a.txt").readText())
        assertEquals("registerFileChange(1, /docs)", hostLog().last())
        val truncate = p.openDocument("root:1:docs/a.txt", "wt", null)
        ParcelFileDescriptor.AutoCloseOutputStream(truncate).use { it.write("z".toByteArray()) }
        idleUntil { File(writable, "docs/a.txt").readText() == "z" }
        assertEquals("z", File(writable, "docs/a.txt").readText())
        // A reader closing first leaves the writer's copy in place.
        val reader = p.openDocument("root:1:docs/a.txt", "r", null)
        val writer = p.openDocument("root:1:docs/a.txt", "wt", null)
        reader.close()
        // Idling lets anything queued by the reader's close run before the writer writes.
        idle()
        ParcelFileDescriptor.AutoCloseOutputStream(writer).use { it.write("both".toByteArray()) }
        idleUntil { File(writable, "docs/a.txt").readText() == "both" }
        assertEquals("both", File(writable, "docs/a.txt").readText())
        // Opening for write in the read-only space throws.
        assertThrows(UnsupportedOperationException::class.java) { p.openDocument("root:2:r.txt", "w", null) }
    }

    @Test
    fun changesAreMadeUniqueToldToHostAndRefusedOnReadOnlySpaces() {
        accessConf()
        val p = provider()
        // A new folder's ID is returned. A name clash with a.txt becomes "a (1).txt", with the
        // number placed before the extension.
        assertEquals("root:1:docs/new", p.createDocument("root:1:docs", Document.MIME_TYPE_DIR, "new"))
        assertTrue(File(writable, "docs/new").isDirectory)
        assertEquals("root:1:docs/a (1).txt", p.createDocument("root:1:docs", "text/plain", "a.txt"))
        assertEquals("root:1:docs/b.txt", p.renameDocument("root:1:docs/a.txt", "b.txt"))
        // A copy keeps the name b.txt in the space's top folder, and a move returns the file's new
        // ID.
        assertEquals("root:1:b.txt", p.copyDocument("root:1:docs/b.txt", "root:1:"))
        assertEquals("root:1:docs/new/pic.png", p.moveDocument("root:1:pic.png", "root:1:", "root:1:docs/new"))
        p.deleteDocument("root:1:b.txt")
        assertFalse(File(writable, "b.txt").exists())
        assertEquals("read", File(readonly, "r.txt").readText())
        // drop(1) skips the shared-folder call. Every reported change names space 1 and one
        // folder, in exactly this order.
        assertEquals(listOf("registerFileChange(1, /docs)", "registerFileChange(1, /docs)", "registerFileChange(1, /)",
            "registerFileChange(1, /docs/new)", "registerFileChange(1, /)", "registerFileChange(1, /)"), hostLog().drop(1))
        // Every change touching the read-only space, including a copy into it, and a path climbing
        // from space 1 into Shared must throw. r.txt must survive all of them.
        for (change in listOf<() -> Unit>({ p.deleteDocument("root:2:r.txt") }, { p.renameDocument("root:2:r.txt", "x") },
                { p.createDocument("root:2:", null, "x") }, { p.copyDocument("root:1:docs/b.txt", "root:2:") },
                { p.deleteDocument("root:1:../Shared/r.txt") }))
            assertThrows(UnsupportedOperationException::class.java) { change() }
        assertTrue(File(readonly, "r.txt").exists())
    }

    @Test
    fun signInGateRefusesAndAsksTheAppToSignIn() {
        val requested = File(context.filesDir, ".teamdrive/.authRequested")
        // These cases must fail: an expiry already passed, a sign-in time in the future, and
        // expiry 0 with a sign-in 61 seconds old.
        for ((authenticated, expiry) in listOf(now() - 100 to now() - 1, now() + 100 to now() + 3600, now() - 61 to 0L)) {
            accessConf(authenticated, expiry)
            requested.delete()
            // Each refusal carries a user action and creates .authRequested, which is deleted
            // before each case so its presence proves this call made it.
            val e = assertThrows(AuthenticationRequiredException::class.java) { provider().queryChildDocuments("root:", null, null as String?) }
            assertNotNull(e.userAction)
            assertTrue(requested.exists())
            // Thumbnails go through the same gate.
            assertThrows(AuthenticationRequiredException::class.java) { provider().openDocumentThumbnail("root:1:pic.png", null, null) }
        }
        // With expiry 0, a sign-in 30 seconds old is accepted, while 61 seconds was refused above.
        accessConf(now() - 30, 0L)
        assertEquals(2, provider().queryChildDocuments("root:", null, null as String?).count)
        // A far-future expiry is accepted even for a sign-in long ago.
        accessConf(now() - 100000, 9007199254740991L)
        assertEquals(2, provider().queryChildDocuments("root:", null, null as String?).count)
    }

    @Test
    fun thumbnailIsTheFileItself() {
        accessConf()
        // The thumbnail's bytes are pic.png's own content.
        val thumb = provider().openDocumentThumbnail("root:1:pic.png", null, null)
        assertEquals("png", thumb.createInputStream().use { it.reader().readText() })
    }
}
