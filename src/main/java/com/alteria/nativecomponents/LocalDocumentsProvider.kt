/*
 * Exposes a set of directories ("spaces") from an access file in a hidden folder of the app's
 * files directory as one Storage Access Framework root. Most entry points first reparse that JSON
 * file with Klaxon and check the authentication window in it. When that check fails they touch a
 * marker file and, on Android O and later, throw AuthenticationRequiredException that points at
 * the app's launch intent. Document IDs have the form "root:<spaceID>:<relative path>":
 * getFilename resolves them to absolute paths inside a space, and getDocumentId builds them back.
 * Opened files are served from copies in the cache directory, and written copies return to the
 * original on close. Changes in writable spaces are reported to native code loaded in onCreate.
 */
package com.alteria.nativecomponents

import android.app.AuthenticationRequiredException
import android.app.PendingIntent
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Point
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Path
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import android.text.TextUtils
import android.webkit.MimeTypeMap

import com.beust.klaxon.Converter
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.JsonValue
import com.beust.klaxon.Klaxon
import com.teamdrive.android.client.secureoffice.R

import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.security.MessageDigest
import java.util.HashMap

import org.apache.commons.io.FilenameUtils

class LocalDocumentsProvider : DocumentsProvider() {
    /**
     * Result of the last parse of the access file, or null when it was missing or unreadable;
     * every refresh replaces it, so all helpers see the spaces of the most recent refresh.
     */
    private var externalFileAccess: ExternalFileAccess? = null

    /**
     * One exposed directory; the converter strips a trailing separator from path, and readonly
     * makes every write-type operation throw UnsupportedOperationException.
     */
    class Space(
        val path: String,
        val readonly: Boolean
    )

    /**
     * Keyed by the "id" value from the JSON; id 0 can never be resolved by callers because 0 is
     * the "invalid" marker returned by getFilename.
     */
    class SpaceMap : HashMap<Long, Space>()

    /**
     * authenticated and expiry are compared against the current time in seconds by authRequired.
     */
    class ExternalFileAccess(
        val authenticated: Long,
        val expiry: Long,
        val spaces: SpaceMap
    )

    /**
     * Lets Klaxon build a SpaceMap from a JSON array of objects with "id", "path" and "readonly";
     * a missing field throws through !!, which refreshExternalFileAccessInfo turns into a null
     * access.
     */
    private val converter = object : Converter {
        override fun canConvert(cls: Class<*>) = cls == SpaceMap::class.java

        /**
         * Calling this throws NotImplementedError, so this converter can only read the access
         * file, never write it.
         */
        override fun toJson(value: Any): String = TODO("unimplemented on purpose")

        override fun fromJson(jv: JsonValue) =
            SpaceMap().apply {
                @Suppress("UNCHECKED_CAST")
                (jv.array as JsonArray<JsonObject>)
                    .forEach {
                        // Example: {"id":3,"path":"/s/","readonly":false} becomes 3 → Space("/s",
                        // false); a repeated id keeps the later entry.
                        put(
                            it.long("id")!!,
                            Space(
                                it.string("path")!!.removeSuffix(File.separator),
                                it.boolean("readonly")!!
                            )
                        )
                    }
            }
    }

    fun getConverter() = converter

    /**
     * Receives the space id and the changed folder relative to the space root, always starting
     * with a separator; see notifyFileChange.
     */
    external fun registerFileChange(spaceID: Long, path: String)

    /**
     * Called once from onCreate with the hidden folder that also holds the access file and the
     * request marker.
     */
    external fun setNativeFileProviderSharedFolder(path: String)

    /**
     * Used whenever the caller passes a null projection.
     */
    private val DEFAULT_ROOT_PROJECTION = arrayOf(
        Root.COLUMN_ROOT_ID,
        Root.COLUMN_ICON,
        Root.COLUMN_TITLE,
        Root.COLUMN_FLAGS,
        Root.COLUMN_DOCUMENT_ID
    )

