/*
 * Hosts the document editor activity and sets up the editing library before the base activity is
 * created. onCreate applies process-wide options and handlers once, reads the intent extras,
 * creates a temporary folder and binds an interprocess service. The service's messenger is
 * published on SecureDataLeakHandlers, and it is cleared again on disconnect or destroy.
 * Permission results flow through pendingPermissionHandlers, which holds only the latest
 * granted/denied pair. Intent extras can close the activity, block screenshots, set the media
 * picker pointer and fill the STR strings, and onNewIntent repeats that handling.
 */
package com.alteria.secureoffice

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Messenger
import android.view.WindowManager
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.artifex.solib.ArDkLib
import com.artifex.solib.ConfigOptions
import com.artifex.solib.FileUtils
import com.artifex.solib.SOLib
import com.artifex.solib.SOPreferences
import com.artifex.sonui.editor.NUIActivity
import com.artifex.sonui.editor.Utilities
import com.alteria.nativecomponents.QmlApi
import java.io.File
import kotlin.reflect.KMutableProperty
import kotlin.reflect.full.memberProperties

/**
 * Activity hosting the Secure Office editor.
 */
class SecureEditor : NUIActivity(), ActivityCompat.OnRequestPermissionsResultCallback {
	companion object {
		/**
		 * Kept in the companion so setupApplicationSpecifics configures the library once per
		 * process rather than once per activity instance.
		 */
		private var isSetup = false

		const val TMP_FILES_FOLDER = "so_tmp_files"
	}

	/**
	 * Each request replaces this pair and nothing clears it after a result. The nested storage
	 * request works because it starts inside the camera handler, after the camera result has been
	 * delivered.
	 */
	private var pendingPermissionHandlers: Pair<() -> Unit, () -> Unit>? = null

	private var mTDServiceBound = false

	private val mTDServiceConnection = object : ServiceConnection {
		override fun onServiceConnected(name: ComponentName, service: IBinder) {
			QmlApi.ld("Service connected")
			// The messenger is stored only when SecureDataLeakHandlers is the installed handler
			// type.
			if (Utilities.getDataLeakHandlers() is SecureDataLeakHandlers) {
				SecureDataLeakHandlers.mTDService = Messenger(
					service
				)
			}
		}

		override fun onServiceDisconnected(name: ComponentName) {
			QmlApi.ld("Service disconnected")
			if (Utilities.getDataLeakHandlers() is SecureDataLeakHandlers) {
				SecureDataLeakHandlers.mTDService = null
			}
		}
	}

