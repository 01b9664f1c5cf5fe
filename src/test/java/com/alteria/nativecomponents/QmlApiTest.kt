/*
 * Robolectric tests of QmlApi, the activity that the native components call into. They cover its
 * startup state (the static instance, the manifest metadata and the file watcher's notification
 * channel) and its permission and activity-result bookkeeping. Both of those key callbacks by
 * request code and answer each code once. The other tests cover the helpers for folders, incoming
 * file URIs, choice dialogs and notifications, and the path that uploads files shared to the app
 * to the host. Outcomes are read from callback lists, shadows or hostLog(). The upload test builds
 * QmlApi from its own intents and must clear FakeContentProvider's shared maps afterwards.
 */
package com.alteria.nativecomponents

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class QmlApiTest {
    @Test
    fun startsWithMetadataLibraryAndWatcherChannel() {
        val qml = startQmlApi()
        // Starting the activity makes QmlApi.instance refer to that same object.
        assertTrue(QmlApi.instance === qml)
        // The overlay view metadata key must be present in the manifest with a non-zero value.
        assertTrue(qml.appMetadata().getInt("com.alteria.nativecomponents.overlayview") != 0)
        val nm = qml.getSystemService(NotificationManager::class.java)!!
        assertNotNull(nm.getNotificationChannel(JFileWatcher.CHANNEL_ID))
    }

    @Test
    fun runWithPermissionRunsAtOnceOrOnTheAnswerForItsCode() {
        val qml = startQmlApi()
        val ran = ArrayList<String>()
        shadowOf(qml.application).grantPermissions(Manifest.permission.CAMERA)
        // The permission is already granted, so the granted callback runs at once, before the call
        // returns, with no request shown.
        qml.runWithPermission(5, arrayOf(Manifest.permission.CAMERA), { ran.add("granted now") }, { ran.add("denied") })
        assertEquals(listOf("granted now"), ran)

        val storage = arrayOf<String?>(Manifest.permission.READ_MEDIA_IMAGES)
        // Two requests are left pending under codes 6 and 7. Their answers then arrive out of
        // order.
        qml.runWithPermission(6, storage, { ran.add("granted 6") }, { ran.add("denied 6") })
        qml.runWithPermission(7, storage, { ran.add("granted 7") }, { ran.add("denied 7") })
        qml.onRequestPermissionsResult(7, arrayOf(Manifest.permission.READ_MEDIA_IMAGES), intArrayOf(PackageManager.PERMISSION_DENIED))
        qml.onRequestPermissionsResult(6, arrayOf(Manifest.permission.READ_MEDIA_IMAGES), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // A second answer for code 6 adds nothing, because each code's callbacks are consumed by
        // the first answer.
        qml.onRequestPermissionsResult(6, arrayOf(Manifest.permission.READ_MEDIA_IMAGES), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // So the list holds the immediate run first, then the answers in arrival order: 7 denied,
        // then 6 granted.
        assertEquals(listOf("granted now", "denied 7", "granted 6"), ran)
    }

    @Test
    fun startIntentRoutesEachResultToItsCallback() {
        val qml = startQmlApi()
        val results = ArrayList<String>()
        // Each started intent keeps its callback under its request code.
        qml.startIntent(1, Intent("one")) { code, data -> results.add("one $code ${data?.action}") }
        val first = shadowOf(qml).nextStartedActivityForResult
        qml.startIntent(2, Intent("two")) { code, _ -> results.add("two $code") }
        val second = shadowOf(qml).nextStartedActivityForResult
        // Results come back in the reverse order. RESULT_CANCELED is 0 and RESULT_OK is -1, which
        // gives "two 0" and then "one -1 back".
        shadowOf(qml).receiveResult(second.intent, Activity.RESULT_CANCELED, null)
        shadowOf(qml).receiveResult(first.intent, Activity.RESULT_OK, Intent("back"))
        assertEquals(listOf("two 0", "one -1 back"), results)
    }

    @Test
    fun clearFolderContentsEmptiesTheFolder() {
        val qml = startQmlApi()
        val folder = File(qml.cacheDir, "x").apply { File(this, "sub").mkdirs(); File(this, "sub/a").writeText("a"); File(this, "b").writeText("b") }
        // Nested files and subfolders are removed, but the folder itself is kept.
        qml.clearFolderContents(folder)
        assertTrue(folder.isDirectory)
        assertEquals(0, folder.list()!!.size)
        // A null folder is accepted without throwing.
        qml.clearFolderContents(null)
    }

    @Test
    fun fileUrisComeFromDataStreamAndClipEachOnce() {
        val qml = startQmlApi()
        val a = Uri.parse("file:///a")
        val b = Uri.parse("content://x/b")
        val c = Uri.parse("content://x/c")
        // Here a appears as the data and again in the stream list, and b appears both in the
        // stream list and in the clip.
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).setData(a)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(b, a))
        intent.clipData = ClipData.newRawUri("", c).apply { addItem(ClipData.Item(b)) }
        // The order is data first, then the stream extra, then the clip items, with each repeat
        // dropped in favour of its first place. That turns a, b, a, c, b into a, b, c.
        assertEquals(listOf(a, b, c), qml.getFileUrisFromIntent(intent))
        // With ACTION_SEND the stream extra is a single Uri rather than a list.
        assertEquals(listOf(b), qml.getFileUrisFromIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, b)))
    }

    @Test
    fun choiceDialogReportsPickedRowOrCancelToHost() {
        val qml = startQmlApi()
        JChoiceDialog(42, "Pick", 0, arrayOf("a", "b", "c"), 0, 0, 0, 255, true).show()
        // The dialog may be built off the main thread, so the test polls until one appears.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val list: ListView = dialog.listView
        assertEquals(3, list.adapter.count)
        // Tapping the third row reports index 2 and dismisses the dialog.
        shadowOf(list).performItemClick(2)
        idle()
        assertFalse(dialog.isShowing)

        JChoiceDialog(43, "", 1, arrayOf("x"), 0, 0, 0, 255, true).show()
        // Polls until the second dialog has replaced the first.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() !== dialog }
        // Cancelling instead of picking reports -1.
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        idle()
        assertEquals(listOf("itemSelected(42, 2)", "itemSelected(43, -1)"), hostLog())
    }

    @Test
    fun notificationsPostOnQmlChannelWithIncreasingIdsAndOpenQmlApi() {
        val qml = startQmlApi()
        JNotifications.sendNotification("t1", "m1", "a")
        JNotifications.sendNotification("t2", "m2", "b")
        val nm = shadowOf(qml.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Notification ids start at 0 and grow by one per call.
        val first = nm.getNotification(0)
        val second = nm.getNotification(1)
        assertEquals("qml_activities", first.channelId)
        assertEquals("t2", shadowOf(second).contentTitle)
        // Tapping a notification opens QmlApi.
        assertEquals(QmlApi::class.java.name, shadowOf(first.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun filesSentToTheAppGoToTheHostUpload() {
        // This test builds QmlApi itself from the share intents, so the service binding done by
        // startQmlApi is not set up here.
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val shared = File(context.filesDir, "shared.txt").apply { writeText("hello") }
        // Content URIs under the authority device.files are served from FakeContentProvider's
        // static maps.
        Robolectric.setupContentProvider(FakeContentProvider::class.java, "device.files")
        val nameless = Uri.parse("content://device.files/item/1")
        // The row gives a MIME type but no name column.
        FakeContentProvider.rows[nameless] = mapOf("mime_type" to "text/plain")
        FakeContentProvider.files[nameless] = File(context.filesDir, "raw").apply { writeText("12345678") }

        // A file: URI is read in place, so its upload names the shared file itself.
        val send = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared))
        val controller = Robolectric.buildActivity(QmlApi::class.java, send).setup()
        // The second share arrives through onNewIntent and repeats the file already sent. That
        // file is uploaded again, so two identical entries are expected.
        controller.newIntent(Intent(Intent.ACTION_SEND_MULTIPLE)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(Uri.fromFile(shared), nameless)))
        // The nameless content URI is copied into the cache's PendingUploads folder as
        // NewFile_1.txt.
        val pending = File(context.cacheDir, "PendingUploads/NewFile_1.txt")
        // The sizes come from the written text: "hello" is 5 bytes and "12345678" is 8.
        assertEquals(listOf("uploadFiles(${shared.path}, 5 bytes)", "uploadFiles(${shared.path}, 5 bytes)",
            "uploadFiles(${pending.path}, 8 bytes)"), hostLog().filter { it.startsWith("upload") })
        // The provider's maps are static, so they are emptied to keep these rows away from later
        // tests.
        FakeContentProvider.clear()
    }
}
