package com.alteria.nativecomponents

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * QmlApi started as the launcher starts it, with JInterprocessService handed to whoever binds it,
 * as Android would.
 */
fun startQmlApi(): QmlApi {
    val qml = Robolectric.buildActivity(QmlApi::class.java).setup().get()
    val intent = Intent(qml, JInterprocessService::class.java)
    val binder = Robolectric.buildService(JInterprocessService::class.java, intent).create().get().onBind(intent)
    shadowOf(qml.application).setComponentNameAndServiceForBindService(intent.component, binder)
    return qml
}

/** The lines the Qt host stand-in logged. */
fun hostLog(): List<String> = ShadowLog.getLogsForTag("QtHost").map { it.msg }

/** Runs what is queued on the main looper. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds (work may be on another thread). */
fun idleUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition() || System.currentTimeMillis() > end) return
        Thread.sleep(10)
    }
}

/**
 * The device's content (MediaStore rows, a picker's files): rows by URI, each with the file behind
 * it. query answers the projected columns of the rows under the URI that match "column=?".
 */
class FakeContentProvider : ContentProvider() {
    companion object {
        val rows = LinkedHashMap<Uri, Map<String, Any?>>()
        val files = HashMap<Uri, File>()
        val closed = LinkedHashSet<Uri>()
        fun clear() { rows.clear(); files.clear(); closed.clear() }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor? {
        val matching = rows.filter { (rowUri, row) ->
            rowUri.toString().startsWith(uri.toString()) &&
                (selection == null || row[selection.removeSuffix("=?")]?.toString() == args?.get(0))
        }.values
        val columns = projection ?: return null
        if (matching.isNotEmpty() && columns.any { c -> matching.none { it.containsKey(c) } }) throw IllegalArgumentException("no column")
        return MatrixCursor(columns).apply { matching.forEach { row -> addRow(columns.map { row[it] }) } }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // As MediaStore's images collection, it refuses other types (a PDF).
        require(values!!.getAsString("mime_type")?.startsWith("image/") != false) { "cannot insert into $uri" }
        val row = Uri.withAppendedPath(uri, (rows.size + 1).toString())
        rows[row] = values.keySet().associateWith { values.get(it) }
        files[row] = File.createTempFile("media", null)
        return row
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files[uri] ?: throw FileNotFoundException(uri.toString()), ParcelFileDescriptor.parseMode(mode),
            Handler(Looper.getMainLooper())) { closed.add(uri) }

    override fun getType(uri: Uri): String? = rows[uri]?.get("mime_type") as String?
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (rows.remove(uri) != null) 1 else 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** The print service: keeps each job's name and adapter (set in robolectric.properties). */
@Implements(PrintManager::class)
class PrintManagerShadow {
    companion object {
        val jobs = ArrayList<Pair<String, PrintDocumentAdapter>>()
    }

    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        jobs.add(name to adapter)
        return null
    }
}

/** What a print adapter writes, as the print service asks for it. */
fun printedBytes(adapter: PrintDocumentAdapter): ByteArray {
    val out = File.createTempFile("print", ".pdf")
    val pfd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE)
    adapter.onWrite(arrayOf(PageRange.ALL_PAGES), pfd, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {})
    pfd.close()
    return out.readBytes()
}

/** The user's answer to the activity's last permission request, delivered as Android delivers it. */
fun answerPermissions(activity: Activity, requestCode: Int, vararg results: Int) {
    val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, shadowOf(activity).lastRequestedPermission.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
    Activity::class.java.getDeclaredMethod("dispatchActivityResult", String::class.java, Int::class.java, Int::class.java, Intent::class.java, String::class.java)
        .apply { isAccessible = true }.invoke(activity, "@android:requestPermissions:", requestCode, Activity.RESULT_OK, data, "answer")
}
