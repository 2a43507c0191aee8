package app.quanonex.church.deeplink

import app.quanonex.church.notifications.payloads.UserAccessGrantedToGroupNotificationPayload

/**
 * Deep link opened from the notification that the user's access request to a group was granted.
 */
class UserAccessGrantedToGroupNotification(
    val payload: UserAccessGrantedToGroupNotificationPayload
) : DeepLink()
