package app.quanonex.church.model

import android.net.Uri

/**
 * A picture or video on the device; width and height are its image size.
 */
sealed class LocalImageOrVideo(
    open val bucketName: String,
    open val name: String,
    open val mimeType: MimeType,
    open val uri: Uri,
    open val dateTakenInMillis: Long,
    open val width: Int,
    open val height: Int
) : ImageOrVideo(width, height)