    private val DEFAULT_DOCUMENT_PROJECTION = arrayOf(
        Document.COLUMN_DOCUMENT_ID,
        Document.COLUMN_DISPLAY_NAME,
        Document.COLUMN_ICON,
        Document.COLUMN_MIME_TYPE,
        Document.COLUMN_FLAGS,
        Document.COLUMN_SIZE,
        Document.COLUMN_LAST_MODIFIED
    )

    /**
     * Any failure, such as a missing file, malformed JSON or missing field, leaves
     * externalFileAccess null and returns false.
     */
    private fun refreshExternalFileAccessInfo(): Boolean {
        externalFileAccess = try {
            val infoFilePath = context!!.filesDir.path +
                    File.separator + ".teamdrive" + File.separator + "access.conf"
            val infoFile = File(infoFilePath)
            val klaxon = Klaxon().converter(converter)
            FileReader(infoFile).use {
                klaxon.parse<ExternalFileAccess>(it)
            }
        } catch (e: Exception) {
            null
        }
        return externalFileAccess != null
    }

    /**
     * Times are in seconds. The large sentinel expiry disables the check. Otherwise access needs
     * authenticated < now < limit, where an expiry of 0 gives a 60-second limit; e.g.
     * authenticated 1000, expiry 0: 1000 and 1060 need authentication, 1001 to 1059 do not.
     */
    private fun authRequired(authenticated: Long, expiry: Long, now: Long) =
        expiry != 9007199254740991L
                && (now <= authenticated || now >= (if (expiry == 0L) authenticated + 60 else expiry))

    private fun isProviderEnabled(): Boolean {
        if (!refreshExternalFileAccessInfo()) return false
        val ext = externalFileAccess ?: return false
        return !authRequired(ext.authenticated, ext.expiry, System.currentTimeMillis() / 1000)
    }

