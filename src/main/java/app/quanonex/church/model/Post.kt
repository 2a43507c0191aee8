package app.quanonex.church.model

import app.quanonex.church.post.SharedGroup

/**
 * A post as the server sends it, plus the client-only state of a post being written, compressed
 * or uploaded (isConcept to exception), which the server never sends.
 */
data class Post(
    val _id: String,
    val type: PostType,
    val contentType: PostContentType = PostContentType.NORMAL,
    val groupId: String,
    val groupName: String,
    val creatorId: String? = null,
    val creatorName: String? = null,
    val creatorImage: Image? = null,
    val message: String? = null,
    val images: List<Image> = emptyList(),
    val videos: List<Video> = emptyList(),
    val pdfs: List<RemotePdf> = emptyList(),
    val linkPreviews: List<LinkPreview> = emptyList(),
    val fundraiser: PostFundraiser? = null,
    val sharedPostId: String? = null,
    /**
     * Holds the shared post, if any: at most one element.
     */
    val sharedPost: List<Post> = emptyList(),
    val sharedGroupId: String? = null,
    val sharedGroup: SharedGroup? = null,
    val numberOfComments: Int = 0,
    val canEdit: Boolean = false,
    val isFirstInGroup: Boolean = false,
    val postPlacedInGroupNotificationId: String? = null,
    val createdAt: String,
    val updatedAt: String,
    val isConcept: Boolean = false,
    val isEditing: Boolean = false,
    val isLoadingIndicator: Boolean = false,
    val hasStartedUploading: Boolean = false,
    val uploadProgress: Int = 0,
    val localImages: List<LocalImage> = emptyList(),
    val localVideos: List<LocalVideo> = emptyList(),
    val localPdfs: List<LocalPdf> = emptyList(),
    /**
     * Keyed by the sealed Media, which Moshi can't read or write, so it is never serialised.
     */
    @Transient val compressProgressByMedia: Map<Media, Int> = emptyMap(),
    val exception: Exception? = null
) {
    companion object
}
