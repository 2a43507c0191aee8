/*
 * Classifies every post into exactly one PostRowType, the kind of row it is shown as.
 */
package app.quanonex.church.post.rows

import app.quanonex.church.model.Post
import app.quanonex.church.model.PostContentType
import app.quanonex.church.model.hasCharities
import app.quanonex.church.model.hasFundraiser
import app.quanonex.church.model.hasImagesAndVideos
import app.quanonex.church.model.hasLinkPreviews
import app.quanonex.church.model.hasPdfs
import app.quanonex.church.model.hasSharedGroup
import app.quanonex.church.model.hasSharedPost

val Post.rowType: PostRowType
    get() {
        // The first match wins, so order sets priority. A post with both images and a PDF becomes
        // IMAGES_AND_VIDEOS, and a loading indicator wins over any content. Posts matching nothing
        // fall back to MESSAGE_ONLY.
        return when {
            isLoadingIndicator -> PostRowType.LOADING
            hasImagesAndVideos -> PostRowType.IMAGES_AND_VIDEOS
            hasPdfs -> PostRowType.PDFS
            hasLinkPreviews -> PostRowType.LINK_PREVIEWS
            hasCharities -> PostRowType.CHARITIES
            hasFundraiser -> PostRowType.FUNDRAISER
            hasSharedPost -> PostRowType.SHARED_POST
            hasSharedGroup -> PostRowType.SHARED_GROUP
            contentType == PostContentType.DISCOVER_GROUPS -> PostRowType.SHARED_DISCOVER_GROUPS
            else -> PostRowType.MESSAGE_ONLY
        }
    }

/**
 * There is one entry per row kind, and rowType can return every entry.
 */
enum class PostRowType {
    LOADING,
    IMAGES_AND_VIDEOS,
    PDFS,
    LINK_PREVIEWS,
    CHARITIES,
    FUNDRAISER,
    SHARED_POST,
    SHARED_GROUP,
    SHARED_DISCOVER_GROUPS,
    MESSAGE_ONLY,
}
