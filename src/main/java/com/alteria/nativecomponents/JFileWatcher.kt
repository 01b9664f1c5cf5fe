/*
 * Keeps a private copy of a file edited outside the app in step with that file, and uploads the
 * copy as a new version when asked. beginWatching starts this service with the file's URI, and
 * onStartCommand swaps in a new FileChangeObserver on the file's parent directory. The observer
 * reacts only to events for that file's name, copies the external file into the internal openFiles
 * folder after a write, and marks the copy as pending. syncAndClose, or onDestroy below API 26,
 * uploads the pending copy and stops watching. The single observer lives in the companion object,
 * so every service start shares it.
 */
package com.alteria.nativecomponents

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.FileObserver
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.IOException

class JFileWatcher : Service() {
	companion object {
		val CHANNEL_ID = "qml_file_monitoring"
		const val OPEN_FILES_FOLDER = "openFiles"

		/**
		 * Null whenever no file is being watched; replaced on each start command and cleared by
		 * syncAndClose.
		 */
		private var fileObserver: FileChangeObserver? = null

		/**
		 * On API 26+ a service started with startForegroundService must call startForeground soon
		 * after, which onStartCommand does.
		 */
		fun beginWatching(fileUri: Uri) {
			val serviceIntent = Intent(QmlApi.instance, JFileWatcher::class.java)
			serviceIntent.data = fileUri
			if(QmlApi.apiLevel >= 26)     //Android 8+
				QmlApi.instance.startForegroundService(serviceIntent)
			else
				QmlApi.instance.startService(serviceIntent)
		}

		/**
		 * Uploads before stopping so that a copy made after the last upload is not lost. The
		 * service is stopped here only on API 26+; below that, cleanup runs from onDestroy.
		 */
		fun syncAndClose(){
			fileObserver?.apply {
				uploadChanges()
				stopWatching()
			}
			fileObserver = null
			if(QmlApi.apiLevel >= 26) {
				QmlApi.instance.stopService(Intent(QmlApi.instance, JFileWatcher::class.java))
			}
		}
	}

	override fun onBind(intent: Intent): IBinder? {
		return null
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		intent?.apply {
			// Required because on these versions the service was launched with
			// startForegroundService.
			if(QmlApi.apiLevel >= 26) {    //Android 8.0+ (oreo+) specific code
				startForeground(1, NotificationCompat.Builder(this@JFileWatcher, CHANNEL_ID)
					.setContentTitle("")
					.setContentText("").build())
			}

			// Throws IllegalStateException if the intent carries no URI or the URI has no path.
			val path = checkNotNull(checkNotNull(data).path)

			fileObserver?.apply {
				//Sync and close the current file before watching a new one; the service goes on
				uploadChanges()
				stopWatching()
			}

			fileObserver = FileChangeObserver(path)
			fileObserver?.startWatching()
		}
		// If the system recreates the service, the intent can be null, so the block above is
		// skipped and no new observer is made.
		return START_STICKY;
	}

	override fun onDestroy() {
		QmlApi.ld("onDestroy")
		if(QmlApi.apiLevel < 26){
			syncAndClose()
		}
		super.onDestroy()
	}


