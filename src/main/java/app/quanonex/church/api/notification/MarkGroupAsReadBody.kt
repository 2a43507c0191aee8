/*
 * One entry of MarkAsReadBody.groups, pairing an id with a from value.
 */
package app.quanonex.church.api.notification

import androidx.annotation.Keep

@Keep
data class MarkGroupAsReadBody(
    val id: String,
    val from: String
)
