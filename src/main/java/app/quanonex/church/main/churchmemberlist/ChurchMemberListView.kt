/*
 * Defines the contract between the church member list screen and the code driving it. The view
 * reads all display state through DataSource and reports user actions through Delegate. Deletion
 * and denial are confirmed through suspending calls that return the user's choice.
 */
package app.quanonex.church.main.churchmemberlist

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.ChurchMember
import app.quanonex.church.model.Denomination
import app.quanonex.church.model.SearchQueryFilter

import com.bumptech.glide.load.model.GlideUrl

interface ChurchMemberListView : DonkeyView {

    var dataSource: DataSource
    var delegate: Delegate

    suspend fun confirmDeleteChurchMember(churchMember: ChurchMember): Boolean
    suspend fun confirmDenyChurchMember(): Boolean
    fun navigateToUserDetailPage(callback: (Any?) -> Unit)

    /**
     * Each tab carries a fixed index: 0 for approved, 1 for unapproved.
     */
    enum class ChurchMemberTab(val value: Int) {
        APPROVED_CHURCH_MEMBER_LIST(0),
        UNAPPROVED_CHURCH_MEMBER_LIST(1);
    }

    interface Delegate {
        fun onApproveChurchMemberButtonClicked(churchMember: ChurchMember)
        fun onChurchMemberSelected(user: ChurchMember)
        fun onDeleteChurchMemberButtonClicked(churchMember: ChurchMember)
        fun onDenyChurchMemberButtonClicked(churchMember: ChurchMember)
        fun onRefreshChurchMembers()
        fun onSearchQueryChanged(query: String)
        fun onTabSelected(tab: ChurchMemberTab)
    }

    interface DataSource {
        fun activeTab(): ChurchMemberTab
        /**
         * Keys become section titles; the approved page shows sections in this map's iteration
         * order.
         */
        fun approvedChurchMembersByAlphabeticKey(): Map<String, List<ChurchMember>>
        fun canApproveOrDenyChurchMembers(): Boolean
        fun canSearch(): Boolean
        fun canSeeChurchMembers(): Boolean
        fun denomination(): Denomination
        fun fileUrl(key: String): GlideUrl?
        fun isLoading(): Boolean
        fun unapprovedChurchMembers(): List<ChurchMember>
        /**
         * Its query drives match highlighting on the approved page.
         */
        fun usersFilter(): SearchQueryFilter
    }
}