    /**
     * When disabled, creates or re-touches the ".authRequested" marker so the app can see the
     * attempt; below O it then just returns false and callers return empty results.
     */
    private fun checkProviderEnabled(): Boolean {
        val enabled = isProviderEnabled()
        if (!enabled) {
            val filePath = context!!.filesDir.path +
                    File.separator + ".teamdrive" + File.separator + ".authRequested"
            val file = File(filePath)
            if (!file.exists())
                file.createNewFile()
            else
                file.setLastModified(System.currentTimeMillis())
        }

        // The pending intent opens the app's launcher activity so the system UI can send the user
        // there to authenticate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !enabled) {
            val e = Throwable("Authentication Required")
            throw AuthenticationRequiredException(
                e,
                PendingIntent.getActivity(
                    context,
                    0,
                    context!!.packageManager.getLaunchIntentForPackage(context!!.applicationContext.packageName),
                    PendingIntent.FLAG_IMMUTABLE or
                            PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        }
        return enabled
    }

    /**
     * Reports the parent folder of path relative to the space. Example: space /s, path /s/a/b.txt
     * gives "/a"; a file directly in /s gives "/". Unknown spaces are skipped silently, while
     * read-only spaces or paths outside the space throw IllegalStateException.
     */
    private fun notifyFileChange(spaceID: Long, path: String) {
        val space = externalFileAccess?.spaces?.get(spaceID) ?: return
        check(!space.readonly) // This should never happen
        val parent = checkNotNull(File(path).parent)
        check(parent.startsWith(space.path)) // This should never happen
        registerFileChange(spaceID, File.separator + parent.removePrefix(space.path).removePrefix(File.separator))
    }

    /**
     * Example: space 3 at /s: file /s/a/b.txt → "root:3:a/b.txt", the space folder /s → "root:3:",
     * both arguments null → "root:". Returns "" when the space is unknown, including a null
     * spaceID with a file name.
     */
    private fun getDocumentId(spaceID: Long?, fileName: String?): String {
        var out = "root:"
        if (spaceID != null)
            out = "root:$spaceID:"
        if (fileName != null) {
            val space = externalFileAccess?.spaces?.get(spaceID) ?: return ""
            check(fileName.startsWith(space.path))
            out += fileName.removePrefix(space.path).removePrefix(File.separator)
        }
        return out
    }

    /**
     * Inverse of getDocumentId; Pair(0, "") means "not resolvable". Example: "root:3:a/b.txt" →
     * (3, "/s/a/b.txt"), "root:3:" → (3, "/s"), "root:" splits into two parts → (0, ""). Splitting
     * on ':' means a relative path containing ':' is also rejected.
     */
    private fun getFilename(documentId: String?): Pair<Long, String> {
        if (documentId == null) return Pair(0, "")
        val parts = documentId.split(":")
        if (parts.size != 3) return Pair(0, "")
        val id = parts[1].toLongOrNull() ?: return Pair(0, "")
        val path = parts[2]
        val space = externalFileAccess?.spaces?.get(id) ?: return Pair(0, "")
        return if (!TextUtils.isEmpty(path)) {
            val fullPath = space.path + File.separator + path
            // Rejects IDs whose path escapes the space through ".." segments or symbolic links,
            // since both are resolved by the canonical-path comparison.
            if (!isWithin(File(space.path), File(fullPath))) return Pair(0, "")
            Pair(id, fullPath)
        } else {
            Pair(id, space.path)
        }
    }

    /**
     * A separator is appended before the prefix test so /s2 does not count as inside /s; an
     * IOException while resolving counts as outside.
     */
    private fun isWithin(base: File, target: File): Boolean {
        return try {
            val basePath = base.canonicalPath
            val targetPath = target.canonicalPath
            targetPath == basePath ||
                    targetPath.startsWith(basePath.removeSuffix(File.separator) + File.separator)
        } catch (e: java.io.IOException) {
            false
        }
    }

    /**
     * An unknown space counts as read-only, because null != false.
     */
    private fun getIsSpaceReadOnly(spaceID: Long): Boolean {
        return externalFileAccess?.spaces?.get(spaceID)?.readonly != false
    }

    /**
     * True only for an exact match with a space's path, so only space folders get the app icon in
     * includeFile.
     */
    private fun getIsSpaceFolder(fileName: String): Boolean {
        return externalFileAccess?.spaces?.entries?.any {
            it.value.path == fileName
        } == true
    }

    /**
     * Rejects names containing a separator, ".", or "..". Otherwise adds " (n)" before the
     * extension until the path is free: "report.pdf" → "report (1).pdf", then "report (2).pdf";
     * "notes" → "notes (1)".
     */
    private fun makeUnique(parentPath: String, displayName: String): String {
        val plainName = File(displayName).name
        if (plainName != displayName || plainName == "." || plainName == "..")
            throw IllegalArgumentException()
        var child = parentPath + File.separator + displayName
        val base = FilenameUtils.getBaseName(displayName)
        val ext = FilenameUtils.getExtension(displayName).let {
            if (it.isNotEmpty()) ".$it" else it
        }
        var i = 0
        while (File(child).exists()) {
            child = parentPath + File.separator + base + " (${++i})" + ext
        }
        return child
    }

    /**
     * Created in onCreate; holds the copies used by openDocument.
     */
    private fun cachePath(): String {
        return context!!.cacheDir.absolutePath +
                File.separator + "LocalDocumentsProvider"
    }

    /**
     * A reader's copy is kept apart from a writer's, so neither removes or replaces the other's.
     */
    private fun cacheFilename(documentId: String, write: Boolean = true): String {
        // Validation only: the ID must resolve to a space path before a cache name is derived from
        // it.
        val (spaceID, path) = getFilename(documentId)
        if (spaceID == 0L || TextUtils.isEmpty(path)) throw UnsupportedOperationException()
        // The name is the hex SHA-256 of the document ID, giving a fixed-length name with no
        // separators that is the same on every call for one ID.
        val name = sha256(documentId).toHex() + if (write) "" else ".read"
        return cachePath() + File.separator + name
    }

    /**
     * Overwrites any earlier copy; exceptions from copyTo, such as a missing source, propagate to
     * the caller.
     */
    private fun copyToCache(documentId: String, write: Boolean): Boolean {
        val (spaceID, path) = getFilename(documentId)
        if (spaceID == 0L || TextUtils.isEmpty(path)) throw UnsupportedOperationException()
        val src = File(path)
        val dst = File(cacheFilename(documentId, write))
        return src.copyTo(dst, true).exists()
    }

    /**
     * Copies the writer's copy over the original and then deletes it; returns true only if both
     * steps succeed.
     */
    private fun moveFromCache(documentId: String): Boolean {
        val (spaceID, path) = getFilename(documentId)
        if (spaceID == 0L || TextUtils.isEmpty(path)) throw UnsupportedOperationException()
        val src = File(cacheFilename(documentId))
        val dst = File(path)
        val copied = src.copyTo(dst, true).exists()
        return removeFromCache(documentId) && copied
    }

    /**
     * A copy that is already gone counts as removed.
     */
    private fun removeFromCache(documentId: String, write: Boolean = true): Boolean {
        val f = File(cacheFilename(documentId, write))
        return !f.exists() || f.delete()
    }

    /**
     * File.delete removes only files and empty directories, so deleting a non-empty folder ends in
     * IllegalStateException.
     */
    override fun deleteDocument(documentId: String) {
        val enabled = checkProviderEnabled()
        if (!enabled) return
        val (spaceID, path) = getFilename(documentId)
        if (spaceID == 0L ||
            getIsSpaceReadOnly(spaceID) ||
            TextUtils.isEmpty(path)
        ) throw UnsupportedOperationException()
        if (!File(path).delete())
            throw IllegalStateException()
        notifyFileChange(spaceID, path)
    }

    /**
     * The new name is made unique within the same parent, so renaming onto an existing name yields
     * e.g. "name (1)"; returns null when disabled below O.
     */
    override fun renameDocument(documentId: String, displayName: String): String? {
        val enabled = checkProviderEnabled()
        if (!enabled) return null
        val (spaceID, path) = getFilename(documentId)
        if (spaceID == 0L ||
            getIsSpaceReadOnly(spaceID) ||
            TextUtils.isEmpty(path)
        ) throw UnsupportedOperationException()
        val newPath = makeUnique(checkNotNull(File(path).parent), displayName)
        if (!File(path).renameTo(File(newPath)))
            throw IllegalStateException()
        notifyFileChange(spaceID, newPath)
        return getDocumentId(spaceID, newPath)
    }

    /**
     * Only the target must be writable; the source may be in a read-only space. copyTo on a
     * directory creates just an empty directory at the new path.
     */
    override fun copyDocument(sourceDocumentId: String, targetParentDocumentId: String): String {
        val enabled = checkProviderEnabled()
        if (!enabled) return ""
        val (srcSpaceID, srcPath) = getFilename(sourceDocumentId)
        if (srcSpaceID == 0L || TextUtils.isEmpty(srcPath)) throw UnsupportedOperationException()
        val (dstSpaceID, dstPath) = getFilename(targetParentDocumentId)
        if (dstSpaceID == 0L || getIsSpaceReadOnly(dstSpaceID) || TextUtils.isEmpty(dstPath)) throw UnsupportedOperationException()
        val newPath = makeUnique(dstPath, File(srcPath).name)
        File(srcPath).copyTo(File(newPath))
        notifyFileChange(dstSpaceID, newPath)
        return getDocumentId(dstSpaceID, newPath)
    }

    /**
     * renameTo returns false, for example across file systems, which becomes
     * IllegalStateException. Both the destination folder and the source's old folder are reported.
     */
    override fun moveDocument(
        sourceDocumentId: String,
        sourceParentDocumentId: String,
        targetParentDocumentId: String
    ): String {
        val enabled = checkProviderEnabled()
        if (!enabled) return ""
        val (srcSpaceID, srcPath) = getFilename(sourceDocumentId)
        if (srcSpaceID == 0L ||
            getIsSpaceReadOnly(srcSpaceID) ||
            TextUtils.isEmpty(srcPath)
        ) throw UnsupportedOperationException()
        val (dstSpaceID, dstPath) = getFilename(targetParentDocumentId)
        if (dstSpaceID == 0L ||
            getIsSpaceReadOnly(dstSpaceID) ||
            TextUtils.isEmpty(dstPath)
        ) throw UnsupportedOperationException()
        val newPath = makeUnique(dstPath, File(srcPath).name)
        if (!File(srcPath).renameTo(File(newPath)))
            throw IllegalStateException()
        notifyFileChange(dstSpaceID, newPath)
        notifyFileChange(srcSpaceID, srcPath)
        return getDocumentId(dstSpaceID, newPath)
    }

    /**
     * Only directories are created here. For other types the unique path is just returned as an
     * ID, and the file appears when openDocument is called in write mode and the copy is moved
     * back on close.
     */
    override fun createDocument(parentDocumentId: String, mimeType: String?, displayName: String): String {
        val enabled = checkProviderEnabled()
        if (!enabled) return ""
        val (spaceID, path) = getFilename(parentDocumentId)
        if (spaceID == 0L ||
            getIsSpaceReadOnly(spaceID) ||
            TextUtils.isEmpty(path)
        ) throw UnsupportedOperationException()
        val newPath = makeUnique(path, displayName)
        // The change is reported only when mkdir actually created the directory; the ID is
        // returned either way.
        if (mimeType == Document.MIME_TYPE_DIR && File(newPath).mkdir())
            notifyFileChange(spaceID, newPath)
        return getDocumentId(spaceID, newPath)
    }

    override fun openDocumentThumbnail(
        documentId: String,
        sizeHint: Point?,
        signal: CancellationSignal?
    ): AssetFileDescriptor {
        val enabled = checkProviderEnabled()
        if (!enabled) throw FileNotFoundException()
        val (spaceID, path) = getFilename(documentId)
        if (spaceID == 0L || TextUtils.isEmpty(path)) throw UnsupportedOperationException()
        val pfd = ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
        return AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH)
    }

