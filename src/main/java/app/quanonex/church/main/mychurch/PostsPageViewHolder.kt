/*
 * Shows one group's posts in a swipe-to-refresh list page, turning list gestures into Delegate
 * calls and rebuilding the list from DataSource reads. updateWith stores the group and home group,
 * then notifyDataChanged re-syncs the refresh control and the adapter contents from the group's
 * PostsInformation. The delegate, dataSource and share callback setters forward to the
 * PostsAdapter, so rows read data and report clicks through the same objects. Scrolling drives an
 * endless scroll listener that asks for more posts and marks the first visible post as read, and
 * prepareForReuse hands the group id and saved scroll state back to the owner.
 */
package app.quanonex.church.main.mychurch

import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.quanonex.church.R
import app.quanonex.church.common.extension.widget.recyclerview.color
import app.quanonex.church.common.extension.widget.recyclerview.context
import app.quanonex.church.common.extension.widget.recyclerview.drawable
import app.quanonex.church.common.ui.PageViewHolder
import app.quanonex.church.common.ui.recyclerview.DividerItemDecoration
import app.quanonex.church.common.ui.recyclerview.EndlessScrollListener
import app.quanonex.church.model.Group
import app.quanonex.church.model.Post
import app.quanonex.church.model.PostsInformation
import app.quanonex.church.model.createLoadingIndicatorPost
import app.quanonex.church.model.isMyChurch
import app.quanonex.church.post.PostsAdapter
import app.quanonex.church.post.rows.PostBaseRowViewHolder
import kotlin.math.min

class PostsPageViewHolder(override val containerView: View) : PageViewHolder(containerView) {
    /**
     * Both stay null until updateWith; while either is null the list is not rebuilt, and while
     * group is null refresh and load-more gestures request nothing.
     */
    private var group: Group? = null
    private var homeGroup: Group? = null

    /**
     * Setting this re-evaluates the swipe layout at once; it still stays disabled while the group
     * has concept or editing posts, even when this is true.
     */
    var isRefreshEnabled = true
        set(value) {
            field = value
            updateSwipeToRefreshLayout()
        }

    /**
     * Receives the group's _id and the layout manager state from prepareForReuse; that state can
     * later be passed to updateWith or notifyDataChanged to restore the scroll position.
     */
    var onPrepareForReuse: ((id: String, layoutManagerRecyclerViewState: Parcelable?) -> Unit)? = null
    var delegate: MyChurchView.Delegate? = null
        set(value) {
            field = value
            postsAdapter.delegate = value
        }

    var onScrolledListener: ((RecyclerView, Int, Int) -> Unit)? = null

    var dataSource: MyChurchView.DataSource? = null
        set(value) {
            field = value
            // Keep posts adapter datasource in sync.
            postsAdapter.dataSource = value
        }

    var onSharePostButtonClicked: ((group: Group, post: Post) -> Unit)? = null
        set(value) {
            field = value
            postsAdapter.onSharePostButtonClicked = value
        }

    private val layoutManager = LinearLayoutManager(context)
    private val postsAdapter = PostsAdapter()

    private val endlessScrollListener = object : EndlessScrollListener(layoutManager) {
        override fun onLoadMore() {
            group?.let {
                delegate?.onLoadMorePosts(group = it)
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            onScrolledListener?.invoke(recyclerView, dx, dy)

            // User scrolling direction.
            val scrollDownTriggered = dy > 0
            // Only a positive dy marks posts read; upward and purely horizontal scrolls stop here,
            // after the external listener has already been told.
            if (!scrollDownTriggered) return

            // Get the first visible viewholder.
            val firstVisibleAdapterPosition = layoutManager.findFirstVisibleItemPosition()
            val viewHolder = containerView
                .findViewById<RecyclerView>(R.id.postsRecyclerView)
                .findViewHolderForAdapterPosition(firstVisibleAdapterPosition)
            // Rows whose holder is not a PostBaseRowViewHolder, or positions with no holder at
            // all, are skipped.
            if (viewHolder !is PostBaseRowViewHolder) return

            // Mark the post of the first visible row as read.
            val item = postsAdapter.posts.getOrNull(viewHolder.bindingAdapterPosition)
            // An out-of-range position such as -1 makes getOrNull return null, so nothing is
            // reported.
            if (item == null) return
            else delegate?.onPostRead(post = item)
        }
    }

    init {
        containerView.findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshPostsLayout).apply {
            // Set the refresh listener.
            setColorSchemeColors(color(R.color.churchSpecificColor))
            // A pull resets the endless scroll state so paging starts over, then asks the delegate
            // to reload the current group.
            setOnRefreshListener {
                group?.let {
                    endlessScrollListener.resetState()
                    delegate?.onRefreshPosts(group = it)
                }
            }
        }

        // Set posts recyclerview divider item decorator.
        val divider = DividerItemDecoration(context)
        divider.setDivider(drawable(R.drawable.shape_post_list_divider))
        containerView.findViewById<RecyclerView>(R.id.postsRecyclerView).apply {
            addItemDecoration(divider)
            addOnScrollListener(endlessScrollListener)
            layoutManager = this@PostsPageViewHolder.layoutManager
            adapter = postsAdapter
        }
    }

    private fun getPostsInformation(): PostsInformation? = group?.let { dataSource?.postsInformation(it) }

