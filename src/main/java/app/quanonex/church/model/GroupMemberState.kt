package app.quanonex.church.model

/**
 * The signed-in user's standing in a group.
 */
enum class GroupMemberState {
    APPROVED,
    PENDING,
    NONE
}
