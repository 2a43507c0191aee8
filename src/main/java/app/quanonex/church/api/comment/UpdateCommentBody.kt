/*
 * Request body for edits; the comment id goes in the path instead.
 */
package app.quanonex.church.api.comment

import androidx.annotation.Keep

@Keep
data class UpdateCommentBody(
    val message: String
)
