/*
 * Pairs an admin payload with a group payload and derives one id from both.
 */
package app.quanonex.church.notifications.payloads

data class UserAddedToGroupNotificationPayload(
    val admin: UserNotificationPayload,
    val group: GroupNotificationPayload,
)

/**
 * Sums the two hash ids, and Int addition wraps on overflow, so the result may be negative.
 */
val UserAddedToGroupNotificationPayload.notificationId
    get() = this.group.notificationId + this.admin.notificationId
