package com.alteria.secureoffice

import android.app.Activity
import com.artifex.solib.ConfigOptions
import com.artifex.solib.FileUtils
import com.artifex.sonui.editor.SODataLeakHandlers
import java.io.File
import java.io.IOException

/**
 * Base of the app's data leak handlers: it prepares the folder that Save As writes into.
 */
abstract class DataLeakHandlers : SODataLeakHandlers {
    @Throws(IOException::class)
    override fun initDataLeakHandlers(activity: Activity, cfgOpts: ConfigOptions) {
        val dataLeakFolder = File(FileUtils.getTempPathRoot(activity), "dataleak")
        if (!dataLeakFolder.isDirectory && !dataLeakFolder.mkdirs())
            throw IOException("Unable to create ${dataLeakFolder.absolutePath}")
    }
}
