/*
 * Describes a local PDF by URI, size and type, optionally with a bitmap or exception.
 */
package app.quanonex.church.model

import android.graphics.Bitmap
import android.net.Uri

data class LocalPdf(
    override val name: String,
    val mimeType: MimeType,
    val uri: Uri,
    val size: Long,
    val bitmap: Bitmap? = null,
    val exception: Exception? = null
) : Pdf(name)
