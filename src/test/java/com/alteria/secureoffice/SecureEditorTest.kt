package com.alteria.secureoffice

import android.content.Intent
import com.alteria.nativecomponents.JFileExporter
import com.alteria.nativecomponents.startQmlApi
import com.artifex.sonui.editor.DocumentViewDoc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SecureEditorTest {
    @Test
    fun opensDocxFromQmlApi() {
        val qml = startQmlApi()
        val doc = File(qml.filesDir, "letter.docx").apply { writeBytes(qml.assets.open("blank.docx").readBytes()) }
        JFileExporter.openInSmartOffice(doc.path)
        val intent: Intent = shadowOf(qml).nextStartedActivity
        val editor = Robolectric.buildActivity(SecureEditor::class.java, intent).setup().get()
        val view = editor.documentView
        assertTrue(view is DocumentViewDoc)
        assertEquals(File(qml.filesDir, "openFiles/SecureOffice/letter.docx").path, view.doc.path)
    }
}
