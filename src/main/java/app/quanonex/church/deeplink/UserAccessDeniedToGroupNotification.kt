package app.quanonex.church.deeplink

/**
 * Deep link opened from the notification that the user's access request to a group was denied.
 */
object UserAccessDeniedToGroupNotification : DeepLink()
