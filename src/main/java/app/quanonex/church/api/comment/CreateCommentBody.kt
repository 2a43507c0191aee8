/*
 * Request body for the create call; postId links the new comment to its post.
 */
package app.quanonex.church.api.comment

import androidx.annotation.Keep

@Keep
data class CreateCommentBody(
    val postId: String,
    val message: String
)
