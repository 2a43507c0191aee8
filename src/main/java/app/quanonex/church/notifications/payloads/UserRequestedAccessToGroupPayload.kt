/*
 * Holds a group's id and name plus the requesting user's id and both names.
 */
package app.quanonex.church.notifications.payloads

data class UserRequestedAccessToGroupPayload(
    val groupId: String,
    val groupName: String,
    val userId: String,
    val userFirstName: String,
    val userLastName: String
)
