package app.quanonex.church.model

import app.quanonex.church.linkpreview.LinkPreviewResponse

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

/**
 * The preview in the form the link preview views show; a preview without a title shows its URL.
 */
fun LinkPreview.toWebLinkPreviewResponse(): LinkPreviewResponse =
    LinkPreviewResponse(originalUrl ?: url, url, title ?: url, description, imageUrl)

/**
 * The preview in the form it is stored with a post or fundraiser.
 */
fun LinkPreviewResponse.toLinkPreview(): LinkPreview =
    LinkPreview(url, title, description, imageUrl, originalUrl)
