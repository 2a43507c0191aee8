/*
 * Shows the page of church members awaiting approval as a swipe-to-refresh list with an empty
 * state. The list is filled from the pager-assigned `dataSource`, and refreshes, selections and
 * approve or deny taps are reported to `delegate`. The class serves as both data source and
 * delegate of its own recycler, and it reads the members and the search filter from `dataSource`
 * on every call instead of caching them. Callers must invoke `notifyDataChanged` after the data
 * changes, which swaps between the empty state and the list, stops the spinner once loading ends,
 * and redraws rows only when the members or the filter differ from the last call.
 */
package app.quanonex.church.main.churchmemberlist

import android.view.View
import android.widget.LinearLayout

import androidx.core.view.isVisible
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.quanonex.church.R
import com.google.android.material.button.MaterialButton
import app.quanonex.church.common.extension.widget.recyclerview.color
import app.quanonex.church.common.extension.widget.recyclerview.getString
import app.quanonex.church.common.ui.DonkeyRecyclerView
import app.quanonex.church.common.ui.PageViewHolder
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.common.ui.recyclerview.EasyRecyclerView
import app.quanonex.church.common.ui.recyclerview.IndexPath
import app.quanonex.church.model.ChurchMember
import app.quanonex.church.model.SearchQueryFilter


