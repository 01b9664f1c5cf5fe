package com.alteria.nativecomponents

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Messenger

/**
 * Bound by the editor: message 1 carries a saved file (param_path) and the media picker request it
 * answers (media_picker, 0 for none).
 */
class JInterprocessService : Service() {
    private val messenger = Messenger(Handler(Looper.getMainLooper()) { msg ->
        if (msg.what != 1) return@Handler false
        val path = msg.data.getString("param_path") ?: return@Handler true
        val mediaPicker = msg.data.getLong("media_picker", 0)
        if (mediaPicker == 0L)
            JFileExporter.uploadFileVersion(path)
        else
            JMediaPicker.importDone(mediaPicker, JMediaPicker.RESULT_OK, path)
        true
    })

    override fun onBind(intent: Intent): IBinder = messenger.binder
}
