/*
 * Null-tolerant readers of NotificationSettings: when no settings exist, every notification counts
 * as enabled; groups match by _id.
 */
package app.quanonex.church.model

val NotificationSettings?.isRegisteredUsersNotificationEnabled: Boolean
    get() = this?.isRegisteredUsersEnabled ?: true

fun NotificationSettings?.isGroupNotificationEnabled(group: Group) =
    this?.enabledGroupIds?.any { it == group._id } ?: true

val NotificationSettings?.isGroupMemberAccessRequestsNotificationEnabled: Boolean get() =
    this?.isGroupMemberAccessRequestsEnabled ?: true
