/*
 * Sends files held in the app's internal storage to outside destinations: email, the share sheet,
 * viewer apps, the photo gallery, the system print service, a bundled office editor, and the
 * clipboard for URLs. Most routes first copy the file to a location the receiver can read, then
 * build an Intent whose type comes from getMimeType. openInApplication and shareFiles clear the
 * external cache dir before copying into it through saveToPublicStorage. Printing hands the whole
 * byte array to ByteArrayDocumentAdapter. Call setSecureOfficeStrings before openInSmartOffice if
 * the editor should receive translated strings.
 */
package com.alteria.nativecomponents

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.StrictMode
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Method
import java.net.URLConnection
import java.nio.channels.FileChannel

import org.apache.commons.io.IOUtils
import org.apache.tika.Tika

object JFileExporter {
    /**
     * Each target is a distinct power of two, so targets can be OR-ed into one Int and tested by
     * bit; EXPORT_NOTARGET, being zero, stands for no bits set.
     */
    private const val EXPORT_NOTARGET = 0
    private const val EXPORT_EMAIL = 1
    private const val EXPORT_PRINTER = 2
    private const val EXPORT_EXTERNAL_APP = 4
    private const val EXPORT_PHOTO_STORAGE = 8
    private const val EXPORT_SHARE = 16
    private const val EXPORT_SMARTOFFICE = 32
    private const val EXPORT_TO_LOCATION = 64

    /**
     * Passed to setClassName together with this app's context, so the viewer intent goes straight
     * to that activity and no chooser is shown.
     */
    const val SMARTOFFICE_CLASS = "com.alteria.secureoffice.SecureEditor"
    /**
     * Stays null until setSecureOfficeStrings is called; openInSmartOffice then falls back to an
     * empty Bundle, so no translated strings are sent.
     */
    var translatedSecureOfficeStrings: Bundle? = null


    /**
     * These are implemented in native code loaded elsewhere; only their signatures are declared
     * here.
     */
    external fun canOpenInSmartOffice(path: String): Boolean
    external fun uploadFileVersion(path: String)
    external fun uploadFiles(files: Array<String>)

    /**
     * Returns the text after the last dot of the whole path, so "a.tar.gz" gives "gz", a path
     * without a dot gives "", and "dir.v2/file" gives "v2/file".
     */
    private fun getFileExtension(path: String): String {
        val i = path.lastIndexOf(".")
        return if (i == -1) "" else path.substring(i + 1)
    }

    /**
     * Tries four detectors in turn, stopping at the first non-null answer: MimeTypeMap by
     * extension, URLConnection by file name, Tika sniffing the file's content when it exists, and
     * finally Tika by name alone; if none answers, the failure is logged and null is returned.
     */
    fun getMimeType(filePath: String): String? {
        var type: String? = null


        val extension = MimeTypeMap.getFileExtensionFromUrl(filePath)
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(filePath)
        }
        if (type == null) {
            // Content detection reads the file, so an IOException is only logged and detection
            // falls through to the name-based Tika call below.
            val tika = Tika()
            val file = File(filePath)
            if (file.exists()) {
                try {
                    type = tika.detect(file)
                } catch (e: IOException) {
                    QmlApi.le("IOException detecting mimetype for %s", filePath)
                }
            }
            if (type == null)
                type = tika.detect(filePath)
        }

        if (type == null)
            QmlApi.le("Unable to detect mimetype for %s", filePath)

