package app.quanonex.church.deeplink

/**
 * Deep link opened from the notification that a new user registered with the church.
 */
object UserRegisteredNotification : DeepLink()
