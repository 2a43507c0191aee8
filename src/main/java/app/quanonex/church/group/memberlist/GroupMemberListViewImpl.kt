/*
 * Shows a group's members as a sectioned list with search, a long-press admin menu and an
 * empty-state message. It keeps no copy of the data: every helper reads dataSource again, so the
 * list matches whatever the data source returns when updateUI triggers a reload. Sections map to
 * the keys of groupMembersByAlphabeticKey in iteration order, and rows map to positions within
 * each key's list. The recycler view calls the EasyRecyclerView callbacks to build rows and
 * headers, and every user action goes to delegate. The delegate decides what happens next and can
 * call navigateBack or navigateToUserDetailPage.
 */
package app.quanonex.church.group.memberlist

import android.annotation.SuppressLint
import android.view.Menu
import android.view.MenuItem
import android.view.View

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.ui.DonkeyRecyclerView
import app.quanonex.church.common.ui.PopupMenus
import app.quanonex.church.common.ui.SearchView
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.common.ui.recyclerview.EasyRecyclerView
import app.quanonex.church.common.ui.recyclerview.IndexPath
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.model.GroupMember
import app.quanonex.church.model.SearchQueryFilter
import app.quanonex.church.user.UserRowViewHolder
import app.quanonex.church.user.UserSectionViewHolder
import app.quanonex.church.user.detail.UserDetailViewImpl

import com.google.android.material.textview.MaterialTextView

