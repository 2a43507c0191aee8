/*
 * Describes a local video: the shared image-or-video fields, overridden and passed to the parent
 * constructor, plus a duration.
 */
package app.quanonex.church.model

import android.net.Uri

data class LocalVideo(
    override val bucketName: String,
    override val name: String,
    override val mimeType: MimeType,
    override val uri: Uri,
    override val dateTakenInMillis: Long,
    override val width: Int,
    override val height: Int,
    val duration: Long
) : LocalImageOrVideo(bucketName, name, mimeType, uri, dateTakenInMillis, width, height)
