/*
 * Lets the editor copy and paste text through the system clipboard. initClipboardHandler fetches
 * the ClipboardManager from the activity. Until it has run, the put method does nothing, the get
 * method returns null and the check returns false.
 */
package com.alteria.secureoffice

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import com.artifex.solib.SOClipboardHandler

/**
 * Copy and paste of the editor, through the system clipboard.
 */
class ClipboardHandler : SOClipboardHandler {
    private var clipboard: ClipboardManager? = null

    override fun initClipboardHandler(activity: Activity) {
        clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    override fun putPlainTextToClipboard(text: String?) {
        clipboard?.setPrimaryClip(ClipData.newPlainText("text", text))
    }

    /**
     * Only the first item of the primary clip is read. An empty clip gives null, and so does a
     * first item that holds no text.
     */
    override fun getPlainTextFromClipboard(): String? =
        clipboard?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()

    override fun clipboardHasPlaintext(): Boolean =
        clipboard?.primaryClipDescription?.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) == true
}
