/*
 * Helpers that classify media, choose compression and report download state.
 */
package app.quanonex.church.model

import android.graphics.Bitmap

fun Media.isVideo(): Boolean = this is Video || this is LocalVideo

val LocalImageOrVideo.compressFormat: Bitmap.CompressFormat
    get() = when (mimeType) {
        MimeType.PNG -> Bitmap.CompressFormat.PNG
        else -> Bitmap.CompressFormat.JPEG
    }

/**
 * Progress 0 or 100 counts as not downloading.
 */
val RemotePdf.isDownloading: Boolean
    get() = this.downloadProgress in 1..99
