/*
 * Notification toggles: enabled group ids and two flags; access requests default to true.
 */
package app.quanonex.church.model

data class NotificationSettings(
    val enabledGroupIds: List<String>,
    val isRegisteredUsersEnabled: Boolean,
    val isGroupMemberAccessRequestsEnabled: Boolean = true
)
