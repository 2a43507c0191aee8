/*
 * Pairs a reason with a user identifier that, unlike postId, may be null.
 */
package app.quanonex.church.api

import androidx.annotation.Keep

@Keep
data class CreateUGCReportUserBody(
    val reason: String,
    val userId: String?,
)
