/*
 * Defines the contract for the group member list screen: the screen pulls every value it shows
 * from a DataSource and reports each user action to a Delegate. The screen itself only performs
 * navigation, either back or to a user's detail page.
 */
package app.quanonex.church.group.memberlist

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.GroupMember
import app.quanonex.church.model.SearchQueryFilter

import com.bumptech.glide.load.model.GlideUrl

interface GroupMemberListView : DonkeyView {
    var dataSource: DataSource
    var delegate: Delegate

    fun navigateBack()
    fun navigateToUserDetailPage(controllerPreparationHandler: (Any) -> Unit)

    interface DataSource {
        fun canDeleteGroupMember(): Boolean
        fun canMakeGroupAdmin(groupMember: GroupMember): Boolean
        fun fileUrl(key: String): GlideUrl?
        fun groupMembers(): List<GroupMember>
        // The map's iteration order sets the section order, and each key, capitalized, becomes
        // that section's header title.
        fun groupMembersByAlphabeticKey(): Map<String, List<GroupMember>>
        fun isSearching(): Boolean
        fun isSignedInUser(groupMember: GroupMember): Boolean
        fun personsFilter(): SearchQueryFilter
    }

    interface Delegate {
        fun onBackButtonClicked()
        fun onDeleteGroupMemberButtonClicked(groupMember: GroupMember)
        fun onGroupMemberSelected(groupMember: GroupMember)
        fun onMakeGroupAdminButtonClicked(groupMember: GroupMember)
        fun onSearchQueryChanged(query: String)
    }
}
