/*
 * Wraps a Uri with a Context to derive a file name, read single metadata columns through the
 * content resolver, and copy the content into a folder. fileName prefers a title or display name
 * that contains a dot. Otherwise it uses whichever one exists and appends an extension derived
 * from the MIME type, falling back to "NewFile" or "NewFile_<index>". filePath is non-null for
 * file URIs with a non-empty path. writeStreamToFolder rejects those URIs, and for others it
 * streams the content into output_folder under the name from fileName. The column readers return
 * the caller's default instead of throwing.
 */
package com.alteria.nativecomponents

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class UriWrapper(private val m_Context: Context, private val m_Uri: Uri) {

    /**
     * fileIndex is used only in the fallback names; for example, 3 gives "NewFile_3".
     */
    fun fileName(fileIndex: Int? = null): String? {
        var filename: String? = "NewFile"
        if (m_Uri.scheme == "file") {
            // lastPathSegment can be null, which is why the result is nullable.
            filename = m_Uri.lastPathSegment
        } else if (m_Uri.scheme == "content") {
            val title = getStringColumn(MediaStore.MediaColumns.TITLE, null)
            val name = getStringColumn(OpenableColumns.DISPLAY_NAME, null)
            // Defaults to "" so the lookup always receives a string. An empty or unrecognised type
            // yields a null extension, and then nothing is appended.
            val contentType = getStringColumn(MediaStore.MediaColumns.MIME_TYPE, "")
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType)

            // A dot is taken to mean the name already carries an extension, so it is used
            // unchanged.
            if (title != null && title.contains(".")) {
                filename = title
            } else if (name != null && name.contains(".")) {
                filename = name
            } else {
                if (title != null) {
                    filename = title
                } else if (name != null) {
                    filename = name
                } else {
                    QmlApi.le("Unable to get file name from Uri %s", m_Uri.toString())
                    filename = if (fileIndex != null) "NewFile_$fileIndex" else "NewFile"
                }
                // Example: title "IMG_1", no dotted display name and MIME type image/jpeg give
                // "IMG_1.jpg".
                if (extension != null) {
                    filename += ".$extension"
                }
            }
        } else {
            // Reached for schemes other than file and content, and for a URI with no scheme.
            QmlApi.le("Unable to get file name from Uri %s", m_Uri.toString())
            filename = if (fileIndex != null) "NewFile_$fileIndex" else "NewFile"
        }
        return filename
    }

    val filePath: String?
        get() =
            if (m_Uri.scheme != null && m_Uri.scheme == "file" && m_Uri.path != null && m_Uri.path != "") {
                m_Uri.path
            } else null

    fun uri(): Uri =
                m_Uri

    /**
     * get a string column from the uri
     * @param default_value Default value returned in case of error
     */
    fun getStringColumn(column_name: String, default_value: String?): String? {
        // Queries a one-column projection and reads the first row. A null cursor or an exception
        // gives default_value, and the finally block closes the cursor after the return value has
        // been read.
        var cursor: Cursor? = null
        try {
            // Query the column
            cursor = m_Context.contentResolver.query(m_Uri, arrayOf(column_name), null, null, null)
            if (cursor == null) {
                return default_value
            }
            // Throws IllegalArgumentException when the provider does not return the column, which
            // is turned into default_value without logging.
            val columnIndex = cursor.getColumnIndexOrThrow(column_name)
            // The result is not checked, so on an empty cursor getString throws an exception that
            // reaches the generic branch, which logs it and returns the default.
            cursor.moveToFirst()
            return cursor.getString(columnIndex)
        } catch (e: IllegalArgumentException) {
            return default_value
        } catch (e: SecurityException) {
            return default_value
        } catch (e: Exception) {
            QmlApi.le("Unexpected exception fetching column %s from URI %s: %s", column_name, m_Uri.toString(), e.message ?: "unknown error")
            e.printStackTrace()
            return default_value
        } finally {
            // Release the cursor - it is no longer needed
            cursor?.close()
        }
    }

    /**
     * get an int column from the uri
     * @param default_value Default value returned in case of error
     */
    fun getIntColumn(column_name: String, default_value: Int): Int {
        // Same as getStringColumn, except that a SecurityException is not caught separately, so it
        // is logged by the generic branch before the default is returned.
        var cursor: Cursor? = null
        try {
            // Query the column
            cursor = m_Context.contentResolver.query(m_Uri, arrayOf(column_name), null, null, null)
            if (cursor == null) {
                return default_value
            }
            val columnIndex = cursor.getColumnIndexOrThrow(column_name)
            cursor.moveToFirst()
            return cursor.getInt(columnIndex)
        } catch (e: IllegalArgumentException) {
            return default_value
        } catch (e: Exception) {
            QmlApi.le("Unexpected exception fetching column %s from URI %s: %s", column_name, m_Uri.toString(), e.message ?: "unknown error")
            e.printStackTrace()
            return default_value
        } finally {
            cursor?.close()
        }
    }

    /**
     * Writes the content of the Uri referenced by the input stream to output_folder
     *
     * @param output_folder Output folder where the file must be placed
     * @return File path of the written file
     * @throws Exception If the write failed.
     */
    @Throws(Exception::class)
    fun writeStreamToFolder(output_folder: File, fileIndex: Int? = null): String {
        // A non-null filePath means a file URI with a path, and those URIs are rejected here.
        if (filePath != null) {
            throw IllegalArgumentException("Cannot call writeStreamToFolder for a file uri")
        }
        val inputStream: InputStream?
        try {
            inputStream = m_Context.contentResolver.openInputStream(m_Uri)
            // A null stream is turned into an exception so that it is logged and rethrown the same
            // way as a failed open.
            if (null == inputStream) throw Exception()
        } catch (e: Exception) {
            QmlApi.le("Unable to get input stream from uri ('%s')", e.message ?: "unknown error")
            throw e
        }

        // The name is resolved after the stream opens, so an unreadable URI fails before any
        // metadata query.
        val uriFileName = fileName(fileIndex)
        try {

            if (!output_folder.exists()) {
                // mkdir creates only the last directory, so the parent of output_folder must
                // already exist.
                if (!output_folder.mkdir()) {
                    throw Exception("Unable to create output folder")
                }
            }

            // Keep only the last path segment so the file stays inside output_folder
            val outputFile = File(output_folder.absolutePath, uriFileName?.let { File(it).name })

            // use closes the output stream even when a read or write fails, and the finally block
            // below closes the input stream.
            BufferedOutputStream(FileOutputStream(outputFile)).use { output ->
                val data = ByteArray(1024)
                var count: Int
                // read returns the number of bytes filled, up to 1024, and returns -1 at end of
                // stream, which ends the copy.
                while (inputStream.read(data).also { count = it } != -1) {
                    output.write(data, 0, count)
                }

                // Flush output
                output.flush()
            }

            return outputFile.absolutePath
        } catch (e: IOException) {
            QmlApi.le("Unable to write input stream to file ('%s')", e.message ?: "unknown error")
            throw e
        } finally {
            inputStream.close()
        }

    }

}