        return type
    }

    fun getSupportedExportTargets(filePath: String): Int {
        var exportTargets = EXPORT_EMAIL or EXPORT_SHARE
        var mimetype = getMimeType(filePath)
        if (mimetype != null) {
            if (mimetype.startsWith("image/"))
                exportTargets = exportTargets or EXPORT_PHOTO_STORAGE
        }

        exportTargets = exportTargets or EXPORT_EXTERNAL_APP
        if (canOpenInSmartOffice(filePath))
            exportTargets = exportTargets or EXPORT_SMARTOFFICE

        return exportTargets
    }

    /**
     * Provide external apps with a public URI to the specified path.
     * These apps will likely lack permission to read our internal storage directly, so providing a public storage location
     * allows them to open the file.
     * @param filePath internal storage item to expose
     */
    fun openInApplication(filePath: String) {
        // The copy in the external cache dir is what the chosen app opens, because that app may be
        // unable to read internal storage.
        QmlApi.ld("openInApplication(%s)", filePath)

        val mimetype = getMimeType(filePath)
        QmlApi.ld("mimetype: %s, uri: %s", mimetype ?: "unknown mimetype", filePath)


        // Launch the activity trying to open it
        QmlApi.instance.clearFolderContents(QmlApi.instance.externalCacheDir)
        // A null result means the copy failed; the error is logged and no activity is started.
        var publicFile = saveToPublicStorage(filePath)
        if (publicFile != null) {
            QmlApi.ld("Public file: mimetype: %s, path: %s", mimetype ?: "unknown mimetype", publicFile.path ?: "unknown path")

            val fileUri = Uri.fromFile(File(QmlApi.instance.externalCacheDir, File(filePath).name))
            JFileWatcher.beginWatching(fileUri)

            var launchIntent = Intent(Intent.ACTION_VIEW)
            launchIntent.setDataAndType(publicFile, mimetype)
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		launchIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
		launchIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

            QmlApi.instance.startActivity(Intent.createChooser(launchIntent, null))
        } else {
            Log.e(JFileExporter::class.java.simpleName, "unable to copy file to public directory")
        }
    }


    /**
     * Each file is read fully into memory and starts its own print job, named after the file.
     */
    fun sendToPrinter(filePaths: Array<String>) {
        QmlApi.ld("sendToPrinter(...)")
        for (filePath in filePaths)
            sendToPrinter(File(filePath).readBytes(), File(filePath).name)
    }

    /**
     * Creates an email with the provided file(s) attached.
     */
    fun attachToEmail(filePaths: Array<String>) {
        QmlApi.ld("attachToEmail(...)")
        // The originals are exposed without copying, so every path must lie under a directory
        // configured for QmlApi.fileProviderAuthority; otherwise FileProvider.getUriForFile throws
        // IllegalArgumentException.
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        intent.type = "plain/text"

        val uris = ArrayList<Uri>()
        for (filePath in filePaths)
        {
            val file = File(filePath)
            val uri = FileProvider.getUriForFile(QmlApi.instance.applicationContext, QmlApi.fileProviderAuthority, file)
            uris.add(uri)
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        QmlApi.instance.startActivityForResult(Intent.createChooser(intent, "Email:"), -1)
    }

    private fun combineMimeTypes(mimeTypes: ArrayList<String>) : String {
        if (mimeTypes.size == 0)
            return "*/*"

        var folded : String? = null
        var foldedSubtype : String? = null
        for (mime in mimeTypes){
            // dropLastWhile removes trailing empty pieces left by split, so only the real type and
            // subtype are read.
            var parts = mime.split("/".toRegex()).dropLastWhile { it.isEmpty() }
            if (folded == null)
                folded = parts[0]
            if (foldedSubtype == null)
                foldedSubtype = parts[1]

            if (folded != parts[0])
                return "*/*"

            if (foldedSubtype != parts[1])
                foldedSubtype = "*"
        }

        return "${folded}/${foldedSubtype}"
    }

    /**
     * Files whose copy fails are skipped, and files with no detected MIME type still go out but do
     * not affect the combined type.
     */
    fun shareFiles(filePaths: Array<String>) {
        QmlApi.ld("shareFiles()")
        QmlApi.instance.clearFolderContents(QmlApi.instance.externalCacheDir)
        val mimeTypes = ArrayList<String>()
        var uris = ArrayList<Uri>()
        for (filePath in filePaths)
        {
            // A failed copy returns null, and continue moves on to the next path.
            var uri = saveToPublicStorage(filePath) ?: continue
            var mimetype = getMimeType(filePath)
            uris.add(uri)
            if (mimetype != null) mimeTypes.add(mimetype)
        }
        // The action and the type follow the copies that succeeded; with none, nothing is shared.
        if (uris.isEmpty()) return
        // One URI goes as a single EXTRA_STREAM with ACTION_SEND; several go as a list with
        // ACTION_SEND_MULTIPLE.
        val intent = Intent(if (uris.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND)
        intent.type = combineMimeTypes(mimeTypes)
        if (uris.size > 1)
        {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, uris[0])
        }
        QmlApi.instance.startActivity(Intent.createChooser(intent, null))
    }

    /**
     * Copies the source file to the destination file, creating the destination if needed.
     */
    @Throws(IOException::class)
    fun copyFile(src: File, dst: File) {
        // make sure the file exists
        if (!dst.exists()) {
            // An existing destination is kept, and opening it with FileOutputStream below
            // truncates it before the copy.
            if (!dst.createNewFile()) {
                throw IOException("Unable to create file ${dst.absolutePath}")
            }
        }

        // open source and destination streams; both, with their channels, are closed on return
        FileInputStream(src).use { inFile ->
            FileOutputStream(dst).use { outFile ->
                // get channels from both streams and transfer the data
                val inChannel: FileChannel = inFile.channel
                val outChannel: FileChannel = outFile.channel
                // Transfers from position 0 for the source's full size as read when the channel is
                // opened.
                inChannel.transferTo(0, inChannel.size(), outChannel)
            }
        }
    }

    /**
     * Both the given input stream and the output file are closed when this returns, so callers
     * must not reuse the stream.
     */
    @Throws(IOException::class)
    fun copyFileStream(`in`: InputStream, dst: File)
    {
        if (!dst.exists()) {
            if (!dst.createNewFile()) {
                throw IOException("Unable to create file ${dst.absolutePath}")
            }
        }
        `in`.use { FileOutputStream(dst).use { outStream -> it.copyTo(outStream) } }
    }

    /**
     * Copies into the external cache dir and returns a URI other apps can use, or null if the copy
     * fails.
     */
    private fun saveToPublicStorage(path: String): Uri? {

        var srcFile = File(path)
        // The copy keeps the source file name; a name already copied goes to a numbered folder.
        var dstFile = File(QmlApi.instance.externalCacheDir, srcFile.name)
        var n = 0
        // A taken name moves the copy into the first free numbered folder; if "report.pdf" and
        // "1/report.pdf" exist, the copy goes to "2/report.pdf".
        while (dstFile.exists()) dstFile = File(QmlApi.instance.externalCacheDir, "${++n}" + File.separator + srcFile.name)
        // Creates the numbered folder when one was chosen; for a top-level copy the cache dir
        // already exists.
        dstFile.parentFile?.mkdirs()

        var fileUri: Uri
        try {
            copyFile(srcFile, dstFile)
        } catch (e: IOException) {
            fileUri = Uri.fromFile(dstFile)
            QmlApi.le("unable to copy %s to %s", path, fileUri)
            e.printStackTrace()
            return null
        }

        // Insecurely create a file:// URI for the file
        if (QmlApi.useDeprecatedFileUri) {
            try {
                val m: Method = StrictMode::class.java.getMethod("disableDeathOnFileUriExposure")
                m.invoke(null)
            } catch (e: Exception) {
                QmlApi.le(e.toString())
            }

            fileUri = Uri.fromFile(dstFile)
        }
        // Create a secure URI for the file using the fileprovider
        else {
            fileUri = FileProvider.getUriForFile(QmlApi.instance.applicationContext, QmlApi.fileProviderAuthority, dstFile)
        }

        return fileUri
    }

    private fun saveToInternalCache(path: String): Uri? {
        val srcFile = File(path)
        val dstFile = File(QmlApi.instance.cacheDir, srcFile.name)
        try {
            copyFile(srcFile, dstFile)
        } catch (e: IOException) {
            val fileUri = Uri.fromFile(dstFile)
            QmlApi.le("unable to copy %s to %s", path, fileUri)
            e.printStackTrace()
            return null
        }

        return Uri.fromFile(dstFile)
    }

    /**
     * Each file is added to the MediaStore image collection: a row is inserted first, then the
     * bytes are written through the returned URI.
     */
    fun saveToPhotoStorageLocation(filePaths: Array<String>) {
        QmlApi.ld("saveToPhotoStorageLocation(...)");

        // A failed MediaStore insert or write only affects its own file.
        fun f() {
            var errmsg = "unknown error"

            for (filePath in filePaths) {
                val srcFile = File(filePath)
                val mimeType = getMimeType(filePath)

                // RELATIVE_PATH exists from Android Q on; on older versions MediaStore chooses
                // where the file goes.
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, srcFile.name)
                    put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                    // Place the picture in the Pictures folder
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        put(
                            MediaStore.MediaColumns.RELATIVE_PATH,
                            Environment.DIRECTORY_PICTURES
                        )
                    }
                }

                val resolver = QmlApi.instance.contentResolver
                // insert can return null, and checkNotNull turns that into an exception, so either
                // kind of failure skips just this file.
                val uri: Uri = try {
                    checkNotNull(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values))
                } catch (e: Exception) {
                    errmsg = e.message ?: "unknown error"
                    QmlApi.le("Error inserting picture in MediaStore: %s", errmsg)
                    continue
                }

                try {
                    checkNotNull(resolver.openOutputStream(uri)).use { output ->
                        FileInputStream(srcFile).use { IOUtils.copy(it, output) }
                    }
                }
                catch (e: Exception) {
                    // Deleting the inserted row after a failed write keeps an empty entry out of
                    // the gallery.
                    resolver.delete(uri, null, null)
                    errmsg = e.message ?: "unknown error"
                    QmlApi.le("Error adding picture to gallery: %s", errmsg)
                }
            }
        }


        // From Tiramisu on the insert runs directly; on older levels f is handed to
        // runWithPermission with request code 1 and WRITE_EXTERNAL_STORAGE.
        if(QmlApi.apiLevel >= Build.VERSION_CODES.TIRAMISU) {
            f()
        } else {
            // On older devices permissions are requested normally
            val perms = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            QmlApi.instance.runWithPermission(1, perms, { f() })
        }
    }


    /**
     * Creates filesDir/openFiles/SecureOffice when absent, throwing if it cannot, and passes it to
     * clearFolderContents before returning it.
     */
    @Throws(Exception::class)
    fun prepareSmartOfficeTempFolder(): File {
        // Setup our smartoffice tmp directory
        val dir = File(QmlApi.instance.filesDir, "openFiles/SecureOffice")
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw Exception("Unable to create tmp smartoffice folder")
            }
        }
        QmlApi.instance.clearFolderContents(dir)

        return dir
    }

    public fun openInSmartOffice(filePath: String)
    {
        // Any failure while preparing the folder or copying is printed and ends the call, so the
        // editor is not launched.
        QmlApi.ld("openInSmartOffice(%s)", filePath)
        var tmpPath: String

        try {
            // Copy the file to internal storage
            val srcFile = File(filePath)
            val dstFile = File(prepareSmartOfficeTempFolder(), srcFile.name)
            copyFile(srcFile, dstFile)

            tmpPath = dstFile.absolutePath
        } catch (e: Exception)  { e.printStackTrace(); return }


        val localFileUri = Uri.fromFile(File(tmpPath))
        val mimeType = getMimeType(tmpPath)


        var bundle = Bundle()

        // Translated strings go in first, so the three keys set below replace any entries with the
        // same names.
        bundle.putAll(translatedSecureOfficeStrings ?: Bundle())
        bundle.putBoolean("allow_screenshots", QmlApi.allowScreenshots)
        bundle.putInt("START_PAGE", 1)
        bundle.putBoolean("IS_TEMPLATE", false)


        QmlApi.ld("Launching smartoffice")
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(localFileUri, mimeType)
            setClassName(QmlApi.instance, SMARTOFFICE_CLASS)
            putExtras(bundle)
        }
        QmlApi.instance.startActivity(intent)
    }

    public fun setSecureOfficeStrings(strings: Bundle)
    {
        translatedSecureOfficeStrings = strings
    }

    /**
     * Only places the URL on the clipboard as labelled plain text; no share intent is sent.
     */
    public fun shareUrl(url: String, label: String) {
        val clipboard = QmlApi.instance.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, url)
        clipboard.setPrimaryClip(clip)
    }

    fun canPrintData() : Boolean
    {
        // getSystemService can return null, and the type check turns that into false.
        return QmlApi.instance.getSystemService(Context.PRINT_SERVICE) is PrintManager
    }

    /**
     * Uses Android's native print tools to send the given data to a printer
     * @param bytes PDF data to be printed
     * @param name name of the document, if applicable
     */
    fun sendToPrinter(bytes: ByteArray, name: String)
    {
        // The same name labels the print job and the document the adapter reports; default print
        // attributes are used.
        val printManager = QmlApi.instance.getSystemService(Context.PRINT_SERVICE) as PrintManager
        val adapter = ByteArrayDocumentAdapter(bytes, name)
        printManager.print(name, adapter, PrintAttributes.Builder().build())
    }

    /**
     * Serves a fixed PDF byte array to the print framework, whose layout and write callbacks are
     * answered from that array.
     */
    class ByteArrayDocumentAdapter(data: ByteArray, name: String) :
        PrintDocumentAdapter() {
        private var pdfData: ByteArray = data
        private var documentName: String = name

        override fun onLayout(
            oldAttributes: PrintAttributes,
            newAttributes: PrintAttributes,
            cancellationSignal: CancellationSignal,
            callback: LayoutResultCallback,
            extras: Bundle
        ) {
            // Respond to cancellation request
            if (cancellationSignal.isCanceled) {
                // A cancelled layout is reported and no document info is produced.
                callback.onLayoutCancelled()
                return
            }
            // The page count is left unknown, so the framework does not learn it from layout.
            val info: PrintDocumentInfo = PrintDocumentInfo.Builder(documentName)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                .build()
            // The second argument reports that layout changed only when the new attributes differ
            // from the old.
            callback.onLayoutFinished(info, newAttributes != oldAttributes)
        }

        override fun onWrite(
            pageRanges: Array<PageRange>,
            parcelFileDescriptor: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal, writeResultCallback: WriteResultCallback
        ) {
            var output: FileOutputStream? = null
            try {
                output = FileOutputStream(parcelFileDescriptor.fileDescriptor)
                // Write PDF data to file
                // The whole PDF is written whatever pageRanges asks for, and ALL_PAGES is
                // reported.
                output.write(pdfData)
                // Cancellation is checked only after the full write, so a cancel during writing is
                // still reported as cancelled.
                if (cancellationSignal.isCanceled) {
                    writeResultCallback.onWriteCancelled()
                } else {
                    writeResultCallback.onWriteFinished(arrayOf<PageRange>(PageRange.ALL_PAGES))
                }
            } catch (e: Exception) {
                // Any exception, including one from opening the descriptor, is reported as a
                // failed write with its message.
                writeResultCallback.onWriteFailed(e.message)
            } finally {
                try {
                    // Errors on close are ignored, since success or failure has already been
                    // reported.
                    output?.close()
                } catch (e: IOException) {
                }
            }
        }
    }
}
