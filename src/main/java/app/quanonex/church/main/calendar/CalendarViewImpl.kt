/*
 * Shows a calendar screen with one page of events per group. The pages sit in a pager linked to a
 * tab strip of groups, alongside a group toolbar, a sticky item for the "my church" group, a
 * create-event button and an unapproved view. All state is read on demand from dataSource, and
 * user actions are forwarded to delegate. updateUI is the single refresh entry point; it rebuilds
 * the pager and tabs only when the group list has changed. Work that depends on the visible page
 * waits until the pager stops scrolling, and each group's page state is cached by group id so it
 * can be restored when the page is rebound.
 */
package app.quanonex.church.main.calendar

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.OnTabSelectedListener
import app.quanonex.church.common.extension.android.addOnLayoutChangeObserver
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.dimen
import app.quanonex.church.common.extension.android.getString
import app.quanonex.church.common.extension.android.statusBarHeight
import app.quanonex.church.common.extension.android.onUiThread
import app.quanonex.church.common.extension.android.layoutHeight
import app.quanonex.church.common.extension.android.setMarginBottom
import app.quanonex.church.common.extension.android.setMarginTop
import app.quanonex.church.common.extension.core.launchWithSupervisorScopeAndReturnJob
import app.quanonex.church.common.extension.donkey.myChurchGroup
import app.quanonex.church.common.ui.BetterAppBarLayout
import app.quanonex.church.common.ui.EasyViewPager
import app.quanonex.church.common.ui.GroupToolbar
import app.quanonex.church.common.ui.GroupsTabLayout
import app.quanonex.church.common.ui.UnapprovedView
import app.quanonex.church.common.ui.transition.ModalPushActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.donkey.DonkeyBaseView
import app.quanonex.church.events.EventsPageViewHolder
import app.quanonex.church.group.detail.GroupDetailViewImpl
import app.quanonex.church.main.calendar.createoredit.CreateOrEditEventViewImpl
import app.quanonex.church.main.calendar.detail.EventDetailViewImpl
import app.quanonex.church.main.groupitem.GroupItemView
import app.quanonex.church.main.groupitem.NormalGroupItemView
import app.quanonex.church.main.groupitem.StickyMyChurchGroupItemView
import app.quanonex.church.model.Group
import app.quanonex.church.model.isMyChurch
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

/**
 * Serves as its own pager data source and pager delegate, so the pager and the tabs are built from
 * the groups snapshot below.
 */
