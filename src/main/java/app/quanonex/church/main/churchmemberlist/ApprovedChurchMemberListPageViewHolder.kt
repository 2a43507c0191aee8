/*
 * Renders the approved church members as an alphabetically sectioned list inside a pager page,
 * with swipe-to-refresh. The recycler pulls sections and rows on demand: each section index maps
 * to the key at that position in the data source's map, and each row to the member at that
 * position in that key's list. `notifyDataChanged` compares the current map and search filter with
 * the copies kept from its previous call, and it redraws only when one of them changed. Taps and
 * refreshes go to `delegate` and long presses go to `onChurchMemberLongPress`, so `dataSource` and
 * `delegate` must be assigned before any refresh or data notification.
 */
package app.quanonex.church.main.churchmemberlist

import android.annotation.SuppressLint
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.quanonex.church.R
import app.quanonex.church.common.extension.widget.recyclerview.color
import app.quanonex.church.common.ui.DonkeyRecyclerView
import app.quanonex.church.common.ui.PageViewHolder
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.common.ui.recyclerview.EasyRecyclerView
import app.quanonex.church.common.ui.recyclerview.IndexPath
import app.quanonex.church.model.ChurchMember
import app.quanonex.church.model.SearchQueryFilter
import app.quanonex.church.user.UserRowViewHolder
import app.quanonex.church.user.UserSectionViewHolder

