/*
 * Shows one group's events in a paged screen, with pull-to-refresh, paging on scroll and an
 * empty-state message. The host binds a group with updateWith and calls notifyDataChanged whenever
 * the data source changes. Both read the group's EventsInformation from dataSource and push the
 * resulting rows into EventsAdapter. Requests for more events or a refresh go to delegate from
 * three places: the endless scroll listener, a swipe, and notifyDataChanged's own threshold check.
 * Scroll state leaves through onPrepareForReuse on reuse and can come back as stateToRestore.
 */
package app.quanonex.church.events

import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.quanonex.church.R
import app.quanonex.church.common.extension.widget.recyclerview.color
import app.quanonex.church.common.extension.widget.recyclerview.context
import app.quanonex.church.common.extension.widget.recyclerview.getString
import app.quanonex.church.common.ui.PageViewHolder
import app.quanonex.church.common.ui.recyclerview.EndlessScrollListener
import app.quanonex.church.main.calendar.CalendarView
import app.quanonex.church.model.EventsInformation
import app.quanonex.church.model.Group
import app.quanonex.church.model.createLoadingIndicatorEvent
import app.quanonex.church.model.hasFetchedAllEvents
import app.quanonex.church.model.isMyChurch

import com.google.android.material.textview.MaterialTextView

