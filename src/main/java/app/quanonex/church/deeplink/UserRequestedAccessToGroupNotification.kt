package app.quanonex.church.deeplink

import app.quanonex.church.model.Group
import app.quanonex.church.notifications.payloads.UserRequestedAccessToGroupPayload

/**
 * Deep link opened from the notification that a user asked to join group.
 */
class UserRequestedAccessToGroupNotification(
    val payload: UserRequestedAccessToGroupPayload,
    val group: Group
) : DeepLink()
