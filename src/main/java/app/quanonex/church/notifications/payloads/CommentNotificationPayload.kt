/*
 * Carries a comment's id, optional creator and text, with helpers for a display name and an
 * integer id.
 */
package app.quanonex.church.notifications.payloads

import android.content.Context
import app.quanonex.church.R

data class CommentNotificationPayload(
    val _id: String,
    val creator: UserNotificationPayload?,
    val message: String
)

/**
 * A null creator falls back to the deleted-user string resource.
 */
fun CommentNotificationPayload.creatorName(context: Context) = this.creator?.name ?: context.getString(R.string.deleted_user)
val CommentNotificationPayload.notificationId get() = this._id.hashCode()
