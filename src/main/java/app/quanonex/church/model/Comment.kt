/*
 * Models a comment on a post, with extension helpers for its display name, notification id and
 * edited state.
 */
package app.quanonex.church.model

import android.content.Context

import app.quanonex.church.R

data class Comment(
    val _id: String,
    val createdAt: String,
    val updatedAt: String,
    val postId: String,
    val message: String,
    val creator: DonkeyUser?,
    val canEdit: Boolean
)

/**
 * A null creator shows the deleted-user string instead.
 */
fun Comment.creatorName(context: Context): String = creator?.name
        ?: context.getString(R.string.deleted_user)

/**
 * Distinct ids can hash alike and share one id.
 */
val Comment.notificationId get() = _id.hashCode()

/**
 * Compares the raw timestamp strings.
 */
val Comment.isEdited: Boolean
    get() = createdAt != updatedAt