    /**
     * Opens a cached copy of the document. On close, a written copy is moved
     * back to its original location; a read-only copy is removed.
     */
    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor {
        // Unlike most operations, a disabled provider below O yields a descriptor here instead of
        // an empty result.
        val enabled = checkProviderEnabled()
        if (!enabled) return ParcelFileDescriptor(null as ParcelFileDescriptor?)
        // Any mode containing 'w' ("w", "wt", "wa", "rw") counts as a write and needs a writable
        // space.
        val write = mode.indexOf('w') != -1
        val (spaceID, path) = getFilename(documentId)
        if (spaceID == 0L ||
            write && getIsSpaceReadOnly(spaceID) ||
            TextUtils.isEmpty(path)
        ) throw UnsupportedOperationException()
        // A new file being written has nothing to copy; an existing one is copied first so "rw"
        // and "wa" see its current contents.
        if (!write || File(path).exists()) {
            if (!copyToCache(documentId, write)) {
                throw FileNotFoundException()
            }
        }
        val cachedPath = cacheFilename(documentId, write)
        // The close listeners below run on the main looper.
        val handler = Handler(context!!.mainLooper)
        return if (write) {
            ParcelFileDescriptor.open(
                File(cachedPath),
                ParcelFileDescriptor.parseMode(mode),
                handler
            ) {
                // The original is replaced and the change reported only when both the copy back
                // and the cache removal succeed.
                if (moveFromCache(documentId))
                    notifyFileChange(spaceID, path)
            }
        } else {
            // The reader's ".read" copy is deleted when the descriptor closes.
            ParcelFileDescriptor.open(File(cachedPath), ParcelFileDescriptor.MODE_READ_ONLY, handler) {
                removeFromCache(documentId, false)
            }
        }
    }

