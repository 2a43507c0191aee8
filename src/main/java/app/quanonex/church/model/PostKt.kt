@file:JvmName("PostKt")

package app.quanonex.church.model

import app.quanonex.church.post.SharedGroup
import app.quanonex.church.post.toSharedGroup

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

