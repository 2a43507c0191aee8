/*
 * Derives Int ids by hashing concatenated strings. groupId plus the type gives one id per group,
 * and adding userId gives one per group and requester.
 */
@file:JvmName("UserRequestedAccessToGroupPayloadKt")

package app.quanonex.church.notifications.payloads

import app.quanonex.church.notifications.NotificationType

val UserRequestedAccessToGroupPayload.groupNotificationId: Int
    get() = "$groupId${NotificationType.USER_REQUESTED_ACCESS_TO_GROUP}".hashCode()

val UserRequestedAccessToGroupPayload.notificationId: Int
    get() = "$groupId$userId${NotificationType.USER_REQUESTED_ACCESS_TO_GROUP}".hashCode()
