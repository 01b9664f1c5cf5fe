/*
 * Serves the native media picker on Android. It queries MediaStore for albums, bucket contents and
 * thumbnails, checks and requests photo or camera permissions, and launches capture, file-picker
 * and office-template activities. Every asynchronous request carries the cObjectPointer of the
 * native object that started it. Results return through the external functions importDone,
 * emitAuthorized and emitDenied, passing that pointer back. Activity results arrive through
 * QmlApi.startIntent callbacks and are translated into this object's own RESULT_* codes before
 * reaching native code.
 */
package com.alteria.nativecomponents

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.database.MergeCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

object JMediaPicker
{
	// Request codes passed to QmlApi.startIntent, one per kind of launched activity.
	private const val INTENT_TAKE_PICTURE: Int = 0
	private const val INTENT_RECORD_VIDEO: Int = 1
	private const val INTENT_IMPORT_FILE: Int = 2

	// Status codes sent to native code through importDone. They differ from Activity.RESULT_OK and
	// Activity.RESULT_CANCELED, so callbacks map between the two sets.
	const val RESULT_OK: Int = 0
	private const val RESULT_CANCELED: Int = 1
	private const val RESULT_ERROR: Int = 2

	// enums
	enum class MediaType(val value: Int)
	{
		/**
		 * Bit flags: ALL (3) is PHOTO and VIDEO combined, and getMediaInBucket tests each bit
		 * separately.
		 */
		PHOTO(1),
		VIDEO(2),
		ALL(1 + 2);
	}

	// Values match the type integers that native code passes to authorizationStatus and
	// requestAuthorization.
	enum class AuthorizationType(val value: Int)
	{
		PhotoAlbum(0),
		Camera(1);
	}


	// Returns one row per image or video, not one per album, with bucket id, bucket name, media id
	// and MIME type. Image rows come first, then video rows. The caller owns the merged cursor and
	// must close it.
	fun getAlbums(): Cursor
	{
		QmlApi.ld("getAlbums")
		val resolver = QmlApi.instance.contentResolver

		val photos = resolver.query(
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			arrayOf(MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.MIME_TYPE,
			), null, null, null)
		val videos = resolver.query(
			MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
			arrayOf(MediaStore.Video.Media.BUCKET_ID,
				MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Video.Media._ID,
				MediaStore.Video.Media.MIME_TYPE,
			), null, null, null)

		return MergeCursor(arrayOf(photos, videos))
	}

	// Logs the column names, then each row, joined by ", "; substring(2) drops the leading
	// separator. For example, columns a and b log "a, b". It moves the cursor to its end.
	private fun printCursor(c: Cursor)
	{
		var res = ""
		for(column in c.columnNames)
		{
			res += ", " + column
		}
		res = res.substring(2)
		QmlApi.ld(res)

		while (c.moveToNext())
		{
			res = ""
			for (i in 0 until c.columnCount)
			{
				res += ", " + c.getString(i)
			}
			res = res.substring(2)
			QmlApi.ld(res)
		}
	}

	external fun emitAuthorized(cObjectPointer: Long)
	external fun emitDenied(cObjectPointer: Long)

	// On API 33+ reading media needs READ_MEDIA_IMAGES and READ_MEDIA_VIDEO instead of
	// READ_EXTERNAL_STORAGE. An unknown type reports false.
	fun authorizationStatus(type: Int): Boolean {
		var permissions: Array<String?>
		if(type == AuthorizationType.PhotoAlbum.value){
		  permissions = if(QmlApi.apiLevel >= 33){  //Android 13
				arrayOf(Manifest.permission.READ_MEDIA_IMAGES,
					Manifest.permission.READ_MEDIA_VIDEO)
			}else{
				arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
			}
		}else if(type == AuthorizationType.Camera.value){
			permissions = arrayOf(Manifest.permission.CAMERA)
		}else{
			//Unknown authorization type
			return false
		}
		return QmlApi.instance.hasPermission(permissions)
	}
	// Answers asynchronously through emitAuthorized or emitDenied. For an unknown type it returns
	// without calling either, so native code gets no reply.
	fun requestAuthorization(cObjectPointer: Long, type: Int){
		var permissions: Array<String?>
		if(type == AuthorizationType.PhotoAlbum.value){
			permissions = if(QmlApi.apiLevel >= 33){  //Android 13
				arrayOf(Manifest.permission.READ_MEDIA_IMAGES,
					Manifest.permission.READ_MEDIA_VIDEO)
			}else{
				arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
			}
		}else if(type == AuthorizationType.Camera.value){
			permissions = arrayOf(Manifest.permission.CAMERA)
		}else{
			//Unknown authorization type
			return
		}
		QmlApi.instance.runWithPermission(0, permissions, {emitAuthorized(cObjectPointer)}, {emitDenied(cObjectPointer)})
	}

