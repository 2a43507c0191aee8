/*
 * Holds a denied group's id and name, plus two hashed ids.
 */
package app.quanonex.church.notifications.payloads

import app.quanonex.church.notifications.NotificationType

data class UserAccessDeniedToGroupNotificationPayload(
    val groupId: String,
    val groupName: String,
)

/**
 * Same for every payload, since only the type's value is hashed.
 */
val UserAccessDeniedToGroupNotificationPayload.groupNotificationId get() = NotificationType.USER_ACCESS_DENIED_TO_GROUP.value.hashCode()
/**
 * Prefixing the group id makes this id differ per group.
 */
val UserAccessDeniedToGroupNotificationPayload.notificationId get() = (groupId + NotificationType.USER_ACCESS_DENIED_TO_GROUP).hashCode()
