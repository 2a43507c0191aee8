package app.quanonex.church.model

/**
 * Anything shown as a picture: remote images and videos, and local ones before upload.
 */
sealed class ImageOrVideo(
    open val imageWidth: Int,
    open val imageHeight: Int
) : Media()
