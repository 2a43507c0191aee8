/*
 * Holds the data a shared-group card needs. Membership state and the loading flag default to NONE
 * and false, so callers may omit them.
 */
package app.quanonex.church.post

import app.quanonex.church.model.GroupMemberState
import app.quanonex.church.model.GroupType
import app.quanonex.church.model.Image

data class SharedGroup(
    val id: String,
    val name: String,
    val type: GroupType,
    val description: String?,
    val image: Image?,
    val numberOfMembers: Int,

    val groupMemberState: GroupMemberState = GroupMemberState.NONE,
    val isLoading: Boolean = false
)
