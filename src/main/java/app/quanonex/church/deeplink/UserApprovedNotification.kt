package app.quanonex.church.deeplink

/**
 * Posted on the event bus when the notification that the signed-in user was approved arrives.
 */
object UserApprovedNotification : DeepLink()
