@file:JvmName("PostKt")

package app.quanonex.church.model

import android.content.Context
import app.quanonex.church.R
import app.quanonex.church.common.extension.datetime.getIsoString
import app.quanonex.church.common.extension.datetime.now
import app.quanonex.church.post.SharedGroup
import app.quanonex.church.post.toSharedGroup
import java.util.UUID

/**
 * The post this post shares, if any.
 */
fun Post.getSharedPost(): Post? = sharedPost.firstOrNull()

/**
 * The id of the post's system notification: the same as its push payload's, so either side can
 * cancel it.
 */
val Post.notificationId: Int
    get() = _id.hashCode()

/**
 * A post that is on the server and is being edited, as opposed to a concept not yet sent.
 */
val Post.isExistingButEditingPost: Boolean
    get() = isEditing && !isConcept

/**
 * Read as far as the server knows: it carries no unread post-placed notification.
 */
val Post.isRead: Boolean
    get() = postPlacedInGroupNotificationId == null

/**
 * Returns post with its shared group updated: the one on post itself, or else the one on the post
 * it shares. isRemoved drops the group (it was deleted); newGroup refreshes its name, description,
 * image and member count; a null groupMemberState or isLoading keeps the current value.
 */
fun Post.Companion.updateSharedGroup(
    post: Post,
    isRemoved: Boolean = false,
    groupMemberState: GroupMemberState? = null,
    newGroup: Group? = null,
    isLoading: Boolean? = null
): Post {
    val updateSharedGroup = { sharedGroup: SharedGroup? ->
        if (isRemoved || sharedGroup == null) null
        else (newGroup?.toSharedGroup() ?: sharedGroup).copy(
            groupMemberState = groupMemberState ?: sharedGroup.groupMemberState,
            isLoading = isLoading ?: sharedGroup.isLoading
        )
    }

    val sharedPost = post.getSharedPost()
    return if (post.sharedGroupId == null && sharedPost?.sharedGroupId != null) {
        val updatedSharedPost = sharedPost.copy(sharedGroup = updateSharedGroup(sharedPost.sharedGroup))
        post.copy(sharedPost = listOf(updatedSharedPost))
    } else {
        post.copy(sharedGroup = updateSharedGroup(post.sharedGroup))
    }
}

/**
 * The post's pictures and videos in the order they are shown: the uploaded ones, then the ones
 * still on the device (a concept or a post being edited).
 */
val Post.imagesAndVideos: List<ImageOrVideo>
    get() = images + videos + localImages + localVideos

val Post.hasImagesAndVideos: Boolean
    get() = imagesAndVideos.isNotEmpty()

val Post.hasPdfs: Boolean
    get() = pdfs.isNotEmpty() || localPdfs.isNotEmpty()

val Post.hasLinkPreviews: Boolean
    get() = linkPreviews.isNotEmpty()

/**
 * A giving post without a fundraiser asks for gifts to the church's charities.
 */
val Post.hasCharities: Boolean
    get() = contentType == PostContentType.GIVING && fundraiser == null

val Post.hasFundraiser: Boolean
    get() = fundraiser != null

/**
 * True also when the shared post has been deleted: the row then shows that it was.
 */
val Post.hasSharedPost: Boolean
    get() = sharedPostId != null

/**
 * True also when the shared group has been deleted: the view then shows that it was.
 */
val Post.hasSharedGroup: Boolean
    get() = sharedGroupId != null

/**
 * The text shown for the post in the given church's app.
 */
@Suppress("UNUSED_PARAMETER")
fun Post.message(context: Context, church: Church): String? = message

/**
 * The name shown above a post: its creator's, or for a group or feed post without one, the group's
 * (a deleted user's post says so).
 */
fun Post.creatorName(context: Context): String = creatorName
    ?: if (type == PostType.USER) context.getString(R.string.deleted_user) else groupName

/**
 * A client-side concept of the post being written by the signed-in user in group: it shows in the
 * group's posts until the upload's result takes its place. The id is random, so concepts in
 * flight don't replace one another; the shared post and group also give the ids sent on create.
 */
fun createConceptPost(
    group: Group,
    authorId: String,
    authorName: String,
    authorImage: Image?,
    fundraiser: PostFundraiser?,
    sharedPost: Post?,
    sharedGroup: SharedGroup?,
    contentType: PostContentType,
    message: String?,
    linkPreviews: List<LinkPreview>,
    localVideos: List<LocalVideo>,
    localImages: List<LocalImage>,
    localPdfs: List<LocalPdf>
): Post {
    val createdAt = now.getIsoString()
    return Post(
        _id = UUID.randomUUID().toString(),
        type = PostType.USER,
        contentType = contentType,
        groupId = group._id,
        groupName = group.name,
        creatorId = authorId,
        creatorName = authorName,
        creatorImage = authorImage,
        message = message,
        linkPreviews = linkPreviews,
        fundraiser = fundraiser,
        sharedPostId = sharedPost?._id,
        sharedPost = listOfNotNull(sharedPost),
        sharedGroupId = sharedGroup?.id,
        sharedGroup = sharedGroup,
        createdAt = createdAt,
        updatedAt = createdAt,
        isConcept = true,
        localImages = localImages,
        localVideos = localVideos,
        localPdfs = localPdfs
    )
}

/**
 * Any difference in the timestamp strings counts as an edit, as for comments.
 */
val Post.isEdited: Boolean
    get() = createdAt != updatedAt