	// The type is a MediaType mask. For example, type 3 queries both images and videos and merges
	// them with images first. Each part is sorted newest DATE_TAKEN first, but the merged cursor
	// is not sorted as a whole. If no query yields a cursor, including type 0,
	// IllegalStateException is thrown.
	fun getMediaInBucket(bucketId: Int, type: Int): Cursor?
	{
		val resolver = QmlApi.instance.contentResolver
		//On Android 29+ the file path column may be null

		var picturesCursor: Cursor? = null
		var moviesCursor: Cursor? = null
		if((type and MediaType.PHOTO.value).toBoolean())
			picturesCursor = resolver.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				arrayOf(MediaStore.Images.Media.DISPLAY_NAME,//Column 0 - display name
					MediaStore.Images.Media._ID,			 //Column 1 - id
					MediaStore.Images.Media.DATA, 			 //Column 2 - filepath; sometimes null android >= 29
					MediaStore.Images.Media.SIZE,
					MediaStore.MediaColumns.DATE_TAKEN,
					MediaStore.Images.Media.MIME_TYPE,
				), MediaStore.Images.Media.BUCKET_ID + "=?", arrayOf(bucketId.toString()),
				MediaStore.MediaColumns.DATE_TAKEN + " DESC")

		if((type and MediaType.VIDEO.value).toBoolean())
			moviesCursor = resolver.query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				arrayOf(MediaStore.Video.Media.DISPLAY_NAME,//Column 0 - display name
					MediaStore.Video.Media._ID,       	  //Column 1 - id
					MediaStore.Video.Media.DATA, 		  //Column 2 - filepath; sometimes null android >= 29
					MediaStore.Video.Media.SIZE,
					MediaStore.MediaColumns.DATE_TAKEN,
					MediaStore.Video.Media.MIME_TYPE,
				),
				MediaStore.Video.Media.BUCKET_ID + "=?",
				arrayOf(bucketId.toString()),
				MediaStore.MediaColumns.DATE_TAKEN + " DESC")


		return if(picturesCursor != null && moviesCursor != null){
			MergeCursor(arrayOf(picturesCursor, moviesCursor))
		}else if(picturesCursor != null){
			picturesCursor
		}else if(moviesCursor != null){
			moviesCursor
		}else{
			//Neither query returned a cursor
			throw IllegalStateException("unable to get cursor")
		}
	}

	// Requests at or below 96x96 pixels of area use MICRO_KIND, and larger ones use MINI_KIND. For
	// example, 100x100 = 10000 > 9216 picks MINI_KIND. Only type 2 (VIDEO) uses video thumbnails;
	// ALL and PHOTO read image thumbnails. A null bitmap raises NullPointerException.
	fun getMediaThumbnail(media_id: Long, type: Int, requested_width: Int, requested_height: Int): ByteArray
	{
		val resolver = QmlApi.instance.contentResolver
		var kind = MediaStore.Images.Thumbnails.MICRO_KIND
		var options: BitmapFactory.Options? = null

		val area = 96 * 96
		if(requested_width * requested_height > area)
		{
			kind = MediaStore.Images.Thumbnails.MINI_KIND
			options = BitmapFactory.Options()
			options.outWidth = requested_width
			options.outHeight = requested_height
		}

		val bmp: Bitmap? = if(type == MediaType.VIDEO.value)
			MediaStore.Video.Thumbnails.getThumbnail(resolver, media_id, kind, options)
		else
			MediaStore.Images.Thumbnails.getThumbnail(resolver, media_id, kind, options)

		if(bmp == null)
			throw NullPointerException("Unable to get thumbnail")

		return JThumbnails.getBytes(bmp)
	}

	// The camera app writes to a fixed file through a FileProvider URI, so each capture overwrites
	// the previous one. The returned Intent is ignored because the path is already known.
	fun takePhoto(cObjectPointer: Long){
		QmlApi.ld("takePhoto")
		val rootPath = QmlApi.instance.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
		val fileName = "mediaPickerPhoto.jpg"
		val imageFile = File("${rootPath?.absolutePath}/$fileName")

		val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(QmlApi.instance.applicationContext,
			QmlApi.fileProviderAuthority, imageFile))
		QmlApi.instance.startIntent(INTENT_TAKE_PICTURE, intent) { result_code: Int, _: Intent? ->
			when(result_code){
				Activity.RESULT_OK -> importDone(cObjectPointer, RESULT_OK, imageFile.absolutePath)
				Activity.RESULT_CANCELED -> importDone(cObjectPointer, RESULT_CANCELED, "")
				else -> importDone(cObjectPointer, RESULT_ERROR, "")
			}
		}
	}

	// Same flow as takePhoto, writing to a fixed 3gp file under the app's movies folder.
	fun recordVideo(cObjectPointer: Long){
		QmlApi.ld("recordVideo")
		val rootPath = QmlApi.instance.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
		val fileName = "mediaPickerVideo.3gp"
		val videoFile = File("${rootPath?.absolutePath}/$fileName")

		val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(QmlApi.instance.applicationContext,
			QmlApi.fileProviderAuthority, videoFile))
		QmlApi.instance.startIntent(INTENT_RECORD_VIDEO, intent) { result_code: Int, _: Intent? ->
			when(result_code){
				Activity.RESULT_OK -> importDone(cObjectPointer, RESULT_OK, videoFile.absolutePath)
				Activity.RESULT_CANCELED -> importDone(cObjectPointer, RESULT_CANCELED, "")
				else -> importDone(cObjectPointer, RESULT_ERROR, "")
			}
		}
	}

	// Copies an asset template into the office temp folder under fileName and opens it in the
	// office activity. Success is not reported here; only a failure to create the file calls
	// importDone.
	fun createSecureOfficeFile(cObjectPointer: Long, templateName: String, fileName: String){
		QmlApi.ld("createSecureOfficeFile(%s)", templateName, fileName)
		// On failure RESULT_ERROR reaches cObjectPointer.
		val filePath = try{
			val newFile = File(JFileExporter.prepareSmartOfficeTempFolder(), fileName)
			val inputStream = QmlApi.instance.assets.open(templateName)
			JFileExporter.copyFileStream(inputStream, newFile)
			newFile.absolutePath
		}catch (e: Exception){
			e.printStackTrace()
			importDone(cObjectPointer, RESULT_ERROR, "")
			return
		}

		val localFileUri = Uri.fromFile(File(filePath))

		val extras = Bundle().apply {
			// Falls back to an empty Bundle when no translated strings are set.
			putAll(JFileExporter.translatedSecureOfficeStrings ?: Bundle())
			putBoolean("allow_screenshots", QmlApi.allowScreenshots)
			putLong("media_picker", cObjectPointer)                                                 // link so we know which request it is fulfilling
			putInt("START_PAGE", 1)
			putBoolean("IS_TEMPLATE", false)               // Should launch first page as template-selector?

		}

		QmlApi.ld("Launching smartoffice")
		val fileIntent = Intent(Intent.ACTION_VIEW)
		fileIntent.data = localFileUri
		fileIntent.setClassName(QmlApi.instance, JFileExporter.SMARTOFFICE_CLASS)
		fileIntent.putExtras(extras)

		QmlApi.instance.startActivity(fileIntent)
	}

	external fun importDone(cObjectPointer: Long, returnCode: Int, filePath: String?)
	// ACTION_GET_CONTENT with CATEGORY_OPENABLE limits choices to content that can be opened as a
	// stream. A missing result Intent counts as cancelled only when the result code is
	// RESULT_CANCELED, and as an error otherwise.
	fun importFromFileSystem(cObjectPointer: Long)
	{
		//Open files using another app
		val intent = Intent(Intent.ACTION_GET_CONTENT)
		intent.type = "*/*"
		intent.addCategory(Intent.CATEGORY_OPENABLE)
		QmlApi.instance.startIntent(INTENT_IMPORT_FILE, intent){result_code: Int, result_data: Intent? ->
			//When callback result finished
			QmlApi.ld("onIntentFinished")
			if(result_data == null){
				QmlApi.ld("result is null")
				importDone(cObjectPointer, if (result_code == Activity.RESULT_CANCELED) RESULT_CANCELED else RESULT_ERROR, "")
				return@startIntent
			}


			when(result_code){
				Activity.RESULT_OK -> {
					val urls = QmlApi.instance.getFileUrisFromIntent(result_data)
					if(urls.isEmpty()){
						importDone(cObjectPointer, RESULT_ERROR, "")
						return@startIntent
					}

					//Only the first selected file is imported
					val uri = urls[0]
					val fileObj = UriWrapper(QmlApi.instance, uri)
					var path = fileObj.filePath
					// No direct file path is available for this URI, so its stream is copied into
					// the cache PendingUploads folder and that copy's path is reported. The toast
					// is posted to the UI thread because toasts must be shown from there.
					if(path == null){
						QmlApi.instance.runOnUiThread {
							Toast.makeText(QmlApi.instance, QmlApi.Translated.PREPARING_UPLOAD, Toast.LENGTH_SHORT).show()
						}
						QmlApi.ld("Writing uri %s to file", fileObj.uri())
						path = try {
							fileObj.writeStreamToFolder(File(QmlApi.cacheDirPath, "PendingUploads"))
						}catch (e: Exception){
							e.printStackTrace()
							//If uri couldn't be opened; user may have disconnected the sdcard, etc. while selecting file
							importDone(cObjectPointer, RESULT_ERROR, "")
							return@startIntent
						}
						QmlApi.ld("Saved uri to file %s", path)
					}

					QmlApi.ld("Import finished for file %s", path)
					importDone(cObjectPointer, RESULT_OK, path)
				}
				Activity.RESULT_CANCELED -> {
					importDone(cObjectPointer, RESULT_CANCELED, "")
				}
				else -> {
					QmlApi.ld("get-content intent returned non-ok code (%d)!", result_code)
					importDone(cObjectPointer, RESULT_ERROR, "")
				}
			}
		}
	}
}
