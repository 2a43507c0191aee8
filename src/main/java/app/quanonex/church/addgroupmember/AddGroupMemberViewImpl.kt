/*
 * Runs the screen for choosing church members to add to a group, with two lists: a strip of
 * members already picked and an alphabetically sectioned list of all church members. The activity
 * acts as data source and delegate for both recycler views, and tells them apart by comparing each
 * view with the one found by the group members id. Every value it shows is read fresh from
 * dataSource on each access and never cached. User actions such as back, finish, search text and
 * row taps go to the delegate, while updateUI refreshes the menu items, info text, indicators and
 * both lists in one pass.
 */
package app.quanonex.church.addgroupmember

import android.annotation.SuppressLint
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.transition.AutoTransition

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.ui.DonkeyRecyclerView
import app.quanonex.church.common.ui.SearchView
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.common.ui.recyclerview.EasyRecyclerView
import app.quanonex.church.common.ui.recyclerview.IndexPath
import app.quanonex.church.common.ui.recyclerview.NoSectionRowViewHolder
import app.quanonex.church.common.ui.transition.ModalPopActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.model.ChurchMember
import app.quanonex.church.model.SearchQueryFilter
import app.quanonex.church.user.UserRowViewHolder
import app.quanonex.church.user.UserSectionViewHolder

import com.bumptech.glide.load.model.GlideUrl
import com.google.android.material.textview.MaterialTextView

