package app.quanonex.church.cropphoto

import android.net.Uri
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.MimeType

/**
 * A LocalImage in the form the crop page passes it in JSON (its parameters and its result).
 */
data class CropImageItem(
    val bucketName: String,
    val name: String,
    val mimeType: MimeType,
    val uri: Uri,
    val dateTakenInMillis: Long,
    val width: Int,
    val height: Int
)

fun LocalImage.toCropImageItem(): CropImageItem =
    CropImageItem(bucketName, name, mimeType, uri, dateTakenInMillis, width, height)

fun CropImageItem.toLocalImage(): LocalImage =
    LocalImage(bucketName, name, mimeType, uri, dateTakenInMillis, width, height)