    /**
     * For a resolvable folder ID, its entries are listed. For "root:" or any unresolvable ID, each
     * space folder is listed as a child instead.
     */
    override fun queryChildDocuments(
        parentDocumentId: String,
        projection: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        val cursor = MatrixCursor(projection ?: DEFAULT_DOCUMENT_PROJECTION)
        val enabled = checkProviderEnabled()
        if (!enabled) return cursor
        val (spaceID, path) = getFilename(parentDocumentId)
        if (spaceID != 0L && !TextUtils.isEmpty(path)) {
            for (child in File(path).listFiles())
                includeFile(cursor, spaceID, child)
        } else {
            externalFileAccess?.spaces?.entries?.forEach {
                includeFile(cursor, it.key, File(it.value.path))
            }
        }
        return cursor
    }

    /**
     * The root row needs no authentication, so it is returned even when access has lapsed; only
     * file IDs run the check.
     */
    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor {
        val cursor = MatrixCursor(projection ?: DEFAULT_DOCUMENT_PROJECTION)
        val (spaceID, path) = getFilename(documentId)
        if (spaceID != 0L && !TextUtils.isEmpty(path)) {
            val enabled = checkProviderEnabled()
            if (!enabled) return cursor
            includeFile(cursor, spaceID, File(path))
        } else {
            includeRootDocument(cursor)
        }
        return cursor
    }