class CalendarViewImpl @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : DonkeyBaseView(context, attributeSet, defStyleAttr),
    CalendarView,
    EasyViewPager.DataSource,
    EasyViewPager.Delegate {

    /**
     * onCreate ends with updateUI, which reads these getters, so dataSource must be assigned
     * before onCreate runs.
     */
    override lateinit var dataSource: CalendarView.DataSource
    override lateinit var delegate: CalendarView.Delegate

    /**
     * Null when the pager has no current holder, or when that holder is not an events page.
     */
    private val currentViewHolder get() = findViewById<EasyViewPager>(R.id.calendarGroupEventsViewPager).currentViewHolder as? EventsPageViewHolder
    private val myChurchGroup get() = dataSource.myChurchGroup()
    private val selectedGroup get() = dataSource.selectedGroup()
    private val canSeeGroups get() = dataSource.canSeeGroups()
    private val isLoadingGroups get() = dataSource.isLoadingGroups()
    /**
     * Matches by _id rather than equality, so a selected group whose other fields changed still
     * finds its page; gives -1 when no group in the snapshot has that id.
     */
    private val selectedGroupPosition get() = groups.indexOfFirst { it._id == selectedGroup?._id }
    private val isTabLayoutScrollable get() = findViewById<GroupsTabLayout>(R.id.calendarGroupsTabLayout).tabMode == TabLayout.MODE_SCROLLABLE
    private val isViewPagerStateIdle get() = findViewById<EasyViewPager>(R.id.calendarGroupEventsViewPager).isScrollStateIdle

    /**
     * Snapshot refreshed only in updateViewPagerIfNeeded; the pager callbacks index into it, so it
     * must match what the pager was last notified of.
     */
    private var groups = listOf<Group>()
    /**
     * Starts equal to the empty snapshot, so a first update that also yields an empty list skips
     * the full rebuild.
     */
    private var previousGroups: List<Group> = groups
    /**
     * Keeps the last button animation so a newer request can cancel it and wait for it before
     * starting.
     */
    private var showCreateEventButtonJob: Job? = null

    /**
     * Maps a tab position back to a group; getOrNull ignores positions outside the current
     * snapshot.
     */
    private val onTabSelectedListener = object : OnTabSelectedListener() {
        override fun onTabSelected(tab: TabLayout.Tab) {
            val selectedGroup = groups.getOrNull(tab.position) ?: return
            delegate.onGroupSelected(selectedGroup)
        }

        // Tapping the already-selected tab acts like tapping the toolbar title or image.
        override fun onTabReselected(tab: TabLayout.Tab) {
            val reselectedGroup = groups.getOrNull(tab.position) ?: return
            delegate.onGroupTitleOrImageClicked(reselectedGroup)
        }
    }

    /**
     * Attached to every bound page, so scrolling any page recalculates the toolbar shadow on the
     * UI thread.
     */
    private var onChildScrolledListener: ((RecyclerView, dx: Int, dy: Int) -> Unit) = { _, _, _ ->
        onUiThread {
            updateElevation()
        }
    }

    /**
     * Keyed by group id and replaced with a new map on each save, so a later save for the same id
     * overwrites the earlier one.
     */
    private var savedInstanceByGroupId = emptyMap<String, Parcelable?>()

    private fun fileUrl(key: String?) = dataSource.fileUrl(key)

    override fun onCreate() {
        super.onCreate()
        // Inflates the layout that every findViewById in this class depends on.
        addSubview(R.layout.view_calendar)
        findViewById<GroupToolbar>(R.id.calendarGroupToolbar).myChurchTitle = getString(R.string.page_calendar)
        findViewById<GroupToolbar>(R.id.calendarGroupToolbar).onClickListener = onClick@{
            val selectedGroup = selectedGroup ?: return@onClick
            delegate.onGroupTitleOrImageClicked(selectedGroup)
        }
        // Tapping the sticky item moves the pager to page 0.
        findViewById<StickyMyChurchGroupItemView>(R.id.calendarStickyMyChurchGroupItemView).setOnClickListener {
            findViewById<EasyViewPager>(R.id.calendarGroupEventsViewPager).currentPage = 0
        }
        findViewById<GroupsTabLayout>(R.id.calendarGroupsTabLayout).stickyMyChurchGroupView = findViewById<StickyMyChurchGroupItemView>(R.id.calendarStickyMyChurchGroupItemView)
        // Whether the tabs scroll, which decides the sticky item's visibility, is only known after
        // layout, so each layout change re-centres the strip on the selected tab and refreshes the
        // sticky item.
        findViewById<GroupsTabLayout>(R.id.calendarGroupsTabLayout).addOnLayoutChangeObserver {
            findViewById<GroupsTabLayout>(R.id.calendarGroupsTabLayout).setScrollPosition(selectedGroupPosition, .0f, false, true)
            updateStickyMyChurchGroupIfPossible()
        }
        findViewById<EasyViewPager>(R.id.calendarGroupEventsViewPager).apply {
            // Configures each tab from groups[position], reusing the tab's existing item view when
            // it has one, so groups must hold at least as many entries as the pager has pages.
            linkToTabLayout(tabLayout = this@CalendarViewImpl.findViewById<GroupsTabLayout>(R.id.calendarGroupsTabLayout)) { tab, position ->
                val group = groups[position]
                val isSelected = group == selectedGroup
                val url = group.image?.let { fileUrl(it.thumbnailKey) }
                val groupItemView = tab.customView as GroupItemView?
                    ?: NormalGroupItemView(this@CalendarViewImpl.context)
                groupItemView.updateWith(
                    group,
                    url,
                    isSelected
                )
                tab.customView = groupItemView
            }
            // Inside apply these resolve to the pager's own properties, making this view the
            // pager's data source and delegate.
            dataSource = this@CalendarViewImpl
            delegate = this@CalendarViewImpl
        }
        findViewById<View>(R.id.eventsPageCreateEventContainer).setOnClickListener {
            delegate.onCreateEventButtonClicked()
        }

        // The status bar height becomes the height of the status bar spacer, the top margin of the
        // app bar and unapproved view, and the bottom margin of the pager.
        fun setMargins(margin: Int) {
            findViewById<View>(R.id.calendarStatusBarView).layoutHeight = margin
            findViewById<BetterAppBarLayout>(R.id.calendarAppBarLayout).setMarginTop(margin)
            findViewById<UnapprovedView>(R.id.calendarUnapprovedView).setMarginTop(margin)
            findViewById<EasyViewPager>(R.id.calendarGroupEventsViewPager).setMarginBottom(margin)
        }
        // The status bar height is read directly only when this view is laid out with no pending
        // layout; otherwise the read waits for the next layout pass.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            val statusBarHeight = statusBarHeight
            setMargins(statusBarHeight)
        } else {
            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removing itself first makes the listener run only once.
                    view.removeOnLayoutChangeListener(this)
                    val statusBarHeight =
                        statusBarHeight
                    setMargins(statusBarHeight)
                }
            })
        }
        // First fill without animation, so the screen appears already in its final state.
        updateUI(false)
    }

    /**
     * Resolves to exactly one action. Example: on another group's page, it selects the my church
     * group. On the my church page scrolled halfway, it expands the app bar and scrolls to the
     * top. On the my church page already at the top, it starts a pull to refresh.
     */
    fun onMainTabReselected() = onUiThread {
        // Detect the current group
        val group = selectedGroup ?: return@onUiThread
        val myChurchGroup = groups.myChurchGroup
        val eventsPageViewHolder = currentViewHolder
        // With no current page it counts as scrolled to top, so the refresh branch is taken and
        // does nothing.
        val isScrolledToTop: Boolean = eventsPageViewHolder?.isScrolledToTop() ?: true
        // Jump up to my church group
        if (!group.isMyChurch() && myChurchGroup != null) {
            delegate.onGroupSelected(myChurchGroup)
            return@onUiThread
        }
        // Trigger a manual pull to refresh, or scroll to the top
        when {
            isScrolledToTop -> {
                currentViewHolder?.manuallyPullToRefreshIfPossible()
            }
            else -> {
                findViewById<BetterAppBarLayout>(R.id.calendarAppBarLayout).setExpanded(true, true)
                currentViewHolder?.scrollToTop()
            }
        }
    }

    /**
     * Shows the shadow only while the current page can scroll up, meaning content sits under the
     * toolbar; otherwise elevation is 0.
     */
    private fun updateElevation() {
        val eventsPageViewHolder = currentViewHolder
        val canScrollUp = eventsPageViewHolder?.canScrollUp ?: false
        val elevation = if (canScrollUp) dimen(R.dimen.toolbar_elevation).toFloat() else .0f
        findViewById<View>(R.id.calendarStatusBarView).elevation = elevation
        findViewById<BetterAppBarLayout>(R.id.calendarAppBarLayout).elevation = elevation
    }

    /**
     * Visibility is set before the null check, so the sticky item still follows the tab mode when
     * there is no my church group.
     */
    private fun updateStickyMyChurchGroupIfPossible() {
        findViewById<StickyMyChurchGroupItemView>(R.id.calendarStickyMyChurchGroupItemView).visibility = when {
            // Only show the sticky group when the tab layout is scrollable
            isTabLayoutScrollable -> View.VISIBLE
            else -> View.GONE
        }
        val myChurchGroup = myChurchGroup ?: return
        val fileUrl = fileUrl(myChurchGroup.image?.thumbnailKey)
        val isSelected = myChurchGroup == selectedGroup
        findViewById<StickyMyChurchGroupItemView>(R.id.calendarStickyMyChurchGroupItemView).updateWith(myChurchGroup, fileUrl, isSelected)
    }

    /**
     * A full rebuild runs only when the new list differs by equality from the last one; page
     * position and visibility are updated on every call.
     */
    private fun updateViewPagerIfNeeded() {
        groups = dataSource.groups()
        // Check if we need to update entirely
        if (previousGroups != groups) {
            val updatedGroups = groups

            // Temporarily turn off listeners (we don't want this change to trigger TabSelectedListeners)
            findViewById<GroupsTabLayout>(R.id.calendarGroupsTabLayout).removeOnTabSelectedListener(onTabSelectedListener)
            // The tab listener is detached around the pager notification and tab reassignment, so
            // programmatic tab changes do not reach delegate.onGroupSelected; it is reattached
            // afterwards.
            findViewById<EasyViewPager>(R.id.calendarGroupEventsViewPager).notifyDataSetChanged()
            findViewById<GroupsTabLayout>(R.id.calendarGroupsTabLayout).groups = updatedGroups
            findViewById<GroupsTabLayout>(R.id.calendarGroupsTabLayout).addOnTabSelectedListener(onTabSelectedListener)

            // Update the create event button as well
            updateCreateEventButtonIfNeeded()
        }
        // Always scroll to the currently selected group
        findViewById<EasyViewPager>(R.id.calendarGroupEventsViewPager).apply {
            // Moves to the selected group's page even when the list is unchanged, because the
            // selection can change on its own.
            currentPage = selectedGroupPosition
            // Overscroll glow is turned off when groups are hidden.
            overScrollMode = when {
                canSeeGroups -> View.OVER_SCROLL_ALWAYS
                else -> View.OVER_SCROLL_NEVER
            }
        }
        // Update visibility of the viewpager
        findViewById<EasyViewPager>(R.id.calendarGroupEventsViewPager).visibility =
            if (canSeeGroups) View.VISIBLE else View.GONE

        // Update visibility of the tab layout
        findViewById<GroupsTabLayout>(R.id.calendarGroupsTabLayout).visibility =
            if (canSeeGroups) View.VISIBLE else View.GONE

        // Update visibility of the activity indicator
        findViewById<ProgressBar>(R.id.calendarActivityIndicator).visibility =
            if (isLoadingGroups && groups.isEmpty()) View.VISIBLE else View.GONE

        // Update previousGroups
        previousGroups = groups
    }

    /**
     * Update the visibility of the create event button to reflect whether we can actually create events and add them
     * to the currently visible page. Just a small wrapper around [updateCreateEventButtonAnimated] to automatically
     * update only when necessary. This only works on the selected group page, so does nothing if there's no selected
     * group. Posts everything to the [Dispatchers.Main] thread.
     */
    private fun updateCreateEventButtonIfNeeded(): Job = launch(Dispatchers.Main) {
        // Does nothing without a selected group.
        val selectedGroup = selectedGroup ?: return@launch
        val isVisible = findViewById<FrameLayout>(R.id.calendarCreateEventFrameLayout).isVisible
        // Animates only when the button's current visibility differs from what the data source
        // allows for the selected group.
        val canCreate = dataSource.canCreateEvents(selectedGroup)
        when {
            isVisible == canCreate -> return@launch
            else -> updateCreateEventButtonAnimated(isVisible = canCreate)
        }
    }

    /**
     * Update the visibility status of the create event button to the given [isVisible] with an animation. Note that
     * you should only animate when we're sure that the change in visibility should be animated, i.e. the change should
     * be visible to the user!
     */
    private suspend fun updateCreateEventButtonAnimated(isVisible: Boolean) {
        // Cancel any previous job and wait for it to finish
        showCreateEventButtonJob?.cancelAndJoin()
        // While the pager is idle, the visibility change is animated. While it is still scrolling,
        // the check is relaunched instead. onPageScrollStateChanged also re-checks once the pager
        // settles.
        showCreateEventButtonJob = launchWithSupervisorScopeAndReturnJob(Dispatchers.Main) {
            when {
                isViewPagerStateIdle -> {
                    beginDelayedTransition(
                        ParallelAutoTransition()
                    )
                    findViewById<FrameLayout>(R.id.calendarCreateEventFrameLayout).visibility = when {
                        isVisible -> View.VISIBLE
                        else -> View.GONE
                    }
                }
                else -> updateCreateEventButtonIfNeeded()
            }
        }
    }

    /**
     * Skipped mid-swipe; onPageScrollStateChanged calls it again when the pager becomes idle.
     */
    private fun updateCurrentPage() {
        if (!isViewPagerStateIdle) {
            // Only update when the pager isn't scrolling
            return
        }
        // Check the current page
        currentViewHolder?.notifyDataChanged()
    }

    /**
     * Order matters: the pager refresh replaces the groups snapshot that the sticky item and the
     * current page then read.
     */
    override fun updateUI(animated: Boolean) {
        if (animated) {
            // The views that update themselves are excluded so the transition does not animate
            // them a second time.
            val transition = ParallelAutoTransition()
                // Exclude the toolbar, tabs, sticky group view and pager from the transition
                .excludeTarget(findViewById<GroupToolbar>(R.id.calendarGroupToolbar), true)
                .excludeTarget(findViewById<GroupsTabLayout>(R.id.calendarGroupsTabLayout), true)
                .excludeTarget(findViewById<StickyMyChurchGroupItemView>(R.id.calendarStickyMyChurchGroupItemView), true)
                .excludeTarget(findViewById<EasyViewPager>(R.id.calendarGroupEventsViewPager), true)
            beginDelayedTransition(transition)
        }
        // The app bar and the unapproved view are mutually exclusive, both depending on
        // canSeeGroups.
        findViewById<BetterAppBarLayout>(R.id.calendarAppBarLayout).visibility = if (canSeeGroups) View.VISIBLE else View.GONE
        findViewById<UnapprovedView>(R.id.calendarUnapprovedView).visibility = if (canSeeGroups) View.GONE else View.VISIBLE
        findViewById<GroupToolbar>(R.id.calendarGroupToolbar).group = selectedGroup
        updateElevation()
        updateViewPagerIfNeeded()
        updateStickyMyChurchGroupIfPossible()
        updateCurrentPage()
    }

    /**
     * Wires a page to the shared data source, delegate and scroll listener, then binds it to its
     * group and any state saved earlier for that group's id, or null.
     */
    override fun prepareViewHolderForDisplay(
        viewPager: EasyViewPager,
        viewHolder: EasyViewPager.ViewHolder,
        position: Int
    ) {
        val group = groups[position]
        val eventsPageViewHolder = viewHolder as EventsPageViewHolder
        eventsPageViewHolder.dataSource = dataSource
        eventsPageViewHolder.delegate = delegate
        eventsPageViewHolder.onScrolledListener = onChildScrolledListener
        // When the holder is recycled, its state is stored under the group id it was showing.
        eventsPageViewHolder.onPrepareForReuse = { groupId, savedInstanceState ->
            savedInstanceByGroupId = savedInstanceByGroupId.plus(Pair(groupId, savedInstanceState))
        }
        eventsPageViewHolder.updateWith(group, savedInstanceByGroupId[group._id])
    }

    override fun viewHolderForItemView(
        viewPager: EasyViewPager,
        itemView: View,
        viewType: Int
    ): EventsPageViewHolder {
        return EventsPageViewHolder(itemView)
    }

    override fun viewTypeForPageAt(viewPager: EasyViewPager, position: Int): Int {
        return R.layout.page_events
    }

    override fun numberOfPages(viewPager: EasyViewPager): Int {
        return groups.count()
    }

    /**
     * Uses the group's hash code, so equal groups keep the same id across rebuilds; positions
     * outside the snapshot get 0.
     */
    override fun stableIdForPageAt(viewPager: EasyViewPager, position: Int): Long {
        return groups.getOrNull(position)?.hashCode()?.toLong() ?: 0
    }

    /**
     * Create/edit and group detail open as modal pushes, and event detail opens as a normal push;
     * each handler is passed through to startActivity.
     */
    override fun navigateToCreateOrEditEventPage(controllerPreparationHandler: ((Any?) -> Unit)) {
        startActivity(
            CreateOrEditEventViewImpl::class, controllerPreparationHandler, ModalPushActivityTransition
        )
    }

    override fun navigateToEventDetailPage(controllerPreparationHandler: ((Any?) -> Unit)) {
        startActivity(
            EventDetailViewImpl::class, controllerPreparationHandler, PushActivityTransition
        )
    }

    override fun navigateToGroupDetailPage(controllerPreparationHandler: ((Any?) -> Unit)) {
        startActivity(
            GroupDetailViewImpl::class, controllerPreparationHandler, ModalPushActivityTransition
        )
    }

    /**
     * Refreshes only the visible page, and only when the pager is idle.
     */
    override fun notifyEventsUpdated() {
        // Propagate to the current page
        onUiThread {
            updateCurrentPage()
        }
    }

    override fun onPageScrollStateChanged(viewPager: EasyViewPager, state: Int) {
        // Pull to refresh is disabled while swiping so the vertical gesture does not compete with
        // the horizontal one.
        currentViewHolder?.isRefreshEnabled = isViewPagerStateIdle
        when {
            // Only do this when the pager is idle
            isViewPagerStateIdle -> {
                // The indicator is shown again only when the selected group is the my church
                // group.
                findViewById<StickyMyChurchGroupItemView>(R.id.calendarStickyMyChurchGroupItemView).updateIndicator(myChurchGroup == selectedGroup)
                // A different group may have been selected
                updateCreateEventButtonIfNeeded()
                updateCurrentPage()
            }
        }
    }

    override fun onPageScrolled(
        viewPager: EasyViewPager,
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
        super.onPageScrolled(viewPager, position, positionOffset, positionOffsetPixels)
        // Hidden on every scroll callback; onPageScrollStateChanged restores it when the pager is
        // idle.
        findViewById<StickyMyChurchGroupItemView>(R.id.calendarStickyMyChurchGroupItemView).hideIndicator()
    }
}
