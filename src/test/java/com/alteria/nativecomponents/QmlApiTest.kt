package com.alteria.nativecomponents

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import android.os.Looper
import android.widget.ListView

@RunWith(RobolectricTestRunner::class)
class QmlApiTest {
    @Test
    fun startsAndChoiceDialogReportsPickedRowToHost() {
        val activity = Robolectric.buildActivity(QmlApi::class.java).setup().get()
        assertTrue(QmlApi.instance === activity)
        ShadowLog.clear()
        JChoiceDialog(42, "Pick", 0, arrayOf("a", "b", "c"), 0, 0, 0, 255, true).show()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val list: ListView = dialog.listView
        shadowOf(list).performItemClick(2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("itemSelected(42, 2)"), ShadowLog.getLogsForTag("QtHost").map { it.msg })
        assertTrue(!dialog.isShowing)
    }
}
