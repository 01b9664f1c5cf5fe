package com.alteria.nativecomponents

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alteria.secureoffice.SecureEditor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Starts the app under Robolectric (README): QmlApi as the launcher starts it, then SecureEditor on
 * the document named by -Ddocument=..., opened as QmlApi opens it. Prints each screen's view tree
 * and what the Qt host stand-in logged. Not part of the test suite (its name is no test's name).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private fun dump(view: View, depth: Int = 0): String {
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val shown = if (view.visibility == View.VISIBLE) "" else " (hidden)"
        val line = "  ".repeat(depth) + view.javaClass.simpleName + text + shown + "\n"
        val children = (view as? ViewGroup)?.let { group -> (0 until group.childCount).joinToString("") { dump(group.getChildAt(it), depth + 1) } } ?: ""
        return line + children
    }

    @Test
    fun start() {
        val qml = startQmlApi()
        println("== QmlApi (package ${qml.packageName})")
        print(dump(qml.window.decorView.findViewById<View>(android.R.id.content)!!))

        val document = System.getProperty("document")?.let { File(it) }
            ?: File(qml.filesDir, "blank.docx").apply { writeBytes(qml.assets.open("blank.docx").readBytes()) }
        // The native side hands over the editor's texts, then opens the document in the editor.
        JFileExporter.setSecureOfficeStrings(Bundle().apply {
            listOf("ERROR_DIALOG_TITLE", "SAVEAS_DIALOG_TITLE", "STORAGE_PERMISSION_REQUIRED", "CAMERA_PERMISSION_REQUIRED", "UPLOAD_ERROR")
                .forEach { putString(it, it.lowercase().replace('_', ' ')) }
        })
        JFileExporter.getSupportedExportTargets(document.absolutePath)
        JFileExporter.openInSmartOffice(document.absolutePath)
        val intent = shadowOf(qml).nextStartedActivity
        println("== QmlApi started ${intent.component?.className} for ${intent.data} (${intent.type})")
        val editor = Robolectric.buildActivity(SecureEditor::class.java, intent).setup().get()
        println("== SecureEditor")
        print(dump(editor.window.decorView.findViewById<View>(android.R.id.content)!!))
        println("== Qt host stand-in log")
        hostLog().forEach { println(it) }
    }
}
