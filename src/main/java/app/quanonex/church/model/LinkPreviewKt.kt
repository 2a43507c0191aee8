@file:JvmName("LinkPreviewKt")

package app.quanonex.church.model

import app.quanonex.church.linkpreview.LinkPreviewResponse

/**
 * A stored link preview in the form the link-preview views show. A preview stored without its
 * original url shows under its url, and one without a title with an empty title.
 */
fun LinkPreview.toWebLinkPreviewResponse(): LinkPreviewResponse =
    LinkPreviewResponse(originalUrl ?: url, url, title.orEmpty(), description, imageUrl)

/**
 * A fetched link preview in the form it is stored with a post or fundraiser.
 */
fun LinkPreviewResponse.toLinkPreview(): LinkPreview =
    LinkPreview(url, title, description, imageUrl, originalUrl)
