package app.quanonex.church.model

/**
 * The members of one group as last loaded, plus their loading state.
 */
data class GroupMembersInformation(
    val groupId: String,
    val groupMembers: List<GroupMember> = emptyList(),
    val isLoading: Boolean = false,
    val hasFetchedAtLeastOneTime: Boolean = false
)

val GroupMembersInformation.approvedGroupMembers: List<GroupMember>
    get() = groupMembers.filter { it.isApproved }

val GroupMembersInformation.unapprovedGroupMembers: List<GroupMember>
    get() = groupMembers.filter { it.isUnapproved() }
