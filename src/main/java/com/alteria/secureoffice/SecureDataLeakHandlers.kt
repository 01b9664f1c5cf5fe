/*
 * Routes document saves out of the editor along fixed paths. A plain save sends an upload message
 * to a messenger service. Save-as and PDF export write into a dataleak folder under the temp root,
 * copy the result into the activity's temp files folder, and hand that copy to a named activity
 * through a send intent. initDataLeakHandlers must run before any other method, because they all
 * read the activity and options it stores. The messenger sits in the companion object, so every
 * instance shares it.
 */
package com.alteria.secureoffice

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.artifex.solib.ArDkDoc
import com.artifex.solib.ConfigOptions
import com.artifex.solib.FileUtils
import com.artifex.sonui.editor.SOSaveAsComplete
import com.alteria.nativecomponents.QmlApi
import java.io.File
import java.io.IOException

class SecureDataLeakHandlers : DataLeakHandlers() {
    private lateinit var mConfigOptions: ConfigOptions
    /**
     * Holds the activity cast to SecureEditor; the cast in initDataLeakHandlers throws
     * ClassCastException for any other Activity.
     */
    private lateinit var mActivity: SecureEditor

    @Throws(IOException::class)
    override fun initDataLeakHandlers(activity: Activity, cfgOpts: ConfigOptions) {
        super.initDataLeakHandlers(activity, cfgOpts)
        mActivity = activity as SecureEditor
        mConfigOptions = cfgOpts
    }

    /**
     * Returns false when no messenger is set or the send throws RemoteException, and true once the
     * message is handed over; true only means it was sent, not that the upload finished.
     */
    private fun uploadFileVersion(filePath: String): Boolean {
        if(mTDService != null) {
            try {
                // Message code 1 has no target handler here; the bundle carries the file path and
                // the media picker value.
                val msg = Message.obtain(null,
                        1)
                val bundle = Bundle().apply {
                    putString("param_path", filePath)
                    putLong("media_picker", mMediaPickerPointer)
                }
                msg.data = bundle
                QmlApi.ld("Sending upload message!")
                mTDService?.send(msg)
            } catch (e: RemoteException) {
                QmlApi.ld("Got remote exception while uploading file!")
                e.printStackTrace()
                return false
            }
        }
        else {
            QmlApi.ld("mTDService was null, cannot upload file version!")
            return false
        }
        return true
    }

    override fun postSaveHandler(completionCallback: SOSaveAsComplete) {
        // Only an intent with a data URI leads to an upload; if its path is null the let yields
        // null rather than false, so no upload or toast happens.
        val fileUri = mActivity.intent?.data
        if (fileUri != null) {
            if(fileUri.path?.let { uploadFileVersion(it) } == false) {
                Toast.makeText(mActivity, SecureEditor.STR.UPLOAD_ERROR, Toast.LENGTH_SHORT).show()
            }
        }
        // Completion is reported with 0 whether or not the upload message went out; a failed
        // upload only shows a toast.
        completionCallback.onComplete(0, null)
    }

    @Throws(UnsupportedOperationException::class)
    override fun saveAsHandler(filename: String, doc: ArDkDoc, completionCallback: SOSaveAsComplete) {
        val alertDialogBuilder = AlertDialog.Builder(mActivity)
        alertDialogBuilder.setTitle(SecureEditor.STR.SAVEAS_DIALOG_TITLE)
        val saveAsTextBox = EditText(mActivity)
        saveAsTextBox.setText(filename)

        // Place the cursor before the first "." so the extension is kept
        val dotpos = filename.indexOf(".")
        // For "report.final.docx", indexOf gives 6, so the cursor sits right after "report"; with
        // no dot it goes to the end.
        saveAsTextBox.setSelection(if (dotpos < 0) filename.length else dotpos)
        alertDialogBuilder.setView(saveAsTextBox)
        // Set by the OK handler so the dismiss listener, which also runs when OK closes the
        // dialog, does not report 2 on top of the save result.
        var okPressed = false
        alertDialogBuilder.setPositiveButton(android.R.string.ok) { _, _ ->
            okPressed = true
            val typed = saveAsTextBox.text.toString()
            // The document is saved under the dataleak folder first, then copied to the activity's
            // temp folder; the send intent points at that copy.
            val savePath = FileUtils.getTempPathRoot(mActivity) + File.separator + "dataleak" + File.separator + typed
            doc.saveTo(savePath) { ok, _ ->
                if (ok == 0) {
                    val tmpPath = mActivity.tmpFilesPath + File.separator + typed
                    try {
                        FileUtils.copyFile(savePath, tmpPath, true)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        // A failed copy reports 1, the same as a failed save, and no intent is
                        // sent.
                        completionCallback.onComplete(1, null)
                        return@saveTo
                    }

                    // Success reports the dataleak path, not the copied one.
                    completionCallback.onComplete(0, savePath)
                    QmlApi.ld("Uploading new file %s", tmpPath)
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(tmpPath)))
                    intent.setClassName(mActivity, "com.alteria.nativecomponents.QmlApi")
                    mActivity.startActivity(intent)
                } else {
                    completionCallback.onComplete(1, null)
                }
            }
        }

        val dialog = alertDialogBuilder.create()
        // Closing the dialog without OK reports 2.
        dialog.setOnDismissListener {
            if (!okPressed) completionCallback.onComplete(2, null)
        }
        dialog.show()
    }

    @Throws(UnsupportedOperationException::class)
    override fun saveAsPdfHandler(filename: String, doc: ArDkDoc) {
        val saveDir = FileUtils.getTempPathRoot(mActivity) + File.separator + "dataleak" + File.separator
        // nameWithoutExtension drops only the last extension, so "notes.v2.docx" becomes
        // "notes.v2.pdf".
        val saveBasename = File(filename).nameWithoutExtension + ".pdf"
        val savePath = saveDir + saveBasename
        // There is no completion callback here, so a failed export or copy just ends without
        // telling the caller.
        doc.saveToPDF(savePath, false) { ok, _ ->
            if (ok == 0) {
                val tmpPath = mActivity.tmpFilesPath + File.separator + saveBasename
                try {
                    FileUtils.copyFile(savePath, tmpPath, true)
                } catch (e: IOException) {
                    e.printStackTrace()
                    return@saveToPDF
                }

                QmlApi.ld("Uploading new file %s", tmpPath)
                val intent = Intent(Intent.ACTION_SEND)
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(tmpPath)))
                intent.setClassName(mActivity, "com.alteria.nativecomponents.QmlApi")
                mActivity.startActivity(intent)
            }
        }
    }
    @Throws(UnsupportedOperationException::class)
    override fun launchUrlHandler(url: String) {
        // Any activity that handles ACTION_VIEW for this URI may open it; with no such activity,
        // startActivity throws ActivityNotFoundException.
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        mActivity.startActivity(intent)
    }

    companion object {
        /**
         * uploadFileVersion reads this at call time, so it must be assigned before a save for the
         * upload message to go out.
         */
        var mTDService: Messenger? = null
    }
}