    private fun updateSwipeToRefreshLayout() {
        // Do not allow refresh while creating posts.
        val containsUnfinishedPosts = getPostsInformation()?.hasConceptOrEditingPosts ?: false

        // Keep the refresh indicator only while groups or posts are loading.
        val isLoadingGroups = dataSource?.isLoadingGroups() ?: false
        val isLoadingPosts = getPostsInformation()?.isLoading ?: false
        val swipeToRefreshLayout = containerView.findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshPostsLayout)

        // The indicator is only ever switched off here, never on: for example, refreshing with
        // both loading flags false turns it off.
        if (swipeToRefreshLayout.isRefreshing) {
            swipeToRefreshLayout.isRefreshing = isLoadingPosts || isLoadingGroups
        }

        // Enabled only when refresh is allowed and the group has no concept or editing posts.
        swipeToRefreshLayout.isEnabled = isRefreshEnabled && !containsUnfinishedPosts
    }

    override fun manuallyPullToRefreshIfPossible() {
        val swipeToRefreshLayout = containerView.findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshPostsLayout)

        // No support for manually pulling the refresh layout while we're already loading.
        if (swipeToRefreshLayout.isRefreshing) return

        // Start the animation.
        swipeToRefreshLayout.isRefreshing = true

        // The reload is requested after a 1000 ms delay, and the group is read when the delayed
        // action runs, not when it is scheduled.
        containerView.findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshPostsLayout)
            .postDelayed({ group?.let { delegate?.onRefreshPosts(it) } }, 1000)
    }

    fun notifyDataChanged(layoutManagerRecyclerViewState: Parcelable? = null) {
        updateSwipeToRefreshLayout()
        updatePostsRecyclerView(layoutManagerRecyclerViewState)
    }

    /**
     * A state given by the caller takes precedence over the layout manager's current state, and
     * whichever is used is restored after the adapter update so the scroll position survives the
     * new list.
     */
    private fun updatePostsRecyclerView(layoutManagerRecyclerViewState: Parcelable?) {
        val group = group ?: return
        val homeGroup = homeGroup ?: return
        val postsInformation = getPostsInformation()
        // Without PostsInformation this is false, so a loading row is appended; for example, 10
        // posts with more to fetch give 11 adapter items.
        val hasFetchedAllPosts = postsInformation?.hasFetchedAllPosts(group, homeGroup) == true
        val posts = getPostsInformation()?.posts

        val loadingIndicatorPost = if (!hasFetchedAllPosts) {
            listOf(createLoadingIndicatorPost())
        } else {
            emptyList()
        }

        val capturedPostsIncludingLoadingIndicator = ((posts?.toMutableList() ?: emptyList<Post>()) + loadingIndicatorPost)

        // When a "refreshed" list of posts is supplied, reset the endless scroll listener's state.
        if (getPostsInformation()?.isRefresh == true) {
            // This is checked on every update, so the reset repeats for as long as the
            // PostsInformation keeps isRefresh true.
            endlessScrollListener.resetState()
        }

        // Save the state of the list before updating the data, because we need to keep the scroll position.
        val recyclerViewLayoutManagerState = layoutManagerRecyclerViewState ?: layoutManager.onSaveInstanceState()

        // Now set the correct posts to the adapter.
        postsAdapter.updateWith(capturedPostsIncludingLoadingIndicator, !group.isMyChurch())

        // Restore the state of the list after updating the data.
        layoutManager.onRestoreInstanceState(recyclerViewLayoutManagerState)
    }

    /**
     * canScrollVertically(-1) is true while the list can still move toward its start.
     */
    override val canScrollUp: Boolean
        get() = containerView.findViewById<RecyclerView>(R.id.postsRecyclerView).canScrollVertically(-1)

    override fun isScrollStateIdle(): Boolean {
        val recyclerView = containerView.findViewById<RecyclerView>(R.id.postsRecyclerView)
        return recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE
    }

    override fun isScrolledToTop(): Boolean {
        // Ignore top margin of first item and padding of recyclerview.
        val firstVisibleView = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition())
        val firstItemTopOffset = firstVisibleView?.top ?: 0
        val recyclerView = containerView.findViewById<RecyclerView>(R.id.postsRecyclerView)
        val firstItemTopMargin = (recyclerView.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
        // Example: top 8, margin 0, padding 8 gives min(0, 0) = 0, which counts as the top; top
        // -20 gives -28, which does not; a positive difference is clamped to 0 and also counts as
        // the top.
        val firstItemTopDifference = min(firstItemTopOffset - firstItemTopMargin - recyclerView.paddingTop, 0)
        // An empty list always counts as scrolled to the top.
        return recyclerView.childCount == 0 || firstItemTopDifference == 0
    }

    override fun prepareForReuse() {
        super.prepareForReuse()
        endlessScrollListener.resetState()
        // The state is handed out only when a group is set, keyed by that group's _id.
        group?.let { onPrepareForReuse?.invoke(it._id, layoutManager.onSaveInstanceState()) }
    }

    override fun scrollToTop() {
        containerView.findViewById<RecyclerView>(R.id.postsRecyclerView).scrollToPosition(0)
    }

    /**
     * homeGroup is read only by hasFetchedAllPosts, to decide whether the loading row is shown.
     */
    fun updateWith(group: Group, homeGroup: Group, layoutManagerRecyclerViewState: Parcelable?) {
        this.group = group
        this.homeGroup = homeGroup
        notifyDataChanged(layoutManagerRecyclerViewState)
    }
}
