/*
 * Pairs a reason string with a post identifier; both are required and non-null.
 */
package app.quanonex.church.api

import androidx.annotation.Keep

@Keep
data class CreateUGCReportPostBody(
    val reason: String,
    val postId: String,
)