    /**
     * Walks up from the child and prepends each ID. Example with space 3 at /s and a null parent:
     * "root:3:a/b.txt", "root:3:a", "root:3:", then "root:" ends the loop, giving [root:, root:3:,
     * root:3:a, root:3:a/b.txt]. At the space folder both iterators become null so the next ID is
     * "root:"; the walk also stops at parentDocumentId.
     */
    override fun findDocumentPath(parentDocumentId: String?, childDocumentId: String): Path {
        var path = emptyList<String>()
        val rootId = if (parentDocumentId == null) "root" else null
        val enabled = checkProviderEnabled()
        if (!enabled) return Path(rootId, path)
        val (spaceID, filePath) = getFilename(childDocumentId)
        var spaceIter: Long? = spaceID
        var pathIter: String? = filePath
        if (spaceIter != 0L && !TextUtils.isEmpty(pathIter)) {
            val space = externalFileAccess?.spaces?.get(spaceIter) ?: return Path(rootId, path)
            while (true) {
                val id = getDocumentId(spaceIter, pathIter)
                path = listOf(id) + path
                if (pathIter == space.path) {
                    pathIter = null
                    spaceIter = null
                }
                if (id == "root:" || id == parentDocumentId) break
                pathIter = if (pathIter != null)
                    File(pathIter).parent
                else
                    null
            }
        }
        return Path(rootId, path)
    }

    /**
     * The native library name carries the first supported ABI; the provider reports success only
     * if the access file parses now.
     */
    override fun onCreate(): Boolean {
        System.loadLibrary("fileshareutils_" + Build.SUPPORTED_ABIS[0])
        setNativeFileProviderSharedFolder(
            context!!.filesDir.path + File.separator + ".teamdrive"
        )
        File(cachePath()).mkdir()
        return refreshExternalFileAccessInfo()
    }

    /**
     * Root listing only parses the file and skips the authentication check, so the root stays
     * visible whenever the file parses.
     */
    override fun queryRoots(projection: Array<out String>?): Cursor {
        // if the access info cannot be read, return cursor with no entries.
        val cursor = MatrixCursor(projection ?: DEFAULT_ROOT_PROJECTION)
        val enabled = refreshExternalFileAccessInfo()
        if (!enabled) return cursor
        cursor.newRow().apply {
            add(Root.COLUMN_ROOT_ID, "root")
            add(Root.COLUMN_ICON, R.drawable.ic_launcher)
            add(Root.COLUMN_TITLE, context!!.applicationInfo.loadLabel(context!!.packageManager).toString())
            // FLAG_SUPPORTS_CREATE marks the root as a valid target for new documents.
            add(Root.COLUMN_FLAGS, Root.FLAG_LOCAL_ONLY or Root.FLAG_SUPPORTS_CREATE)
            add(Root.COLUMN_DOCUMENT_ID, "root:")
        }
        return cursor
    }

