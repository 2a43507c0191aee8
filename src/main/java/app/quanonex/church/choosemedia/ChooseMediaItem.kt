package app.quanonex.church.choosemedia

import android.net.Uri
import app.quanonex.church.model.MimeType

/**
 * A picture or video on the device (LocalImage or LocalVideo) in the form the choose-media page
 * passes it in JSON; duration is set for a video only.
 */
data class ChooseMediaItem(
    val bucketName: String,
    val name: String,
    val mimeType: MimeType,
    val uri: Uri,
    val dateTakenInMillis: Long,
    val width: Int,
    val height: Int,
    val duration: Long? = null
)
