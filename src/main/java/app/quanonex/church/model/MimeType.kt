package app.quanonex.church.model

/**
 * Media types the app handles; value is the MIME type string.
 */
enum class MimeType(val value: String) {
    JPEG("image/jpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    MP4("video/mp4"),
    PDF("application/pdf")
}
