package app.quanonex.church.main.calendar

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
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
import app.quanonex.church.common.extension.android.setLayoutHeight
import app.quanonex.church.common.extension.android.setMarginBottom
import app.quanonex.church.common.extension.android.setMarginTop
import app.quanonex.church.common.extension.core.launchWithSupervisorScopeAndReturnJob
import app.quanonex.church.common.extension.donkey.getMyChurchGroup
import app.quanonex.church.common.ui.EasyViewPager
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
import app.quanonex.church.model.Group
import app.quanonex.church.model.isMyChurch
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.view_calendar.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

class CalendarViewImpl @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : DonkeyBaseView(context, attributeSet, defStyleAttr),
    CalendarView,
    EasyViewPager.DataSource,
    EasyViewPager.Delegate {

    override lateinit var dataSource: CalendarView.DataSource
    override lateinit var delegate: CalendarView.Delegate

    private val currentViewHolder get() = calendarGroupEventsViewPager.currentViewHolder as? EventsPageViewHolder
    private val myChurchGroup get() = dataSource.myChurchGroup()
    private val selectedGroup get() = dataSource.selectedGroup()
    private val canSeeGroups get() = dataSource.canSeeGroups()
    private val isLoadingGroups get() = dataSource.isLoadingGroups()
    private val selectedGroupPosition get() = groups.indexOfFirst { it._id == selectedGroup?._id }
    private val isTabLayoutScrollable get() = calendarGroupsTabLayout.tabMode == TabLayout.MODE_SCROLLABLE
    private val isViewPagerStateIdle get() = calendarGroupEventsViewPager.isScrollStateIdle

    private var groups = listOf<Group>()
    private var previousGroups: List<Group> = groups
    private var showCreateEventButtonJob: Job? = null

    private val onTabSelectedListener = object : OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            val selectedGroup = groups.getOrNull(tab.position) ?: return
            delegate.onGroupSelected(selectedGroup)
        }

        override fun onTabReselected(tab: TabLayout.Tab) {
            val reselectedGroup = groups.getOrNull(tab.position) ?: return
            delegate.onGroupTitleOrImageClicked(reselectedGroup)
        }
    }

    private var onChildScrolledListener: ((RecyclerView, dx: Int, dy: Int) -> Unit) = { _, _, _ ->
        onUiThread {
            updateElevation()
        }
    }

    private var savedInstanceByGroupId = emptyMap<String, Parcelable>()

    private fun fileUrl(key: String?) = dataSource.fileUrl(key)

    override fun onCreate() {
        super.onCreate()
        addSubview(R.layout.view_calendar)
        calendarGroupToolbar.setMyChurchTitle(getString(R.string.page_calendar))
        calendarGroupToolbar.setOnClickListener {
            val selectedGroup = selectedGroup ?: return@setOnClickListener
            delegate.onGroupTitleOrImageClicked(selectedGroup)
        }
        calendarStickyMyChurchGroupItemView.setOnClickListener {
            calendarGroupEventsViewPager.setCurrentPage(0)
        }
        calendarGroupsTabLayout.setStickyMyChurchGroupView(calendarStickyMyChurchGroupItemView)
        calendarGroupsTabLayout.addOnLayoutChangeObserver {
            calendarGroupsTabLayout.setScrollPosition(selectedGroupPosition, .0f, false, true)
            updateStickyMyChurchGroupIfPossible()
        }
        calendarGroupEventsViewPager.apply {
            linkToTabLayout(tabLayout = calendarGroupsTabLayout) { tab, position ->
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
            dataSource = this@CalendarViewImpl
            delegate = this@CalendarViewImpl
        }
        eventsPageCreateEventContainer.setOnClickListener {
            delegate.onCreateEventButtonClicked()
        }

        fun setMargins(margin: Int) {
            calendarStatusBarView.setLayoutHeight(margin)
            calendarAppBarLayout.setMarginTop(margin)
            calendarUnapprovedView.setMarginTop(margin)
            calendarGroupEventsViewPager.setMarginBottom(margin)
        }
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
                    view.removeOnLayoutChangeListener(this)
                    val statusBarHeight =
                        statusBarHeight
                    setMargins(statusBarHeight)
                }
            })
        }
        updateUI(false)
    }

    fun onMainTabReselected() = onUiThread {
        // Detect the current group
        val group = selectedGroup ?: return@onUiThread
        val myChurchGroup = groups.getMyChurchGroup()
        val eventsPageViewHolder = currentViewHolder
        val isScrolledToTop: Boolean = eventsPageViewHolder?.isScrolledToTop() ?: true
        // Jump up to my church group
        if (!group.isMyChurch && myChurchGroup != null) {
            delegate.onGroupSelected(myChurchGroup)
            return@onUiThread
        }
        // Trigger a manual pull to refresh, or scroll to the top
        when {
            isScrolledToTop -> {
                currentViewHolder?.manuallyPullToRefreshIfPossible()
            }
            else -> {
                calendarAppBarLayout.setExpanded(true, true)
                currentViewHolder?.scrollToTop()
            }
        }
    }

    private fun updateElevation() {
        val eventsPageViewHolder = currentViewHolder
        val canScrollUp = eventsPageViewHolder?.canScrollUp ?: false
        val alpha = if (canScrollUp) dimen(R.dimen.toolbar_elevation) else .0f
        calendarStatusBarView.elevation = alpha
        calendarAppBarLayout.elevation = alpha
    }

    private fun updateStickyMyChurchGroupIfPossible() {
        calendarStickyMyChurchGroupItemView.visibility = when {
            // Only show the sticky group when the tab layout is scrollable
            isTabLayoutScrollable -> View.VISIBLE
            else -> View.GONE
        }
        val myChurchGroup = myChurchGroup ?: return
        val fileUrl = fileUrl(myChurchGroup.image?.thumbnailKey)
        val isSelected = myChurchGroup == selectedGroup
        calendarStickyMyChurchGroupItemView.updateWith(myChurchGroup, fileUrl, isSelected)
    }

    private fun updateViewPagerIfNeeded() {
        groups = dataSource.groups()
        // Check if we need to update entirely
        if (previousGroups != groups) {
            val updatedGroups = groups

            // Temporarily turn off listeners (we don't want this change to trigger TabSelectedListeners)
            calendarGroupsTabLayout.removeOnTabSelectedListener(onTabSelectedListener)
            calendarGroupEventsViewPager.notifyDataSetChanged()
            calendarGroupsTabLayout.setGroups(groups = updatedGroups)
            calendarGroupsTabLayout.addOnTabSelectedListener(onTabSelectedListener)

            // Update the create event button as well
            updateCreateEventButtonIfNeeded()
        }
        // Always scroll to the currently selected group
        calendarGroupEventsViewPager.apply {
            setCurrentPage(selectedGroupPosition)
            overScrollMode = when {
                canSeeGroups -> View.OVER_SCROLL_ALWAYS
                else -> View.OVER_SCROLL_NEVER
            }
        }
        // Update visibility of the viewpager
        calendarGroupEventsViewPager.visibility =
            if (canSeeGroups) View.VISIBLE else View.GONE

        // Update visibility of the tab layout
        calendarGroupsTabLayout.visibility =
            if (canSeeGroups) View.VISIBLE else View.GONE

        // Update visibility of the activity indicator
        calendarActivityIndicator.visibility =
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
        val selectedGroup = selectedGroup ?: return@launch
        val isVisible = calendarCreateEventFrameLayout.isVisible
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
        showCreateEventButtonJob = launchWithSupervisorScopeAndReturnJob(Dispatchers.Main) {
            when {
                isViewPagerStateIdle -> {
                    beginDelayedTransition(
                        ParallelAutoTransition()
                    )
                    calendarCreateEventFrameLayout.visibility = when {
                        isVisible -> View.VISIBLE
                        else -> View.GONE
                    }
                }
                else -> updateCreateEventButtonIfNeeded()
            }
        }
    }

    private fun updateCurrentPage() {
        if (!isViewPagerStateIdle) {
            // Only update when the pager isn't scrolling
            return
        }
        // Check the current page
        currentViewHolder?.notifyDataChanged()
    }

    override fun updateUI(animated: Boolean) {
        if (animated) {
            val transition = ParallelAutoTransition()
                // Exclude the toolbar, tabs, sticky group view and pager from the transition
                .excludeTarget(calendarGroupToolbar, true)
                .excludeTarget(calendarGroupsTabLayout, true)
                .excludeTarget(calendarStickyMyChurchGroupItemView, true)
                .excludeTarget(calendarGroupEventsViewPager, true)
            beginDelayedTransition(transition)
        }
        calendarAppBarLayout.visibility = if (canSeeGroups) View.VISIBLE else View.GONE
        calendarUnapprovedView.visibility = if (canSeeGroups) View.GONE else View.VISIBLE
        calendarGroupToolbar.setGroup(selectedGroup)
        updateElevation()
        updateViewPagerIfNeeded()
        updateStickyMyChurchGroupIfPossible()
        updateCurrentPage()
    }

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

    override fun stableIdForPageAt(viewPager: EasyViewPager, position: Int): Long {
        return groups.getOrNull(position)?.hashCode()?.toLong() ?: 0
    }

    override fun navigateToCreateOrEditEventPage(controllerPreparationHandler: ((Any) -> Unit)) {
        startActivity(
            CreateOrEditEventViewImpl::class, controllerPreparationHandler, ModalPushActivityTransition
        )
    }

    override fun navigateToEventDetailPage(controllerPreparationHandler: ((Any) -> Unit)) {
        startActivity(
            EventDetailViewImpl::class, controllerPreparationHandler, PushActivityTransition
        )
    }

    override fun navigateToGroupDetailPage(controllerPreparationHandler: ((Any) -> Unit)) {
        startActivity(
            GroupDetailViewImpl::class, controllerPreparationHandler, ModalPushActivityTransition
        )
    }

    override fun notifyEventsUpdated() {
        // Propagate to the current page
        onUiThread {
            updateCurrentPage()
        }
    }

    override fun onPageScrollStateChanged(viewPager: EasyViewPager, state: Int) {
        currentViewHolder?.setRefreshEnabled(isViewPagerStateIdle)
        when {
            // Only do this when the pager is idle
            isViewPagerStateIdle -> {
                calendarStickyMyChurchGroupItemView.updateIndicator(myChurchGroup == selectedGroup)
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
        calendarStickyMyChurchGroupItemView.hideIndicator()
    }
}
