/*
 * Minimal group payload whose integer id is the hash code of its string id.
 */
package app.quanonex.church.notifications.payloads

data class GroupNotificationPayload(
    val _id: String,
    val name: String,
)

val GroupNotificationPayload.notificationId get() = this._id.hashCode()
