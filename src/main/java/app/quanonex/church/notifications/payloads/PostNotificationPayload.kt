/*
 * Carries a post's id, type, optional creator and message, with a creator name and a hashed id.
 */
package app.quanonex.church.notifications.payloads

import android.content.Context
import app.quanonex.church.R
import app.quanonex.church.model.PostType

data class PostNotificationPayload(
    val _id: String,
    val type: PostType,
    val creator: UserNotificationPayload?,
    val message: String?,
)

/**
 * Without a creator, USER posts show deleted-user text and any other post type shows
 * deleted-source text.
 */
fun PostNotificationPayload.creatorName(context: Context) = this.creator?.name ?: run {
    val id = when (type) {
        PostType.USER -> R.string.deleted_user
        else -> R.string.deleted_source
    }
    context.getString(id)
}

val PostNotificationPayload.notificationId get() = this._id.hashCode()
