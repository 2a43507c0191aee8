/*
 * Payload for NotificationsApi.markAsRead, sent as the POST body to v1/notifications/markasread.
 */
package app.quanonex.church.api.notification

import androidx.annotation.Keep

@Keep
data class MarkAsReadBody(
    val isFromNotificationCenter: Boolean,
    val groups: List<MarkGroupAsReadBody>,
    val notificationIds: List<String>
)
