/*
 * Declares a contract for a screen that adds members to a group: the view sends user actions out
 * through Delegate and reads the state it shows from DataSource, both held as properties on the
 * view.
 */
package app.quanonex.church.addgroupmember

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.ChurchMember
import app.quanonex.church.model.SearchQueryFilter
import app.quanonex.church.model.User
import com.bumptech.glide.load.model.GlideUrl

interface AddGroupMemberView : DonkeyView {

    /**
     * Callbacks the view invokes on user input such as selecting or removing a member, editing the
     * search text, finishing or going back.
     */
    interface Delegate {
        fun onChurchMemberSelected(churchMember: ChurchMember)
        fun onDeleteGroupMemberSelected(churchMember: ChurchMember)
        fun onSearchQueryChanged(query: String)
        fun onFinishButtonClicked()
        fun onBackButtonClicked()
    }

    interface DataSource {
        fun isNewStartGroup(): Boolean
        fun isCreatingGroupOrAddingGroupMembers(): Boolean
        fun isAddedGroupMember(user: User): Boolean
        fun groupMembers(): List<ChurchMember>
        fun isSearching(): Boolean
        fun usersFilter(): SearchQueryFilter
        fun canSearch(): Boolean
        fun canFinish(): Boolean
        fun hasAddedAllChurchMembers(): Boolean
        fun isModal(): Boolean
        fun isLoading(): Boolean
        /**
         * Returns a nullable value, so the view must cope with no URL for a key.
         */
        fun fileUrl(key: String): GlideUrl?
        fun churchMembersByAlphabeticKey(): Map<String, List<ChurchMember>>
    }

    var delegate: Delegate
    var dataSource: DataSource

    fun navigateBack(animated: Boolean)
}