class AddGroupMemberViewImpl :
    DonkeyBaseActivity(R.layout.view_add_group_member),
    AddGroupMemberView,

    EasyRecyclerView.DataSource,
    EasyRecyclerView.Delegate
 {

    // ---------------------------------------- PROPERTIES ----------------------------------------

    override lateinit var delegate: AddGroupMemberView.Delegate
    override lateinit var dataSource: AddGroupMemberView.DataSource

    // These stay null until onCreateOptionsMenu runs, so updateUI uses safe calls and simply skips
    // the menu while they are missing.
    private var activityIndicatorMenuItem: MenuItem? = null
    private var finishMenuItem: MenuItem? = null
    private var searchMenuItem: MenuItem? = null

    // --------------------------------------- OVERRIDES ----------------------------------------

    override fun numberOfSections(recyclerView: EasyRecyclerView): Int {
        // The group members strip is one flat section, while the church list has one section per
        // alphabetic key, so keys A, B and D give three sections.
        return when (isGroupMembers(recyclerView)) {
            true -> 1
            else -> alphabeticKeys.count()
        }
    }

    override fun numberOfRowsInSection(recyclerView: EasyRecyclerView, section: Int): Int {
        val churchMembersForSection = when (isGroupMembers(recyclerView)) {
            true -> groupMembers
            else -> churchMembersForSection(section)
        }

        // A section index with no matching key yields a null list, which counts as zero rows
        // instead of failing.
        return churchMembersForSection?.size ?: 0
    }


    override fun onBackPressed() {
        val searchView = findViewById<SearchView>(R.id.searchView)
        // While the search view is open, back only closes it, and the delegate sees back presses
        // only once search is hidden.
        if (searchView.visibility == View.VISIBLE) {
            searchView.hide()
        } else {
            delegate.onBackButtonClicked()
        }
    }


    override fun onCreate() {
        super.onCreate()

        // A modal screen shows a close icon and a pushed screen shows a back arrow, matching the
        // transition chosen in navigateBack.
        initialiseToolbar(
            when (isModal) {
                true -> R.drawable.ic_close
                else -> R.drawable.ic_arrow_back
            },
            getString(R.string.add_group_member_title),
        )

        findViewById<SearchView>(R.id.searchView).onTextChangedListener = { queryText ->
            delegate.onSearchQueryChanged(queryText)
        }

        findViewById<SearchView>(R.id.searchView).determineAnimationCenter(this, R.id.searchMenuItem)

        findViewById<EasyRecyclerView>(R.id.groupMembersRecyclerView).also {
            it.dataSource = this
            it.delegate = this
            // Every layout change of the strip, for example when it grows after a member is added,
            // scrolls it to the newest member.
            it.addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                scrollToLastGroupMember(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
            }
        }

        findViewById<DonkeyRecyclerView>(R.id.churchMembersRecyclerView).also {
            it.addAlternativeToolbars(
                findViewById<SearchView>(R.id.searchView),
                findViewById<ConstraintLayout>(R.id.groupMembersContainer),
            )
            it.dataSource = this
            it.delegate = this
        }

        // The menu may not exist yet at this point, so this call updates only the views, and
        // onCreateOptionsMenu calls updateUI again once the items are found.
        updateUI(false)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.add_group_member, menu)

        searchMenuItem = menu.findItem(R.id.searchMenuItem)
        finishMenuItem = menu.findItem(R.id.finishMenuItem)
        activityIndicatorMenuItem = menu.findItem(R.id.activityIndicatorMenuItem)
        // The activity indicator item shows an inflated layout instead of an icon, and updateUI
        // swaps it with the finish item.
        activityIndicatorMenuItem?.setActionView(R.layout.menu_activity_indicator)

        updateUI(false)
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                delegate.onBackButtonClicked()
            }
            R.id.finishMenuItem -> {
                delegate.onFinishButtonClicked()
            }
            R.id.searchMenuItem -> {
                findViewById<SearchView>(R.id.searchView).show()
            }
        }

        // Handled items still fall through to the superclass result, so the home item's default
        // handling in the base activity still runs.
        return super.onOptionsItemSelected(item)
    }


    @SuppressLint("DefaultLocale")
    override fun prepareSectionViewForDisplay(
        recyclerView: EasyRecyclerView,
        viewHolder: BetterViewHolder,
        section: Int
    ) {
        when (viewHolder) {
            is UserSectionViewHolder -> {
                // The key is capitalized with the default locale, which the lint suppression above
                // allows, so key a becomes header A.
                viewHolder.title = alphabeticString(section).capitalize()
            }
        }
    }


    override fun prepareViewHolderForDisplay(
        view: EasyRecyclerView,
        holder: BetterViewHolder,
        path: IndexPath
    ) {
        when (holder) {
            is GroupMemberRowViewHolder -> {
                // A row past the end of the current list leaves the holder unchanged instead of
                // throwing.
                val groupMember = groupMembers.getOrNull(path.row) ?: return

                holder.updateWith(groupMember, ::fileUrl)
                // Tapping a member in the strip asks the delegate to remove that member.
                holder.setOnClickListener {
                    delegate.onDeleteGroupMemberSelected(groupMember)
                }
            }
            is UserRowViewHolder -> {
                val churchMember = churchMemberForIndexPath(path) ?: return
                // Whether the member is already added is passed along, so the row can show its
                // selection state.
                holder.updateWith(churchMember, ::fileUrl, true, isAddedGroupMember(churchMember))

                // Matches are highlighted only while searching, and the filter gives the query
                // terms that hit each member's first name, last name and functions.
                if (isSearching) {
                    holder.highlightName(
                        churchMember,
                        usersFilter.queriesForFirstName(churchMember),
                        usersFilter.queriesForLastName(churchMember),
                    )
                    holder.highlightFunctions(churchMember, usersFilter.queriesForFunctions(churchMember))
                }
            }
        }
    }

    override fun onRowSelected(view: EasyRecyclerView, holder: BetterViewHolder, path: IndexPath) {
        // Only church member rows react here, because group member rows get their own click
        // listener in prepareViewHolderForDisplay.
        when (holder) {
            is UserRowViewHolder -> {
                val churchMember = churchMemberForIndexPath(path) ?: return

                delegate.onChurchMemberSelected(churchMember)
            }
        }
    }


    override fun stableIdForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Long {
        return when (isGroupMembers(recyclerView)) {
            // Row ids come from the member's hashCode, so equal members share an id and a row
            // outside the data gets 0.
            true -> groupMembers.getOrNull(indexPath.row)?.hashCode()?.toLong() ?: 0L
            else -> churchMemberForIndexPath(indexPath)?.hashCode()?.toLong() ?: 0L
        }
    }


    override fun stableIdForSectionHeader(recyclerView: EasyRecyclerView, section: Int): Long {
        return when (isGroupMembers(recyclerView)) {
            // The strip has a single section, so its header id can be constant.
            true -> 0L
            else -> alphabeticString(section).hashCode().toLong()
        }
    }


    override fun updateUI(animated: Boolean) {
        if (animated) {
            // Both recycler views are excluded so the transition animates only surrounding layout
            // changes and leaves list content to the adapters.
            beginDelayedTransition(ParallelAutoTransition()
                .excludeTarget(findViewById<EasyRecyclerView>(R.id.groupMembersRecyclerView), true)
                .excludeTarget(findViewById<DonkeyRecyclerView>(R.id.churchMembersRecyclerView), true))
        }

        searchMenuItem?.isEnabled = canSearch
        finishMenuItem?.isEnabled = canFinish

        // While a group is being created or members are being added, the finish item is replaced
        // by the spinner.
        finishMenuItem?.isVisible = !isCreatingGroupOrAddingGroupMembers
        activityIndicatorMenuItem?.isVisible = isCreatingGroupOrAddingGroupMembers

        findViewById<MaterialTextView>(R.id.addGroupMemberInfoTextView).also {
            // The first matching case wins, so a new start group shows its message even when all
            // members are already added, and an empty text appears only when members exist and
            // neither flag is set.
            it.text = when {
                isNewStartGroup -> getString(R.string.all_church_members_will_be_added_to_this_group)
                hasAddedAllChurchMembers -> getString(R.string.all_church_members_already_added_to_this_group)
                hasChurchMembers -> ""
                else -> getString(R.string.nobody_found)
            }

            // While loading, the info text is hidden, and the progress bar shows only when there
            // is also no member to list, so a refresh over an existing list keeps the list without
            // a spinner.
            it.isGone = isLoading
        }

        findViewById<ProgressBar>(R.id.addGroupMemberActivityIndicator).also {
            it.isVisible = isLoading && !hasChurchMembers
        }

        // The strip container appears only once at least one member has been picked.
        findViewById<ConstraintLayout>(R.id.groupMembersContainer).isVisible = hasGroupMembers

        // Both lists are reloaded on every call, whether or not their data changed.
        findViewById<EasyRecyclerView>(R.id.groupMembersRecyclerView).notifyDataSetChanged()
        findViewById<DonkeyRecyclerView>(R.id.churchMembersRecyclerView).notifyDataSetChanged()
    }



    override fun viewHolderForItemView(recyclerView: EasyRecyclerView, itemView: View, viewType: Int): BetterViewHolder {
        return when (isGroupMembers(recyclerView)) {
            true -> GroupMemberRowViewHolder(itemView)
            else -> UserRowViewHolder(itemView)
        }
    }


    override fun viewHolderForSectionView(recyclerView: EasyRecyclerView, itemView: View): BetterViewHolder {
        return when (isGroupMembers(recyclerView)) {
            true -> NoSectionRowViewHolder(itemView)
            else -> UserSectionViewHolder(itemView)
        }
    }


    override fun viewTypeForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Int {
        return when (isGroupMembers(recyclerView)) {
            // The view type is the row's layout resource, one layout per list.
            true -> R.layout.row_group_member
            else -> R.layout.row_user
        }
    }


    override fun viewTypeForSection(recyclerView: EasyRecyclerView): Int {
        /* Always return viewType for UserSectionViewHolder, but it won't show in groupMembersRecyclerView anyway. */
        return R.layout.row_user_section
    }

    // --------------------------------------- PRIVATE METHODS ----------------------------------------

    override fun navigateBack(poppingModal: Boolean) {
        // A modal screen closes with the modal pop transition and a pushed one with the normal
        // pop.
        when (poppingModal) {
            true -> finish(ModalPopActivityTransition)
            else -> finish(PopActivityTransition)
        }
    }


    private fun alphabeticString(index: Int): String {
        // A section index outside the keys yields an empty string instead of throwing.
        return when (val key = alphabeticKeys.getOrNull(index)) {
            null -> ""
            else -> key
        }
    }


    private fun churchMemberForIndexPath(path: IndexPath): ChurchMember? {
        // The section's list and the row both go through getOrNull-style lookups, so any
        // out-of-range path gives null.
        return churchMembersForSection(path.section)?.getOrNull(path.row)
    }


    private fun churchMembersForSection(section: Int): List<ChurchMember>? {
        return churchMembersByAlphabeticKey[alphabeticString(section)]
    }


    // Passed to row holders as a function reference so they can resolve image keys through the
    // data source.
    private fun fileUrl(key: String): GlideUrl? {
        return dataSource.fileUrl(key)
    }

    // --------------------------------------- COMPUTED PROPERTIES --------------------------------

    private val alphabeticKeys: List<String>
        get() = churchMembersByAlphabeticKey.map { it.key }

    private val canFinish: Boolean
        get() = dataSource.canFinish()

    private val canSearch: Boolean
        get() = dataSource.canSearch()

    // Each read asks the data source again, and the map's iteration order fixes the order of the
    // sections and their keys.
    private val churchMembersByAlphabeticKey: Map<String, List<ChurchMember>>
        get() = dataSource.churchMembersByAlphabeticKey()

    private val groupMembers: List<ChurchMember>
        get() = dataSource.groupMembers()

    private val hasAddedAllChurchMembers: Boolean
        get() = dataSource.hasAddedAllChurchMembers()

    private val hasChurchMembers: Boolean
        get() = churchMembersByAlphabeticKey.filterValues { it.isNotEmpty() }.isNotEmpty()

    private val hasGroupMembers: Boolean
        get() = groupMembers.isNotEmpty()

    private val usersFilter: SearchQueryFilter
        get() = dataSource.usersFilter()

    private fun isAddedGroupMember(churchMember: ChurchMember): Boolean {
        return dataSource.isAddedGroupMember(churchMember)
    }

    private val isCreatingGroupOrAddingGroupMembers: Boolean
        get() = dataSource.isCreatingGroupOrAddingGroupMembers()

    private fun isGroupMembers(recyclerView: EasyRecyclerView): Boolean {
        // Any recycler view other than the strip is treated as the church members list.
        return recyclerView == findViewById<EasyRecyclerView>(R.id.groupMembersRecyclerView)
    }

    private val isLoading: Boolean
        get() = dataSource.isLoading()

    private val isModal: Boolean
        get() = dataSource.isModal()

    private val isNewStartGroup: Boolean
        get() = dataSource.isNewStartGroup()

    private val isSearching: Boolean
        get() = dataSource.isSearching()

    // Scrolls the group members list to its end whenever its layout changes.
    private fun scrollToLastGroupMember(
        recyclerView: View,
        left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        // The transition animates the layout shift that comes with the scroll.
        beginDelayedTransition(AutoTransition())

        // An empty list has lastIndex -1, which is clamped to 0, and three members give index 2.
        findViewById<EasyRecyclerView>(R.id.groupMembersRecyclerView).scrollTo(IndexPath(groupMembers.lastIndex.coerceAtLeast(0), 0), false)
    }

}
