package app.quanonex.church.choosemedia

import android.net.Uri
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.LocalImageOrVideo
import app.quanonex.church.model.LocalVideo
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

/**
 * An item with a duration is a video; any other is an image.
 */
fun ChooseMediaItem.toLocalImageOrVideo(): LocalImageOrVideo =
    if (duration != null) {
        LocalVideo(bucketName, name, mimeType, uri, dateTakenInMillis, width, height, duration)
    } else {
        LocalImage(bucketName, name, mimeType, uri, dateTakenInMillis, width, height)
    }

fun List<ChooseMediaItem>.toLocalImagesOrVideos(): List<LocalImageOrVideo> = map { it.toLocalImageOrVideo() }

fun LocalImageOrVideo.toChooseMediaItem(): ChooseMediaItem =
    ChooseMediaItem(bucketName, name, mimeType, uri, dateTakenInMillis, width, height, (this as? LocalVideo)?.duration)

fun List<LocalImageOrVideo>.toChooseMediaItems(): List<ChooseMediaItem> = map { it.toChooseMediaItem() }