class GroupMemberListViewImpl : DonkeyBaseActivity(R.layout.view_group_member_list),
    GroupMemberListView, EasyRecyclerView.DataSource,
    EasyRecyclerView.Delegate {

    /**
     * Both properties are lateinit and are read from onCreate onwards, for example in updateUI, so
     * they must be assigned before that; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var dataSource: GroupMemberListView.DataSource
    override lateinit var delegate: GroupMemberListView.Delegate

    // Helpers
    private fun alphabeticString(index: Int) = alphabeticKeys.getOrNull(index) ?: ""

    private fun canDeleteGroupMember() = dataSource.canDeleteGroupMember()

    /**
     * The long-press menu is offered when at least one of the two admin actions is allowed.
     */
    private fun canEditGroupMember(groupMember: GroupMember) =
        canMakeGroupAdmin(groupMember) || canDeleteGroupMember()

    private fun canMakeGroupAdmin(groupMember: GroupMember) =
        dataSource.canMakeGroupAdmin(groupMember)

    private fun fileUrl(key: String) = dataSource.fileUrl(key)

    /**
     * Rebuilt on every access, so section indices always refer to the data source's current map.
     */
    private val alphabeticKeys: List<String>
        private get() = groupMembersByAlphabeticKey.map { it.key }

    private val groupMembers: List<GroupMember>
        private get() = dataSource.groupMembers()

    private val groupMembersByAlphabeticKey: Map<String, List<GroupMember>>
        private get() = dataSource.groupMembersByAlphabeticKey()

    /**
     * A map that has keys but only empty lists counts as empty, so the "nobody found" text is
     * shown.
     */
    private val hasGroupMembers: Boolean
        private get() = groupMembersByAlphabeticKey.filterValues { it.isNotEmpty() }.isNotEmpty()

    private val personsFilter: SearchQueryFilter
        private get() = dataSource.personsFilter()

    /**
     * An out-of-range row gives null through getOrNull, and callers return early on null.
     */
    private fun groupMemberForIndexPath(indexPath: IndexPath) =
        groupMembersForSection(indexPath.section)?.getOrNull(indexPath.row)

    private fun groupMembersForSection(section: Int) =
        groupMembersByAlphabeticKey[alphabeticString(section)]

    private val isSearching: Boolean
        private get() = dataSource.isSearching()

    private fun isSignedInUser(groupMember: GroupMember) = dataSource.isSignedInUser(groupMember)

    /**
     * The two permission flags are passed to the popup with callbacks that only forward to the
     * delegate, and the popup is anchored at the last touch-down position.
     */
    private fun showGroupAdminMenuIfPossible(groupMember: GroupMember) {
        if (!canEditGroupMember(groupMember)) {
            return
        }

        PopupMenus.showGroupAdminPopup(
            this@GroupMemberListViewImpl,
            lastTouchDownPosition,
            groupMember,
            canMakeGroupAdmin(groupMember),
            canDeleteGroupMember(), {
                delegate.onMakeGroupAdminButtonClicked(
                    groupMember
                )
            }, {
                delegate.onDeleteGroupMemberButtonClicked(
                    groupMember
                )
            }
        )
    }

    /**
     * The result is used both as the header text and as the seed of the header's stable id. For
     * example, key "b" gives title "B".
     */
    @SuppressLint("DefaultLocale")
    private fun titleForSection(section: Int) = alphabeticString(section).capitalize()

    // Interface methods
    //
    override fun navigateBack() = finish(PopActivityTransition)

    /**
     * The preparation handler is passed unchanged to startActivity, together with the push
     * transition.
     */
    override fun navigateToUserDetailPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(UserDetailViewImpl::class, controllerPreparationHandler, PushActivityTransition)
    }

    // Overriding methods
    //
    override fun numberOfRowsInSection(recyclerView: EasyRecyclerView, section: Int) = groupMembersForSection(section)?.size ?: 0

    /**
     * There is one section per key, even when the key's list is empty; such a section has zero
     * rows.
     */
    override fun numberOfSections(recyclerView: EasyRecyclerView) = alphabeticKeys.size

    /**
     * While the search view is visible, back only hides it, and a second press reaches the
     * delegate.
     */
    override fun onBackPressed() {
        if (findViewById<SearchView>(R.id.searchView).visibility == View.VISIBLE) {
            findViewById<SearchView>(R.id.searchView).hide()
        } else {
            delegate.onBackButtonClicked()
        }
    }

    /**
     * The search view's listener and animation centre are wired up before the recycler view is
     * attached. This activity becomes the recycler's data source and delegate before the first
     * non-animated updateUI reloads it.
     */
    override fun onCreate() {
        super.onCreate()
        initialiseToolbar(R.drawable.ic_arrow_back)

        // Search view
        findViewById<SearchView>(R.id.searchView).onTextChangedListener = { delegate.onSearchQueryChanged(it) }
        findViewById<SearchView>(R.id.searchView).determineAnimationCenter(
            this@GroupMemberListViewImpl,
            R.id.searchMenuItem
        )

        // RecyclerView
        findViewById<DonkeyRecyclerView>(R.id.groupMembersRecyclerView).addAlternativeToolbars(findViewById<SearchView>(R.id.searchView))
        findViewById<DonkeyRecyclerView>(R.id.groupMembersRecyclerView).dataSource =
            this@GroupMemberListViewImpl
        findViewById<DonkeyRecyclerView>(R.id.groupMembersRecyclerView).delegate = this@GroupMemberListViewImpl

        updateUI(false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.group_member_list, menu)

        return true
    }

    /**
     * Home and search are handled here, but the item still goes to super and its result is
     * returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> delegate.onBackButtonClicked()
            R.id.searchMenuItem -> findViewById<SearchView>(R.id.searchView).show()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onRowSelected(
        recyclerView: EasyRecyclerView,
        viewHolder: BetterViewHolder,
        indexPath: IndexPath
    ) {
        // Selections whose index path no longer resolves to a member are ignored.
        val groupMember = groupMemberForIndexPath(indexPath) ?: return
        delegate.onGroupMemberSelected(groupMember)
    }

    override fun prepareSectionViewForDisplay(
        recyclerView: EasyRecyclerView,
        viewHolder: BetterViewHolder,
        section: Int
    ) {
        (viewHolder as UserSectionViewHolder).title = titleForSection(section)
    }

    override fun prepareViewHolderForDisplay(
        recyclerView: EasyRecyclerView,
        viewHolder: BetterViewHolder,
        indexPath: IndexPath
    ) {
        val groupMember = groupMemberForIndexPath(indexPath) ?: return

        val isSignedInUser = isSignedInUser(groupMember)

        // Update cell
        val userRowViewHolder = viewHolder as UserRowViewHolder
        // The signed-in user's own row is shown disabled, and avatar URLs are resolved through the
        // data source.
        userRowViewHolder.isEnabled = !isSignedInUser
        userRowViewHolder.updateWith(
            groupMember, { fileUrl(it) })

        // Long tap
        viewHolder.setOnLongClickListener { showGroupAdminMenuIfPossible(groupMember) }

        // Highlight search query
        if (isSearching) {
            // Matches are highlighted only while searching, using the filter's queries for first
            // name, last name and functions separately.
            userRowViewHolder.highlightName(
                groupMember,
                personsFilter.queriesForFirstName(
                    groupMember
                ),
                personsFilter.queriesForLastName(groupMember)
            )
            userRowViewHolder.highlightFunctions(
                groupMember,
                personsFilter.queriesForFunctions(groupMember)
            )
        }
    }

    /**
     * Explicitly uses the default implementation from EasyRecyclerView.Delegate.
     */
    override fun prepareViewHolderForReuse(recyclerView: EasyRecyclerView, viewHolder: BetterViewHolder) {
        super<EasyRecyclerView.Delegate>.prepareViewHolderForReuse(recyclerView, viewHolder)
    }

    /**
     * The id is the member's hashCode; an unresolved index path gives null, whose hashCode is 0.
     */
    override fun stableIdForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath) =
        groupMemberForIndexPath(indexPath).hashCode().toLong()

    /**
     * Keys that capitalize to the same title get the same header id.
     */
    override fun stableIdForSectionHeader(recyclerView: EasyRecyclerView, section: Int) =
        titleForSection(section).hashCode().toLong()

    /**
     * The qualifier selects EasyRecyclerView.DataSource's default implementation.
     */
    override fun titleForHeaderInSection(section: Int) = super<EasyRecyclerView.DataSource>.titleForHeaderInSection(section)

    override fun updateUI(animated: Boolean) {
        // Toolbar, list and empty-state text are excluded from the transition, so only the
        // remaining views animate.
        if (animated) {
            val autoTransition = ParallelAutoTransition()
                .excludeTarget(R.id.toolbar, true)
                .excludeTarget(findViewById<DonkeyRecyclerView>(R.id.groupMembersRecyclerView), true)
                .excludeTarget(findViewById<MaterialTextView>(R.id.nobodyFoundTextView), true)
            beginDelayedTransition(autoTransition)
        }

        // Title
        title = getString(
            R.string.number_of_group_members,
            groupMembers.count()
        )

        // Search view
        findViewById<SearchView>(R.id.searchView).text = personsFilter.query

        // Nobody found
        findViewById<MaterialTextView>(R.id.nobodyFoundTextView).visibility =
            if (hasGroupMembers) View.GONE else View.VISIBLE

        // Reload
        findViewById<DonkeyRecyclerView>(R.id.groupMembersRecyclerView).notifyDataSetChanged()
    }

    /**
     * Every row gets a UserRowViewHolder whatever the viewType, which matches viewTypeForRow
     * returning one layout.
     */
    override fun viewHolderForItemView(
        recyclerView: EasyRecyclerView,
        itemView: View,
        viewType: Int
    ) = UserRowViewHolder(itemView)

    override fun viewHolderForSectionView(recyclerView: EasyRecyclerView, sectionView: View) =
        UserSectionViewHolder(sectionView)

    override fun viewTypeForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath) =
        R.layout.row_user

    override fun viewTypeForSection(recyclerView: EasyRecyclerView) = R.layout.row_user_section
}
