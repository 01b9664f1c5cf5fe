package com.alteria.nativecomponents

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object JThumbnails {
    /**
     * The bitmap encoded as PNG, the bytes the native side turns back into an image.
     */
    fun getBytes(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }
}

fun Int.toBoolean(): Boolean = this != 0