class EventsPageViewHolder(
    override val containerView: View
) : PageViewHolder(containerView) {

    /**
     * The setter forwards to the adapter so that the holder and the adapter always read from the
     * same data source.
     */
    var dataSource: CalendarView.DataSource? = null
        set(value) {
            field = value
            eventsAdapter.dataSource = value
        }

    /**
     * The setter forwards to the adapter as well, so adapter rows and this holder report to the
     * same delegate.
     */
    var delegate: CalendarView.Delegate? = null
        set(value) {
            field = value
            eventsAdapter.delegate = value
        }

    /**
     * Receives the bound group's _id and the saved layout manager state, which the host can later
     * pass back to updateWith as stateToRestore.
     */
    var onPrepareForReuse: ((String, Parcelable?) -> Unit)? = null
    var onScrolledListener: ((RecyclerView, Int, Int) -> Unit)? = null

    var isRefreshEnabled = true
        set(value) {
            field = value
            swipeToRefreshEventsLayout.isEnabled = value
        }

    /**
     * Stays null until updateWith is called. Until then, loading, refreshing and display updates
     * all return early.
     */
    private var group: Group? = null
    private val layoutManager = LinearLayoutManager(context)
    private val eventsAdapter = EventsAdapter()
    /**
     * onLoadMore does nothing while no group is bound. onScrolled calls super first so the
     * listener's paging bookkeeping runs before the outside listener is told.
     */
    private val endlessScrollListener = object : EndlessScrollListener(layoutManager) {
        override fun onLoadMore() {
            this@EventsPageViewHolder.group?.let { group ->
                delegate?.onLoadMoreEvents(group)
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            onScrolledListener?.invoke(recyclerView, dx, dy)
        }
    }

    /**
     * Computed on every access, so it always reflects the data source's current state rather than
     * a cached copy.
     */
    private val eventsInformation: EventsInformation?
        get() = group?.let { dataSource?.eventsInformation(it) }

    /**
     * A missing data source counts as not loading.
     */
    private val isLoadingGroups: Boolean
        get() = dataSource?.isLoadingGroups() == true

    /**
     * These view getters call findViewById on every access instead of holding a reference.
     */
    private val swipeToRefreshEventsLayout: SwipeRefreshLayout
        get() = containerView.findViewById(R.id.swipeToRefreshEventsLayout)

    private val eventsPageEventsRecyclerView: RecyclerView
        get() = containerView.findViewById(R.id.eventsPageEventsRecyclerView)

    private val noEventsContainer: LinearLayout
        get() = containerView.findViewById(R.id.noEventsContainer)

    private val noEventsMessageTextView: MaterialTextView
        get() = containerView.findViewById(R.id.noEventsMessageTextView)

    //<editor-fold desc="Initialization">
    init {
        swipeToRefreshEventsLayout.setColorSchemeColors(color(R.color.churchSpecificColor))
        swipeToRefreshEventsLayout.setOnRefreshListener { onSwipeRefresh() }

        eventsPageEventsRecyclerView.addItemDecoration(EventItemDecoration(context))
        eventsPageEventsRecyclerView.addOnScrollListener(endlessScrollListener)
        eventsPageEventsRecyclerView.layoutManager = layoutManager
        eventsPageEventsRecyclerView.adapter = eventsAdapter
    }
    //</editor-fold>

    //<editor-fold desc="Actions">
    private fun onSwipeRefresh() {
        refreshEvents()
    }
    //</editor-fold>

    //<editor-fold desc="Displaying">
    private fun updateSwipeToRefreshLayout(isRefreshing: Boolean) {
        // Only a refresh indicator that is already showing gets updated.
        if (swipeToRefreshEventsLayout.isRefreshing) {
            // This means the spinner is never started here. Only the user's swipe or
            // manuallyPullToRefreshIfPossible turns it on.
            swipeToRefreshEventsLayout.isRefreshing = isRefreshing
        }
    }

    private fun updateEventsRecyclerView(stateToRestore: Parcelable?) {
        val group = this.group ?: return
        val eventsInformation = this.eventsInformation
        val hasFetchedAllEvents = eventsInformation?.hasFetchedAllEvents ?: false
        val eventsWithDateSections = eventsInformation?.eventsWithDateSections?.toList().orEmpty()
        // While more pages may exist, a loading indicator row is appended. For example, 5 fetched
        // rows with more pending become 6 adapter items, the last being the indicator.
        val items = if (hasFetchedAllEvents)
            eventsWithDateSections
        else
            eventsWithDateSections + createLoadingIndicatorEvent()

        // After a refresh the list starts over, so the listener's paging counters are reset to
        // match.
        if (this.eventsInformation?.isRefresh == true)
            endlessScrollListener.resetState()

        // The empty message shows only once fetching is complete and no events came back. While
        // loading, the indicator row is shown instead.
        noEventsContainer.visibility = if (hasFetchedAllEvents && eventsWithDateSections.isEmpty())
            View.VISIBLE else View.GONE

        // Keep the scroll position across the adapter update.
        val state = stateToRestore ?: layoutManager.onSaveInstanceState()
        // The second argument is true for every group other than the user's own church.
        eventsAdapter.updateWith(items, !group.isMyChurch())
        layoutManager.onRestoreInstanceState(state)
    }
    //</editor-fold>

    //<editor-fold desc="Refresh">
    private fun refreshEvents() {
        val group = group ?: return
        // The listener is reset even when no delegate is set to perform the refresh.
        endlessScrollListener.resetState()

        val delegate = delegate ?: return
        delegate.onRefreshEvents(group)
    }
    //</editor-fold>

    //<editor-fold desc="PageViewHolder">
    override val canScrollUp: Boolean
        get() = eventsPageEventsRecyclerView.canScrollVertically(-1)

    override fun isScrollStateIdle(): Boolean =
        eventsPageEventsRecyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE

    override fun isScrolledToTop(): Boolean {
        // Measures the first visible row's top relative to the list's content area. For example, a
        // top of 8 with paddingTop 8 and no margin gives 0, so the list is at the top. A top of
        // -20 gives -20, so it is not. min clamps positive values to 0, so a row sitting below the
        // padding still counts as top. An empty list also counts as top.
        val firstSectionItemView = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition())
        val firstSectionItemViewTop = firstSectionItemView?.top ?: 0
        val yInParent = with(eventsPageEventsRecyclerView) {
            Math.min(
                firstSectionItemViewTop - ((layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0) - paddingTop,
                0
            )
        }
        return eventsPageEventsRecyclerView.childCount == 0
                || yInParent == 0
    }

    override fun manuallyPullToRefreshIfPossible() {
        if (swipeToRefreshEventsLayout.isRefreshing) return
        // The spinner appears at once, but the refresh request waits 1000 ms. The group is read
        // when the delayed block runs, so it uses whichever group is bound at that moment.
        swipeToRefreshEventsLayout.isRefreshing = true
        swipeToRefreshEventsLayout.postDelayed({
            val group = group ?: return@postDelayed
            delegate?.onRefreshEvents(group)
        }, 1000L)
    }

    override fun prepareForReuse() {
        super.prepareForReuse()
        // The listener is reset before the state is handed out, so a reused holder does not carry
        // over paging counters from the previous group.
        endlessScrollListener.resetState()
        group?.let {
            onPrepareForReuse?.invoke(it._id, layoutManager.onSaveInstanceState())
        }
    }

    override fun scrollToTop() {
        eventsPageEventsRecyclerView.scrollToPosition(0)
    }
    //</editor-fold>

    //<editor-fold desc="Refreshing">
    fun updateWith(group: Group, stateToRestore: Parcelable?) {
        this.group = group
        noEventsMessageTextView.text = getString(R.string.agenda_zero_events_message, group.name)
        // Passing isConfigurationChange as true skips the load-more check, so binding a group only
        // updates the display.
        notifyDataChanged(
            isConfigurationChange = true,
            stateToRestore = stateToRestore
        )
    }

    fun notifyDataChanged(
        isConfigurationChange: Boolean = false,
        stateToRestore: Parcelable? = null
    ) {
        val group = group ?: return

        val eventsInformation = this.eventsInformation
        val eventsWithDateSections = eventsInformation?.eventsWithDateSections.orEmpty()
        val eventsInformationHasFetchedAtLeastOneTime = eventsInformation?.hasFetchedAtLeastOneTime ?: false
        val eventsInformationHasFetchedAllEvents = eventsInformation?.hasFetchedAllEvents ?: false
        // Missing information counts as loading. In that case no load-more is requested and a
        // showing spinner is kept.
        val eventsInformationIsLoading = eventsInformation?.isLoading ?: true
        val isAnyLoading = isLoadingGroups || eventsInformationIsLoading

        // Load more if nothing is loading and either:
        // - events have never been fetched for this page
        // - not all events are fetched and fewer than 10 items remain below the last visible one
        val shouldLoadMore = if (isConfigurationChange || isAnyLoading) {
            false
        } else if (!eventsInformationHasFetchedAtLeastOneTime) {
            true
        } else if (eventsInformationHasFetchedAllEvents) {
            false
        } else {
            val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
            // eventsWithDateSections excludes the indicator row. With 30 rows, a last visible
            // position of 21 gives 31 > 30, so more are loaded. Position 20 gives 30, so nothing
            // is loaded.
            lastVisibleItemPosition + 10 > eventsWithDateSections.size
        }

        // The request goes out before the display update, so the loading state appears on the next
        // notifyDataChanged.
        if (shouldLoadMore) delegate?.onLoadMoreEvents(group)

        updateSwipeToRefreshLayout(isRefreshing = isAnyLoading)
        updateEventsRecyclerView(stateToRestore)
    }
    //</editor-fold>
}