class ApprovedChurchMemberListPageViewHolder(override val containerView: View) : PageViewHolder(containerView), EasyRecyclerView.DataSource,
    EasyRecyclerView.Delegate {

    lateinit var dataSource: ChurchMemberListView.DataSource
    lateinit var delegate: ChurchMemberListView.Delegate

    /**
     * Invoked by each row's long-click listener with that row's member; while null, long presses
     * reach nothing.
     */
    var onChurchMemberLongPress: ((ChurchMember) -> Unit)? = null

    /**
     * The setter copies the flag onto the swipe layout, so setting false stops the pull gesture
     * from starting refreshes.
     */
    var isRefreshEnabled: Boolean = true
        get() = field
        set(value) {
            field = value
            containerView.findViewById<SwipeRefreshLayout>(R.id.churchMembersSwipeToRefreshLayout).isEnabled = field
        }

    /**
     * Snapshots from the last notifyDataChanged call, compared with current values to decide
     * whether to redraw.
     */
    private var previousUsersFilter = SearchQueryFilter()
    private var previousChurchMembersByAlphabeticKey = mapOf<String, List<ChurchMember>>()

    init {
        containerView.findViewById<SwipeRefreshLayout>(R.id.churchMembersSwipeToRefreshLayout).setColorSchemeColors(color(R.color.churchSpecificColor))
        // The lambda reads delegate only when the gesture fires, so delegate may be assigned after
        // construction.
        containerView.findViewById<SwipeRefreshLayout>(R.id.churchMembersSwipeToRefreshLayout).setOnRefreshListener { delegate.onRefreshChurchMembers() }
        containerView.findViewById<DonkeyRecyclerView>(R.id.churchMembersRecyclerView).dataSource = this
        containerView.findViewById<DonkeyRecyclerView>(R.id.churchMembersRecyclerView).delegate = this
        containerView.findViewById<DonkeyRecyclerView>(R.id.churchMembersRecyclerView).addAlternativeToolbars(containerView.findViewById<View>(R.id.fakeToolbarForElevation))
    }

    /**
     * Section order is the map's key iteration order; nothing here sorts the keys.
     */
    private val alphabeticKeys: List<String>
        get() = churchMembersByAlphabeticKey.keys.toList()

    // The recycler asks for its sections as soon as it is linked in init, before the pager has
    // assigned `dataSource`: until then the page is empty.
    private val churchMembersByAlphabeticKey: Map<String, List<ChurchMember>>
        get() = if (::dataSource.isInitialized) dataSource.approvedChurchMembersByAlphabeticKey() else mapOf()

    /**
     * Unlike churchMembersByAlphabeticKey this is unguarded, so reading it before dataSource is
     * assigned throws.
     */
    private val usersFilter
        get() = dataSource.usersFilter()

    private val isLoading
        get() = dataSource.isLoading()

    // Only applied while a refresh is in progress, so this can end a refresh but never start one.
    private fun updateSwipeToRefreshLayout(loading: Boolean) {
        if (containerView.findViewById<SwipeRefreshLayout>(R.id.churchMembersSwipeToRefreshLayout).isRefreshing) containerView.findViewById<SwipeRefreshLayout>(R.id.churchMembersSwipeToRefreshLayout).isRefreshing = loading
    }

    /**
     * Shows the spinner at once and asks the delegate to refresh one second later; the early
     * return keeps repeated calls from queueing extra refreshes.
     */
    override fun manuallyPullToRefreshIfPossible() {
        if (containerView.findViewById<SwipeRefreshLayout>(R.id.churchMembersSwipeToRefreshLayout).isRefreshing) return
        containerView.findViewById<SwipeRefreshLayout>(R.id.churchMembersSwipeToRefreshLayout).isRefreshing = true
        containerView.findViewById<SwipeRefreshLayout>(R.id.churchMembersSwipeToRefreshLayout).postDelayed({ delegate.onRefreshChurchMembers() }, 1000)
    }

    /**
     * Out-of-range section indexes fall back to an empty string key instead of throwing.
     */
    private fun alphabeticString(index: Int): String {
        return alphabeticKeys.getOrNull(index) ?: ""
    }

    /**
     * Null when either the section or the row is out of range; callers then skip the row.
     */
    private fun churchMemberForIndexPath(indexPath: IndexPath): ChurchMember? {
        return churchMembersForSection(indexPath.section).getOrNull(indexPath.row)
    }

    private fun churchMembersForSection(section: Int): List<ChurchMember> {
        return churchMembersByAlphabeticKey[alphabeticString(section)] ?: listOf()
    }

    fun notifyDataChanged() {
        updateSwipeToRefreshLayout(isLoading)

        // An empty map redraws only when the previous map was non-empty. The state below is still
        // recorded, so the next non-empty map differs and redraws.
        if (churchMembersByAlphabeticKey.isNotEmpty() || previousChurchMembersByAlphabeticKey.isNotEmpty()) {
            // Maps compare structurally, so a rebuilt map with the same keys and equal lists does
            // not count as a change.
            val churchMembersToUpdate = previousChurchMembersByAlphabeticKey != churchMembersByAlphabeticKey
            // A changed filter alone forces a redraw because row highlighting depends on the query
            // even when the members are unchanged.
            if (churchMembersToUpdate || previousUsersFilter != usersFilter) {
                containerView.findViewById<DonkeyRecyclerView>(R.id.churchMembersRecyclerView).notifyDataSetChanged()
            }
        }

        previousChurchMembersByAlphabeticKey = churchMembersByAlphabeticKey
        previousUsersFilter = usersFilter
    }

    /**
     * Highlighting in prepareViewHolderForDisplay applies only while this is true.
     */
    private fun isSearching(): Boolean {
        return usersFilter.query.isNotEmpty()
    }

    /**
     * Direction -1 checks for content above the viewport, i.e. whether the list can still scroll
     * toward the top.
     */
    override val canScrollUp: Boolean
        get() = containerView.findViewById<DonkeyRecyclerView>(R.id.churchMembersRecyclerView).canScrollVertically(-1)

    override fun isScrollStateIdle(): Boolean {
        return containerView.findViewById<DonkeyRecyclerView>(R.id.churchMembersRecyclerView).isScrollStateIdle
    }

    override fun isScrolledToTop(): Boolean {
        return containerView.findViewById<DonkeyRecyclerView>(R.id.churchMembersRecyclerView).isScrolledToTop
    }

    override fun numberOfRowsInSection(recyclerView: EasyRecyclerView, section: Int): Int {
        return churchMembersForSection(section).size
    }

    override fun numberOfSections(recyclerView: EasyRecyclerView): Int {
        return alphabeticKeys.size
    }

    override fun onRowSelected(view: EasyRecyclerView, holder: BetterViewHolder, path: IndexPath) {
        val churchMember = churchMemberForIndexPath(path) ?: return
        delegate.onChurchMemberSelected(churchMember)
    }

    /**
     * Titles are the key with its first letter upper-cased, so "a" becomes "A".
     */
    @SuppressLint("DefaultLocale")
    override fun prepareSectionViewForDisplay(recyclerView: EasyRecyclerView, viewHolder: BetterViewHolder, i: Int) {
        (viewHolder as UserSectionViewHolder).title = alphabeticString(i).capitalize()
    }

    override fun prepareViewHolderForDisplay(view: EasyRecyclerView, holder: BetterViewHolder, path: IndexPath) {
        val churchMember = churchMemberForIndexPath(path) ?: return
        (holder as UserRowViewHolder).apply {
            // Passes the data source's fileUrl as a function reference so the row resolves its own
            // image keys.
            updateWith(churchMember, dataSource::fileUrl)
            if (isSearching()) {
                highlightName(churchMember, usersFilter.queriesForFirstName(churchMember), usersFilter.queriesForLastName(churchMember))
                highlightFunctions(churchMember, usersFilter.queriesForFunctions(churchMember))
            }
            // Set on every bind so a recycled holder points at the member it now shows.
            holder.setOnLongClickListener {
                onChurchMemberLongPress?.invoke(churchMember)
            }
        }
    }

    override fun scrollToTop() {
        containerView.findViewById<DonkeyRecyclerView>(R.id.churchMembersRecyclerView).scrollToTop()
    }

    /**
     * The row id is the member's hashCode widened to Long, so equal members share an id; a missing
     * row gets 0.
     */
    override fun stableIdForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Long {
        return churchMemberForIndexPath(indexPath)?.hashCode()?.toLong() ?: 0
    }

    /**
     * Header ids hash the key string, e.g. key "a" gives 97; these can collide with row ids.
     */
    override fun stableIdForSectionHeader(recyclerView: EasyRecyclerView, section: Int): Long {
        return alphabeticString(section).hashCode().toLong()
    }

    override fun viewHolderForItemView(recyclerView: EasyRecyclerView, itemView: View, viewType: Int): UserRowViewHolder {
        return UserRowViewHolder(itemView)
    }

    override fun viewHolderForSectionView(recyclerView: EasyRecyclerView, itemView: View): UserSectionViewHolder {
        return UserSectionViewHolder(itemView)
    }

    /**
     * Every row uses its layout resource id as view type, so all rows share one type.
     */
    override fun viewTypeForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Int {
        return R.layout.row_user
    }

    override fun viewTypeForSection(recyclerView: EasyRecyclerView): Int {
        return R.layout.row_user_section
    }

}
