/*
 * Tests JMediaPicker inside QmlApi under Robolectric. The areas covered are authorization from
 * held permissions, MediaStore browsing against FakeContentProvider rows, camera and file-picker
 * results fed back through the activity shadow, and new office files made from templates. Results
 * reach the native side as host calls, so most tests compare hostLog() entries with the exact
 * calls expected, in order.
 */
package com.alteria.nativecomponents

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaStore
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class JMediaPickerTest {
    @Test
    fun authorizationAnswersFromPermissionsAndEmitsTheAnswer() {
        val qml = startQmlApi()
        // Type 0 is authorized only once READ_MEDIA_IMAGES and READ_MEDIA_VIDEO are both held.
        // Types 1 and 7 stay false at this point.
        assertFalse(JMediaPicker.authorizationStatus(0))
        shadowOf(qml.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        assertTrue(JMediaPicker.authorizationStatus(0))
        assertFalse(JMediaPicker.authorizationStatus(1))
        assertFalse(JMediaPicker.authorizationStatus(7))

        // Type 0 is already granted, so 11 is authorized at once. Type 1 requests CAMERA, and
        // denying request code 0 emits denied for 12.
        JMediaPicker.requestAuthorization(11, 0)
        JMediaPicker.requestAuthorization(12, 1)
        assertEquals(Manifest.permission.CAMERA, shadowOf(qml).lastRequestedPermission.requestedPermissions.single())
        qml.onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(qml.application).grantPermissions(Manifest.permission.CAMERA)
        // Once CAMERA is held, 13 is authorized without a request. Type 9 emits nothing, since the
        // log holds only three entries.
        JMediaPicker.requestAuthorization(13, 1)
        JMediaPicker.requestAuthorization(14, 9)
        assertEquals(listOf("emitAuthorized(11)", "emitDenied(12)", "emitAuthorized(13)"), hostLog())
    }

    @Test
    fun browsesAlbumsBucketsAndThumbnails() {
        startQmlApi()
        Robolectric.setupContentProvider(FakeContentProvider::class.java, MediaStore.AUTHORITY)
        // Registers a row under its content URI with the columns the picker reads. _data is null,
        // and datetaken equals the id.
        fun add(collection: Uri, id: Long, bucket: Int, name: String, mime: String) {
            FakeContentProvider.rows[ContentUris.withAppendedId(collection, id)] = mapOf(
                "bucket_id" to bucket, "bucket_display_name" to "B$bucket", "_id" to id, "mime_type" to mime,
                "_display_name" to name, "_data" to null, "_size" to 10, "datetaken" to id)
        }
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1, 5, "a.jpg", "image/jpeg")
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2, 6, "b.jpg", "image/jpeg")
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 3, 5, "c.mp4", "video/mp4")

        // Three rows come back for two buckets, and column 3 of the last row is the video's mime
        // type.
        JMediaPicker.getAlbums().use { albums ->
            assertEquals(3, albums.count)
            albums.moveToLast()
            assertEquals("video/mp4", albums.getString(3))
        }

        // Collects column 0 of bucket 5. The assertions pair type 1 with images, 2 with videos and
        // 3 with both, with bucket 6 never included.
        fun names(type: Int): List<String> = JMediaPicker.getMediaInBucket(5, type)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        assertEquals(listOf("a.jpg"), names(1))
        assertEquals(listOf("c.mp4"), names(2))
        assertEquals(listOf("a.jpg", "c.mp4"), names(3))

        // The thumbnail is the 4x4 stub bitmap encoded as PNG. Decoding it gives width 4, not the
        // 200 requested.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        val png = JMediaPicker.getMediaThumbnail(1, 1, 200, 200)
        assertEquals(4, BitmapFactory.decodeByteArray(png, 0, png.size).width)
        // The rows are static, so they are cleared for the other tests.
        FakeContentProvider.clear()
    }

    @Test
    fun cameraCaptureReportsPathCancelOrError() {
        val qml = startQmlApi()
        // The capture intent must point EXTRA_OUTPUT at a FileProvider URI. RESULT_OK then reports
        // code 0 with the photo's path under the external Pictures folder.
        JMediaPicker.takePhoto(21)
        val photo = shadowOf(qml).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.action)
        assertEquals(QmlApi.fileProviderAuthority, photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!.authority)
        shadowOf(qml).receiveResult(photo, Activity.RESULT_OK, null)
        JMediaPicker.recordVideo(22)
        val video = shadowOf(qml).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.action)
        // Cancel reports code 1, and RESULT_FIRST_USER reports code 2. Both come with an empty
        // path.
        shadowOf(qml).receiveResult(video, Activity.RESULT_CANCELED, null)
        JMediaPicker.recordVideo(23)
        shadowOf(qml).receiveResult(shadowOf(qml).nextStartedActivityForResult.intent, Activity.RESULT_FIRST_USER, null)
        val photoPath = File(qml.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "mediaPickerPhoto.jpg").path
        assertEquals(listOf("importDone(21, 0, $photoPath)", "importDone(22, 1, )", "importDone(23, 2, )"), hostLog())
    }

    @Test
    fun importFromFileSystemGivesFilePathOrCopyOfContent() {
        val qml = startQmlApi()
        // Starts ACTION_GET_CONTENT for ptr and answers it with the given code and data.
        fun pick(ptr: Long, code: Int, data: Intent?) {
            JMediaPicker.importFromFileSystem(ptr)
            val get = shadowOf(qml).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, get.action)
            shadowOf(qml).receiveResult(get, code, data)
        }
        // A file: URI is reported as its own path, with nothing copied.
        pick(31, Activity.RESULT_OK, Intent().setData(Uri.parse("file:///sdcard/x.txt")))
        val picked = File(qml.filesDir, "picked.txt").apply { writeText("content") }
        val content = androidx.core.content.FileProvider.getUriForFile(qml, QmlApi.fileProviderAuthority, picked)
        // A content URI is copied into cacheDir/PendingUploads, and once the looper idles the
        // PREPARING_UPLOAD toast is the latest one.
        pick(32, Activity.RESULT_OK, Intent().setData(content))
        idle()
        assertEquals(QmlApi.Translated.PREPARING_UPLOAD, ShadowToast.getTextOfLatestToast())
        // OK without data reports 2, while a cancel reports 1 whether or not data comes with it.
        pick(33, Activity.RESULT_OK, null)
        pick(34, Activity.RESULT_CANCELED, Intent())
        pick(35, Activity.RESULT_CANCELED, null)
        val copy = File(qml.cacheDir, "PendingUploads/picked.txt")
        assertEquals("content", copy.readText())
        assertEquals(listOf("importDone(31, 0, /sdcard/x.txt)", "importDone(32, 0, ${copy.path})",
            "importDone(33, 2, )", "importDone(34, 1, )", "importDone(35, 1, )"), hostLog())
    }

    @Test
    fun newOfficeFileIsCopiedFromTemplateAndOpenedForThePicker() {
        val qml = startQmlApi()
        // Copies asset blank.xlsx byte for byte to openFiles/SecureOffice/Budget.xlsx and opens
        // SecureEditor on it. media_picker carries 41, the value JInterprocessService passes on to
        // importDone when the editor sends the saved file back.
        JMediaPicker.createSecureOfficeFile(41, "blank.xlsx", "Budget.xlsx")
        val created = File(qml.filesDir, "openFiles/SecureOffice/Budget.xlsx")
        assertArrayEquals(qml.assets.open("blank.xlsx").readBytes(), created.readBytes())
        val intent = shadowOf(qml).nextStartedActivity
        assertEquals("com.alteria.secureoffice.SecureEditor", intent.component!!.className)
        assertEquals(Uri.fromFile(created), intent.data)
        assertEquals(41L, intent.getLongExtra("media_picker", 0))
    }
}
