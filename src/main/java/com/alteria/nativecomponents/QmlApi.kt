package com.alteria.nativecomponents

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.FrameLayout
import java.io.File

/**
 * Launcher activity of the Qt program: the native side runs inside it and calls the components of
 * this package through it.
 */
class QmlApi : Activity() {
    companion object {
        private const val TAG = "QmlApi"

        lateinit var instance: QmlApi

        fun ld(f: String, vararg args: Any?) {
            Log.d(TAG, if (args.isEmpty()) f else String.format(f, *args))
        }

        fun le(f: String, vararg args: Any?) {
            Log.e(TAG, if (args.isEmpty()) f else String.format(f, *args))
        }

        val apiLevel: Int
            get() = Build.VERSION.SDK_INT

        val fileProviderAuthority: String
            get() = instance.packageName + ".fileprovider"

        var useDeprecatedFileUri = false

        var allowScreenshots = true

        val cacheDirPath: String
            get() = instance.cacheDir.absolutePath
    }

    /**
     * Texts shown by the components, set by the native side in the user's language.
     */
    object Translated {
        var PREPARING_UPLOAD = "Preparing upload..."
    }

    private val permissionHandlers = HashMap<Int, Pair<() -> Unit, () -> Unit>>()
    private val intentCallbacks = HashMap<Int, (Int, Intent?) -> Unit>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        val info = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA)
        System.loadLibrary(info.metaData.getString("android.app.lib_name"))
        if (apiLevel >= 26) {
            val channel = NotificationChannel(JFileWatcher.CHANNEL_ID, "File monitoring", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
        setContentView(FrameLayout(this))
        if (savedInstanceState == null) uploadSentFiles(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        uploadSentFiles(intent)
    }

    override fun onResume() {
        super.onResume()
        // Back from the app that edited a file opened with openInApplication.
        JFileWatcher.syncAndClose()
    }

    /**
     * Files shared with the app (ACTION_SEND / ACTION_SEND_MULTIPLE) go to the host's upload.
     */
    private fun uploadSentFiles(intent: Intent?) {
        if (intent?.action != Intent.ACTION_SEND && intent?.action != Intent.ACTION_SEND_MULTIPLE) return
        val paths = getFileUrisFromIntent(intent).mapIndexedNotNull { index, uri ->
            val file = UriWrapper(this, uri)
            try {
                file.filePath ?: file.writeStreamToFolder(File(cacheDirPath, "PendingUploads"), index)
            } catch (e: Exception) {
                le("Unable to read shared file %s", uri)
                null
            }
        }
        if (paths.isNotEmpty()) JFileExporter.uploadFiles(paths.toTypedArray())
    }

    fun appMetadata(): Bundle =
        packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData

    fun clearFolderContents(folder: File?) {
        folder?.listFiles()?.forEach { it.deleteRecursively() }
    }

    fun hasPermission(permissions: Array<out String?>): Boolean =
        permissions.filterNotNull().all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Runs granted at once when every permission is held; otherwise asks for them and runs granted
     * or denied when the answer for requestCode comes.
     */
    fun runWithPermission(requestCode: Int, permissions: Array<out String?>, granted: () -> Unit, denied: () -> Unit = {}) {
        if (hasPermission(permissions)) {
            granted()
            return
        }
        permissionHandlers[requestCode] = Pair(granted, denied)
        requestPermissions(permissions.filterNotNull().toTypedArray(), requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val (granted, denied) = permissionHandlers.remove(requestCode) ?: return
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) granted() else denied()
    }

    /**
     * Starts intent for a result, which goes to callback as (resultCode, data).
     */
    fun startIntent(requestCode: Int, intent: Intent, callback: (Int, Intent?) -> Unit) {
        intentCallbacks[requestCode] = callback
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        intentCallbacks.remove(requestCode)?.invoke(resultCode, data)
    }

    /**
     * The intent's data, its EXTRA_STREAM (one URI or a list) and its clip data, each URI once.
     * EXTRA_STREAM is read with the untyped getters: the typed ones exist from API 33 only.
     */
    @Suppress("DEPRECATION")
    fun getFileUrisFromIntent(intent: Intent): List<Uri> {
        val uris = LinkedHashSet<Uri>()
        intent.data?.let { uris.add(it) }
        intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let { uris.addAll(it) }
            ?: intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { uris.add(it) }
        intent.clipData?.let { clip ->
            for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let { uris.add(it) }
        }
        return uris.toList()
    }
}
