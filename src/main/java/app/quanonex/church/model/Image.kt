package app.quanonex.church.model

/**
 * An uploaded image; both keys are file keys on the CDN.
 */
data class Image(
    val key: String,
    val thumbnailKey: String,
    override val imageWidth: Int = 0,
    override val imageHeight: Int = 0
) : ImageOrVideo(imageWidth, imageHeight)