    /**
     * Flags 0: nothing can be created, renamed or deleted directly under the top-level root
     * document.
     */
    private fun includeRootDocument(result: MatrixCursor) {
        result.newRow().apply {
            add(Document.COLUMN_DOCUMENT_ID, "root:")
            add(Document.COLUMN_DISPLAY_NAME, "Root")
            add(Document.COLUMN_SIZE, 0)
            add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR)
            add(Document.COLUMN_LAST_MODIFIED, null)
            add(Document.COLUMN_FLAGS, 0)
        }
    }

    /**
     * Add a representation of a file to a cursor.
     *
     * @param result the cursor to modify
     * @param spaceID the space the file belongs to
     * @param file the File object representing the desired file
     * @throws FileNotFoundException
     */
    private fun includeFile(result: MatrixCursor, spaceID: Long, file: File) {
        // Rows for unknown spaces are skipped, so a child list can come back shorter than the
        // folder.
        val space = externalFileAccess?.spaces?.get(spaceID) ?: return
        result.newRow().apply {
            // These columns are required
            add(Document.COLUMN_DOCUMENT_ID, getDocumentId(spaceID, file.absolutePath))
            add(Document.COLUMN_DISPLAY_NAME, file.name)

            val absPath = file.absolutePath
            val icon = if (getIsSpaceFolder(absPath))
                R.drawable.ic_launcher
            else
                null
            add(Document.COLUMN_ICON, icon)

            val documentId = getDocumentId(spaceID, file.absolutePath)
            val mimeType = getDocumentType(documentId)
            add(Document.COLUMN_MIME_TYPE, mimeType)

            // Read-only space: no flags. Directory: create only. Writable file: write, delete and
            // rename, plus move and copy on Android N and later.
            val write = when {
                space.readonly -> 0
                file.isDirectory -> Document.FLAG_DIR_SUPPORTS_CREATE
                file.canWrite() -> Document.FLAG_SUPPORTS_WRITE or
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            Document.FLAG_SUPPORTS_DELETE or
                                    Document.FLAG_SUPPORTS_RENAME or
                                    Document.FLAG_SUPPORTS_MOVE or
                                    Document.FLAG_SUPPORTS_COPY
                        else
                            Document.FLAG_SUPPORTS_DELETE or
                                    Document.FLAG_SUPPORTS_RENAME
                else -> 0
            }
            val thumb = if (mimeType.startsWith("image/"))
                Document.FLAG_SUPPORTS_THUMBNAIL
            else
                0
            add(Document.COLUMN_FLAGS, write or thumb)

            // COLUMN_SIZE is required, but can be null
            add(Document.COLUMN_SIZE, file.length())

            // COLUMN_LAST_MODIFIED is required, but can be null
            add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
        }
    }

    /**
     * Unresolvable IDs, including "root:", and directories are reported as folders. Otherwise the
     * text after the last dot selects the type, e.g. "a.tar.gz" looks up "gz", and no extension or
     * an unknown one gives application/octet-stream.
     */
    override fun getDocumentType(documentId: String): String {
        val (spaceID, path) = getFilename(documentId)
        if (spaceID == 0L || TextUtils.isEmpty(path)) return Document.MIME_TYPE_DIR
        val f = File(path)
        if (f.isDirectory) return Document.MIME_TYPE_DIR

        // --------------------------------------------------------
        // Get the MimeType from File Name without using ContentType
        // --------------------------------------------------------
        val name = f.name
        val lastDot = name.lastIndexOf('.')
        if (lastDot >= 0) {
            val extension = name.substring(lastDot + 1)
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            if (mime != null) {
                return mime
            }
        }
        return "application/octet-stream"
    }
}

/**
 * Kotlin's toByteArray encodes in UTF-8, so a given ID always hashes to the same digest.
 */
private fun sha256(text: String): ByteArray =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray())

/**
 * Two lowercase hex digits per byte, so a SHA-256 digest becomes 64 characters.
 */
private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