	private fun runWithPermission(
		permission: String,
		grantedHandler: () -> Unit,
		deniedHandler: () -> Unit = {}
	) {
		pendingPermissionHandlers = Pair(grantedHandler, deniedHandler)
		// The request code is always 0, and onRequestPermissionsResult ignores it, acting on
		// whichever handler pair is pending.
		ActivityCompat.requestPermissions(this, arrayOf(permission), 0)
	}

	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<out String>,
		grantResults: IntArray
	) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		val (whenGranted, whenDenied) = pendingPermissionHandlers ?: return
		// An empty result array, as from an interrupted request, runs neither handler. Only the
		// first permission's result is checked.
		if (grantResults.isNotEmpty()) {
			if (grantResults[0] == PERMISSION_GRANTED) {
				whenGranted()
			} else {
				whenDenied()
			}
		}
	}

	val tmpFilesPath: String
		get() = File(filesDir, TMP_FILES_FOLDER).absolutePath

	private fun setupApplicationSpecifics() {
		if (!isSetup) {
			val options = ConfigOptions()
			options.setUsePersistentFileState(false)
			options.setShareEnabled(false)
			options.setOpenInEnabled(false)
			options.setOpenPdfInEnabled(false)
			options.setFormFillingEnabled(true)
			// Opaque blue in ARGB.
			options.setDefaultPdfInkAnnotationDefaultLineColor(0xFF0000FF.toInt())
			options.setDefaultPdfInkAnnotationDefaultLineThickness(1.5f)
			ArDkLib.setAppConfigOptions(options)
			Utilities.setDataLeakHandlers(SecureDataLeakHandlers())
			SOPreferences.setPersistentStorage(PersistentStorage())
			SOLib.setClipboardHandler(ClipboardHandler())
			isSetup = true
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		QmlApi.ld("onCreate")
		// These steps run before super.onCreate, so the library options, handlers and extras are
		// applied before the base activity initialises.
		setupApplicationSpecifics()
		handleIntentExtras(intent.extras)

		FileUtils.init(this)

		super.onCreate(savedInstanceState)

		// Folder in our local files dir to copy things to
		val tmpFiles = File(filesDir, TMP_FILES_FOLDER)
		if (!tmpFiles.exists())
			if (!tmpFiles.mkdir())
				QmlApi.le("Error: unable to create temporary file folder")

		// Plugin the mTDService
		try {
			// The service class is loaded by name at runtime. If it is absent, the exception is
			// caught and no binding is attempted.
			val serviceClass =
				classLoader.loadClass("com.alteria.nativecomponents.JInterprocessService")
			QmlApi.ld("Attempting to bind service")
			mTDServiceBound = bindService(Intent(this, serviceClass), mTDServiceConnection, BIND_AUTO_CREATE)
			if (!mTDServiceBound) {
				QmlApi.ld("Unable to bind to service!")
			}
		} catch (e: ClassNotFoundException) {
			e.printStackTrace()
		}

		// Storage is requested only after camera access is granted. Denying either permission
		// shows a toast and finishes the activity.
		runWithPermission(
			Manifest.permission.CAMERA,
			{
				// Storage permission only used pre-Android 13
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {

					runWithPermission(
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						{ /* granted */ },
						{
							runOnUiThread {
								Toast.makeText(
									this,
									STR.STORAGE_PERMISSION_REQUIRED ?: "Storage permission required!",
									Toast.LENGTH_SHORT
								)
									.show()
							}
							finish()
						})

				}
			},
			{
				runOnUiThread {
					Toast.makeText(
						this,
						STR.CAMERA_PERMISSION_REQUIRED ?: "Camera permission required!",
						Toast.LENGTH_SHORT
					)
						.show()
				}
				finish()
			})
	}

	override fun onStart() {
		QmlApi.ld("onStart")
		super.onStart()
	}

	override fun onNewIntent(intent: Intent) {
		setIntent(intent)
		handleIntentExtras(intent.extras)
		super.onNewIntent(intent)
	}

	override fun onPause() {
		QmlApi.ld("onPause")
		super.onPause()
	}

	override fun onDestroy() {
		QmlApi.ld("onDestroy")
		super.onDestroy()

		if (Utilities.getDataLeakHandlers() is SecureDataLeakHandlers) {
			// Unbinds whenever onCreate bound the service, connected or not.
			if (mTDServiceBound) {
				QmlApi.ld("unbinding tdservice")
				unbindService(mTDServiceConnection)
				SecureDataLeakHandlers.mTDService = null
			}
		}
	}

	private fun handleIntentExtras(extras: Bundle?) {
		// A null bundle leaves every setting unchanged.
		extras ?: return

		// Close request
		if (extras.getBoolean("request_close", false)) {
			// finish() does not return early here, so the remaining extras are still applied.
			QmlApi.ld("Got request to close activity")
			finish()
		}

		// allow/disallow the screen to be screenshot
		if (!extras.getBoolean("allow_screenshots", true)) {
			window.setFlags(
				WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE
			)
		}

		// A pointer to the media picker
		mMediaPickerPointer = extras.getLong("media_picker", 0)

		try {
			// init throws at the first missing string. Catching it keeps any values already set,
			// whether by this call or by earlier intents.
			STR.init(extras)
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	object STR {
		var ERROR_DIALOG_TITLE: String? = null
		var SAVEAS_DIALOG_TITLE: String? = null
		var STORAGE_PERMISSION_REQUIRED: String? = null
		var CAMERA_PERMISSION_REQUIRED: String? = null
		var UPLOAD_ERROR: String? = null

		fun init(strings: Bundle) {
			// Each mutable property is set from the bundle string whose key equals the property
			// name, and INSTANCE is skipped by name.
			this::class.memberProperties.forEach { prop ->
				if (prop.name != "INSTANCE" && prop is KMutableProperty<*>) {
					prop.setter.call(
						this,
						strings.getString(prop.name) ?: throw Exception("No value for ${prop.name}")
					)
				}
			}
		}
	}
}
