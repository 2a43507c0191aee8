/*
 * Holds the granted user and group, plus two hashed ids.
 */
package app.quanonex.church.notifications.payloads

import app.quanonex.church.notifications.NotificationType

data class UserAccessGrantedToGroupNotificationPayload(
    val userId: String,
    val userFirstName: String,
    val userLastName: String,
    val groupId: String,
    val groupName: String,
)

/**
 * Same for every payload, since only the type's value is hashed.
 */
val UserAccessGrantedToGroupNotificationPayload.groupNotificationId get() = NotificationType.USER_ACCESS_GRANTED_TO_GROUP.value.hashCode()
/**
 * Uses the group id but not the user, so all users granted one group share this id.
 */
val UserAccessGrantedToGroupNotificationPayload.notificationId get() = (groupId + NotificationType.USER_ACCESS_GRANTED_TO_GROUP).hashCode()
