/*
 * Defines the contract between the discover screen view and its controller. The view reads state
 * through DataSource: loading and search flags, the groups, a per-group updating flag, image URLs
 * and the share URL. It reports user actions through Delegate, and the navigation methods let the
 * controller move the user to other pages.
 */
package app.quanonex.church.discover

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.Group
import com.bumptech.glide.load.model.GlideUrl

interface DiscoverView : DonkeyView {
    var delegate: Delegate
    var dataSource: DataSource

    fun navigateToCreatePostPage(navFn: (Any) -> Unit)
    fun navigateToCreateGroupPage()
    fun navigateToGroupDetailsPage(navFn: (Any) -> Unit)
    fun navigateBack()

    interface Delegate {
        fun onBackButtonClicked()
        fun onSearchQueryChanged(query: String)
        fun onGroupButtonClicked(group: Group)
        fun onAccessButtonClicked(group: Group)
        fun onCreateGroupButtonClicked()
        fun onRefreshGroups()
        fun onShareDiscoverGroupsInGroupClicked(toNewGroup: Group)
    }

    interface DataSource {
        fun isLoading(): Boolean
        fun hasSearchQuery(): Boolean
        fun groupsToDiscover(): List<Group>
        fun isUpdating(group: Group): Boolean
        fun groupsWithPermissionToCreatePosts(): List<Group>
        fun isAlreadyMemberOfAllGroups(): Boolean
        fun fileUrl(key: String): GlideUrl?
        fun shareDiscoverGroupsUrl(): String
    }
}
