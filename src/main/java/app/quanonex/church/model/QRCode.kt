/*
 * QR code URL and keys; extension comes from imageKey's last dot-separated part.
 */
package app.quanonex.church.model

data class QRCode(
    val url: String,
    val imageKey: String,
    val thumbnailKey: String
)

fun QRCode.getExtension(): String = ".${imageKey.split(".").lastOrNull() ?: "png"}"
