package app.quanonex.church.deeplink

import app.quanonex.church.notifications.payloads.UserAddedToGroupNotificationPayload

/**
 * Deep link opened from the notification that an admin added the user to a group.
 */
class UserAddedToGroupNotification(val payload: UserAddedToGroupNotificationPayload) : DeepLink()