class UnapprovedChurchMemberListPageViewHolder(override val containerView: View)
    : PageViewHolder(containerView),
    EasyRecyclerView.DataSource,
    EasyRecyclerView.Delegate {

    // Properties

    var isRefreshEnabled: Boolean = true
        set(value) {
            field = value
            // Disabling the layout blocks the pull gesture, while the backing field keeps the
            // value readable by callers.
            swipeToRefreshLayout.isEnabled = value
        }

    /**
     * These are snapshots from the last `notifyDataChanged` and are compared structurally, so a
     * new list with equal contents does not trigger a redraw.
     */
    private var previousChurchMembers: List<ChurchMember> = listOf()
    private var previousUsersFilter = SearchQueryFilter()

    // Read by the recycler as soon as it is linked in init, before the pager assigns `dataSource`.
    private val unapprovedChurchMembers: List<ChurchMember>
        get() = if (::dataSource.isInitialized) dataSource.unapprovedChurchMembers() else listOf()

    /**
     * Unlike the member list, this has no fallback and throws if read before `dataSource` is
     * assigned.
     */
    private val usersFilter: SearchQueryFilter
        get() = dataSource.usersFilter()

    // Views

    private val swipeToRefreshLayout: SwipeRefreshLayout
        get() = containerView.findViewById(R.id.churchMembersSwipeToRefreshLayout)

    /**
     * Each view getter runs `findViewById` again on every access rather than caching the view.
     */
    private val recyclerView: DonkeyRecyclerView
        get() = containerView.findViewById(R.id.unapprovedChurchMembersRecyclerView)

    private val fakeToolbar: View
        get() = containerView.findViewById(R.id.fakeToolbarForElevation)

    private val emptyStateContainer: LinearLayout
        get() = containerView.findViewById(R.id.emptyStateContainer)

    // Lifecycle

    init {
        swipeToRefreshLayout
            .setColorSchemeColors(color(R.color.churchSpecificColor))
        swipeToRefreshLayout
            .setOnRefreshListener { delegate.onRefreshChurchMembers() }

        recyclerView.addAlternativeToolbars(
            *arrayOf(fakeToolbar),
        )
        recyclerView.dataSource = this
        recyclerView.delegate = this
    }

    // Public functions

    lateinit var dataSource: ChurchMemberListView.DataSource

    lateinit var delegate: ChurchMemberListView.Delegate

    /**
     * The early return stops repeated calls from queuing several refreshes. The spinner shows at
     * once, the delegate is asked to refresh after 1000 ms, and `notifyDataChanged` later hides
     * the spinner once loading has finished.
     */
    override fun manuallyPullToRefreshIfPossible() {
        if (swipeToRefreshLayout.isRefreshing) return
        swipeToRefreshLayout.isRefreshing = true
        swipeToRefreshLayout
            .postDelayed({ delegate.onRefreshChurchMembers() }, 1000)
    }

    fun notifyDataChanged() {
        emptyStateContainer.isVisible = unapprovedChurchMembers.isEmpty()
        // This can only stop a spinner that is already running, because
        // `updateSwipeToRefreshLayout` never starts one.
        updateSwipeToRefreshLayout(refreshing = isLoading)
        recyclerView.isVisible = unapprovedChurchMembers.isNotEmpty()
        // A change of filter alone also forces a redraw, so name highlighting follows the new
        // query even when the members are unchanged.
        if (previousChurchMembers != unapprovedChurchMembers
            || previousUsersFilter != usersFilter) {
            recyclerView.notifyDataSetChanged()
        }
        previousChurchMembers = unapprovedChurchMembers
        previousUsersFilter = usersFilter
    }

    // PageViewHolder

    override val canScrollUp: Boolean
        get() = recyclerView.canScrollVertically(-1)

    override fun isScrollStateIdle(): Boolean =
        recyclerView.isScrollStateIdle

    override fun isScrolledToTop(): Boolean =
        recyclerView.isScrolledToTop

    // EasyRecyclerView.DataSource

    override fun numberOfRowsInSection(recyclerView: EasyRecyclerView, section: Int): Int =
        unapprovedChurchMembers.size

    /**
     * Only one section exists, and its header uses the `row_unapproved_section` layout.
     */
    override fun numberOfSections(recyclerView: EasyRecyclerView): Int =
        1

    override fun onRowSelected(view: EasyRecyclerView, holder: BetterViewHolder, path: IndexPath) {
        // The row index is used without a bounds check here, unlike in
        // `prepareViewHolderForDisplay`.
        val churchMember = unapprovedChurchMembers[path.row]
        delegate.onChurchMemberSelected(churchMember)
    }

    override fun prepareViewHolderForDisplay(
        view: EasyRecyclerView,
        holder: BetterViewHolder,
        path: IndexPath
    ) {
        // Binding is skipped when the row is past the end of the list, for example when the list
        // shrank before the recycler redrew.
        val churchMember = unapprovedChurchMembers.getOrNull(path.row)
            ?: return

        // This cast assumes the holder came from `viewHolderForItemView`; a holder of any other
        // type would throw.
        val rowViewHolder = holder as UnapprovedChurchMemberRowViewHolder
        rowViewHolder.updateWith(churchMember, dataSource::fileUrl)

        // Both listeners are set again on every bind, so a recycled row reports the member it
        // currently shows rather than an earlier one.
        rowViewHolder.containerView.findViewById<MaterialButton>(R.id.denyButton).setOnClickListener {
            delegate.onDenyChurchMemberButtonClicked(churchMember)
        }
        rowViewHolder.containerView.findViewById<MaterialButton>(R.id.approveButton).setOnClickListener {
            delegate.onApproveChurchMemberButtonClicked(churchMember)
        }

        // Highlighting runs after `updateWith` so the spanned name replaces its plain name. When
        // no search is active, the plain name remains.
        if (isSearching) {
            rowViewHolder.highlightName(
                user = churchMember,
                firstNameQueries = usersFilter.queriesForFirstName(churchMember),
                lastNameQueries = usersFilter.queriesForLastName(churchMember)
            )
        }
    }

    override fun scrollToTop() {
        recyclerView.scrollToTop()
    }

    /**
     * The id is the member's hash code, or 0 for an out-of-range row. Members with equal hashes
     * share an id.
     */
    override fun stableIdForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Long =
        (unapprovedChurchMembers.getOrNull(indexPath.row))
            ?.hashCode()?.toLong()
            ?: 0

    /**
     * The header id comes from the hash of the localized info text, so it stays constant for a
     * given language.
     */
    override fun stableIdForSectionHeader(recyclerView: EasyRecyclerView, section: Int): Long =
        getString(R.string.approve_church_members_info)
            .hashCode().toLong()

    override fun viewHolderForItemView(
        recyclerView: EasyRecyclerView,
        itemView: View,
        viewType: Int,
    ): UnapprovedChurchMemberRowViewHolder =
        UnapprovedChurchMemberRowViewHolder(itemView)

    override fun viewHolderForSectionView(
        recyclerView: EasyRecyclerView,
        itemView: View
    ): BetterViewHolder =
        BetterViewHolder(itemView)

    /**
     * The layout resource id doubles as the view type, so the recycler can inflate the row from
     * it.
     */
    override fun viewTypeForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Int =
        R.layout.row_unapproved_church_member

    override fun viewTypeForSection(recyclerView: EasyRecyclerView): Int =
        R.layout.row_unapproved_section

    // Private functions

    private fun updateSwipeToRefreshLayout(refreshing: Boolean) {
        if (swipeToRefreshLayout.isRefreshing) {
            swipeToRefreshLayout.isRefreshing = refreshing
        }
    }

    // Helpers

    private val isLoading: Boolean
        get() = dataSource.isLoading()

    /**
     * A search counts as active whenever the filter's query is non-empty.
     */
    private val isSearching: Boolean
        get() = usersFilter.query.isNotEmpty()

}
