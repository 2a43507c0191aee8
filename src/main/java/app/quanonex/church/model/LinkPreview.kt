package app.quanonex.church.model

/**
 * A web link preview as stored with a post or fundraiser.
 */
data class LinkPreview(
    val url: String,
    val title: String?,
    val description: String?,
    val imageUrl: String?,
    val originalUrl: String? = null
)