	/**
	 * Watches the parent directory rather than the file, so a save that replaces the file still
	 * reports events; each event's path is the child's name.
	 */
	private inner class FileChangeObserver(externalFilePath: String) : FileObserver(File(externalFilePath).parent) {
		private val externalFile: File = File(externalFilePath)
		/**
		 * Named after the external file only, so files with the same name from different folders
		 * share one internal copy.
		 */
		private val internalFile: File = File(QmlApi.instance.filesDir, OPEN_FILES_FOLDER + File.separator + externalFile.name) //The app can only access it's inner files so we maintain a local copy

		/**
		 * Set by MODIFY and cleared after a successful copy.
		 */
		private var fileModified = false
		/**
		 * True while the internal copy is newer than the last uploaded version.
		 */
		private var pendingChanges = false

		init{
			// mkdir creates one level only. A failure is only logged, and later copies then fail
			// with an IOException that is caught.
			checkNotNull(internalFile.parentFile).apply {
				if(!this.exists()){
					val mkdirSuccess = mkdir()
					if(!mkdirSuccess)
						QmlApi.le("Unable to create '$OPEN_FILES_FOLDER' folder in the internal cache directory")
				}
			}

			QmlApi.ld("Creating observer for path '%s' (internal file: '%s')", externalFile.parent ?: "unknown path", internalFile.absolutePath)
		}

		override fun startWatching() {
			super.startWatching()
			QmlApi.ld("starting observer for path '%s'", externalFile.parent ?: "unknown path")
		}

		override fun stopWatching() {
			QmlApi.ld("stopping observer for path '%s'", externalFile.parent ?: "unknown path")
			super.stopWatching()
		}

		override fun onEvent(event: Int, path: String?) {
			// Other files in the watched directory are ignored by name comparison.
			if (path == null || internalFile.name != path) {
				return
			}

			QmlApi.ld("got event: %s", eventToString(event))

			var uploadFile = false
			//Upload file on any of the following events:
			when(event){
				FileObserver.MODIFY -> fileModified = true  //Only upload file on 'close' in case file is modified multiple times or if file is opened only for viewing
				FileObserver.CLOSE_WRITE -> uploadFile = fileModified
				// These copy even without a prior MODIFY, for example when an editor writes a temp
				// file and renames it over the original.
				FileObserver.MOVED_TO, FileObserver.CREATE -> uploadFile = true	//File is replaced or created in this dir
				FileObserver.DELETE	-> { QmlApi.ld("file deleted"); uploadFile = fileModified }
			}

			if(uploadFile){
				QmlApi.ld("File '%s' was modified!", path)
				updateInternalFile()
			}
		}


		/**
		 * Shares the observer's monitor with uploadChanges, because FileObserver delivers events
		 * on its own thread while uploads come from the service side.
		 */
		@Synchronized
		private fun updateInternalFile(){
			if(!externalFile.exists()){
				//User deleted the external file/moved it somewhere else so don't upload the changes
				QmlApi.ld("External file %s no longer exists!", externalFile.absolutePath)
				return
			}
			QmlApi.ld("copying external file %s to internal file %s", externalFile.absolutePath, internalFile.absolutePath)
			try {
				JFileExporter.copyFile(externalFile, internalFile)
				// Runs only after a successful copy, so after an IOException fileModified stays
				// true and the next CLOSE_WRITE retries the copy.
				fileModified = false
				pendingChanges = true   //only upload file version when modifications are made
			} catch (e: IOException) {
				e.printStackTrace()
			}

		}

		@Synchronized
		fun uploadChanges(){
			if(pendingChanges){
				QmlApi.ld("Uploading new file version from %s", internalFile.absolutePath)
				JFileExporter.uploadFileVersion(internalFile.absolutePath)
				pendingChanges = false
			}
		}

		/**
		 * Used only for the debug log in onEvent.
		 */
		private fun eventToString(event: Int): String {
			return when (event){
				FileObserver.ACCESS -> "ACCESS"
				FileObserver.MODIFY -> "MODIFY (something was written to a file in this dir)"
				FileObserver.CLOSE_WRITE -> "CLOSE_WRITE"
				FileObserver.CLOSE_NOWRITE -> "CLOSE_NOWRITE"
				FileObserver.OPEN -> "OPEN (something in this dir was opened)"
				FileObserver.MOVED_FROM -> "MOVED_FROM (something moved out of this dir)"
				FileObserver.MOVED_TO -> "MOVED_TO (something moved into this dir)"
				FileObserver.CREATE -> "CREATE (something was created in this dir)"
				FileObserver.DELETE -> "DELETE (something in dir was deleted)"
				FileObserver.DELETE_SELF -> "DELETE_SELF (dir was deleted)"
				FileObserver.MOVE_SELF -> "MOVE_SELF (dir was moved)"
				else ->	"unknown/other file event code"

			}
		}
	}
}
