/*
 * A Pdf with storage keys and size, plus mutable local uri and download progress.
 */
package app.quanonex.church.model

import android.net.Uri

data class RemotePdf(
    override val name: String,
    val key: String,
    val imageKey: String,
    val size: Long,
    var uri: Uri? = null,
    var downloadProgress: Int = 0
) : Pdf(name)
