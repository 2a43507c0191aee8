/*
 * Holds a user's id and names, giving a display name and a hashed id.
 */
package app.quanonex.church.notifications.payloads

data class UserNotificationPayload(
    val _id: String,
    val firstName: String,
    val lastName: String,
)

/**
 * First and last name joined by one space.
 */
val UserNotificationPayload.name get() = "$firstName $lastName"
val UserNotificationPayload.notificationId get() = this._id.hashCode()
