/*
 * Activity screen that shows groups to discover in a grid, with search, pull-to-refresh, sharing
 * and a way to create a group. It holds no list state of its own: every getter reads from
 * dataSource, and every user action goes to delegate, which is expected to call updateUI again
 * when its state changes. updateUI works out the visibility of the spinner, grid, empty-state
 * texts and create-group card from that state and reloads the grid. The grid has one extra
 * create-group row. That row comes first when there is no search query and last when there is one,
 * and groupForIndexPath and isCreateGroupRow both depend on this placement.
 */
package app.quanonex.church.discover

import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar

import androidx.core.view.isVisible
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.extension.android.screenWidthInPixels
import app.quanonex.church.common.extension.android.hideKeyboard
import app.quanonex.church.common.extension.android.setMarginTop
import app.quanonex.church.common.extension.android.startActivity
import app.quanonex.church.common.extension.core.debounceHandler
import app.quanonex.church.common.ui.CreateGroupCard
import app.quanonex.church.common.ui.DonkeyGridRecyclerView
import app.quanonex.church.common.ui.SearchView
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.common.ui.recyclerview.EasyRecyclerView
import app.quanonex.church.common.ui.recyclerview.IndexPath
import app.quanonex.church.common.ui.share.ShareSheet
import app.quanonex.church.common.ui.share.ShareType
import app.quanonex.church.common.ui.transition.ModalPopActivityTransition
import app.quanonex.church.common.ui.transition.ModalPushActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.group.detail.GroupDetailViewImpl
import app.quanonex.church.group.edit.CreateOrEditGroupViewImpl
import app.quanonex.church.model.Group
import app.quanonex.church.post.creatoredit.CreateOrEditPostViewImpl

import com.google.android.material.textview.MaterialTextView

class DiscoverViewImpl : DonkeyBaseActivity(R.layout.view_discover_view), DiscoverView, EasyRecyclerView.DataSource, EasyRecyclerView.Delegate {

    override lateinit var dataSource: DiscoverView.DataSource
    override lateinit var delegate: DiscoverView.Delegate

    private var searchMenuItem: MenuItem? = null

    /**
     * Each text change calls invoke. The handler reads the search view's text when it runs, not
     * the text at the time of the keystroke, and sends an empty string when the text is null.
     */
    private val debounceQuery by lazy {
        debounceHandler(300L, this@DiscoverViewImpl) {
            delegate.onSearchQueryChanged(findViewById<SearchView>(R.id.discoverSearchView).text ?: "")
        }
    }

    /**
     * Built on first use in showShareSheet. The file URL lookup returns null for a null key
     * instead of asking dataSource.
     */
    private val shareSheet: ShareSheet by lazy {
        ShareSheet(this@DiscoverViewImpl).apply {
            setFileUrl { key -> key?.let(dataSource::fileUrl) }
            setType(ShareType.DISCOVER_GROUPS)
        }
    }

    /**
     * Reads the live SwipeRefreshLayout state, so it is true while a user-started pull refresh is
     * in progress.
     */
    private val isRefreshing: Boolean
        get() = findViewById<SwipeRefreshLayout>(R.id.discoverSwipeToRefreshPostsLayout).isRefreshing

    /**
     * None of these getters cache their value; each access asks dataSource again, so one updateUI
     * pass sees the current state.
     */
    private val groups: List<Group>
        get() = dataSource.groupsToDiscover()

    private val hasSearchQuery: Boolean
        get() = dataSource.hasSearchQuery()

    private val isAlreadyMemberOfAllGroups: Boolean
        get() = dataSource.isAlreadyMemberOfAllGroups()

    private val isLoading: Boolean
        get() = dataSource.isLoading()

    /** Override Methods **/

    override fun onCreate() {
        super.onCreate()

        // The search view's animation centre is tied to the search menu item's id.
        initialiseToolbar(R.drawable.ic_close, getString(R.string.discover_groups))
        findViewById<SearchView>(R.id.discoverSearchView).onTextChangedListener = { debounceQuery.invoke() }
        findViewById<SearchView>(R.id.discoverSearchView).determineAnimationCenter(this@DiscoverViewImpl, R.id.discoverSearchMenuItem)

        findViewById<CreateGroupCard>(R.id.discoverCreateGroupCardView).setOnClickListener(::onCreateGroupButtonClicked)

        with(findViewById<SwipeRefreshLayout>(R.id.discoverSwipeToRefreshPostsLayout)) {
            setColorSchemeColors(this@DiscoverViewImpl.color(R.color.churchSpecificColor))
            setOnRefreshListener { delegate.onRefreshGroups() }
        }

        findViewById<DonkeyGridRecyclerView>(R.id.discoverGroupsRecyclerView).run {
            addAlternativeToolbars(this@DiscoverViewImpl.findViewById<SearchView>(R.id.discoverSearchView))
            // The column count comes from the raw pixel width: a 1080 px screen gets 2 columns and
            // a 320 px screen gets 1.
            numberOfColumns = if (this@DiscoverViewImpl.screenWidthInPixels > 320) 2 else 1
            dataSource = this@DiscoverViewImpl
            delegate = this@DiscoverViewImpl
        }

        // Runs before the options menu exists, so dataSource must already be set when onCreate
        // runs.
        updateUI(animated = false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_discover, menu)
        searchMenuItem = menu.findItem(R.id.discoverSearchMenuItem)

        // Refreshes the UI again once the menu has been inflated.
        updateUI(animated = false)

        return true
    }

    override fun onBackPressed() {
        // Back closes an open search view first, and only leaves the screen when search is not
        // visible.
        when (findViewById<SearchView>(R.id.discoverSearchView).visibility) {
            View.VISIBLE -> findViewById<SearchView>(R.id.discoverSearchView).hide()
            else -> delegate.onBackButtonClicked()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> delegate.onBackButtonClicked()
            R.id.shareDiscoverGroupsMenuItem -> showShareSheet()
            R.id.discoverSearchMenuItem -> findViewById<SearchView>(R.id.discoverSearchView).show()
        }
        // The handled ids still fall through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item)
    }

    override fun updateUI(animated: Boolean) {
        // The grid and toolbar are excluded so that only the spinner, empty-state texts and card
        // animate; the grid's own changes come from notifyDataSetChanged.
        if (animated) beginDelayedTransition(ParallelAutoTransition().excludeTarget(findViewById<DonkeyGridRecyclerView>(R.id.discoverGroupsRecyclerView), /* isExcluded = */ true).excludeTarget(R.id.toolbar, /* isExcluded = */ true))

        // The spinner only covers an initial load. If loading is true, there are no groups and the
        // user is not pulling, it shows. During a pull refresh the swipe indicator is used
        // instead.
        findViewById<ProgressBar>(R.id.discoverActivityIndicator).isVisible = isLoading && groups.isEmpty() && !isRefreshing
        findViewById<DonkeyGridRecyclerView>(R.id.discoverGroupsRecyclerView).isVisible = groups.isNotEmpty()
        // Reloads every row on each update, because the row count and the position of the
        // create-group row can change with the search query.
        findViewById<DonkeyGridRecyclerView>(R.id.discoverGroupsRecyclerView).notifyDataSetChanged()

        updateSwipeToRefresh()
        updateNoResultsViews()
    }

    /** DiscoverView **/

    override fun navigateBack() {
        hideKeyboard()
        finish(ModalPopActivityTransition)
    }

    override fun navigateToCreateGroupPage() = startActivity(CreateOrEditGroupViewImpl::class, transition = ModalPushActivityTransition)

    override fun navigateToCreatePostPage(controllerPreparationHandler: (Any) -> Unit) =
        startActivity(CreateOrEditPostViewImpl::class, controllerPreparationHandler, ModalPushActivityTransition)

    override fun navigateToGroupDetailsPage(controllerPreparationHandler: (Any) -> Unit) =
        startActivity(GroupDetailViewImpl::class, controllerPreparationHandler, ModalPushActivityTransition)

    /** EasyRecyclerView.DataSource **/

    override fun numberOfRowsInSection(recyclerView: EasyRecyclerView, section: Int): Int =
        if (groups.isEmpty()) 0 else groups.size + 1

    override fun stableIdForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Long =
        when {
            // The create-group row gets a fixed id of -1. Group rows use the group's hashCode, and
            // 0 when the index maps to no group.
            indexPath.isCreateGroupRow -> -1L
            else -> groupForIndexPath(indexPath)?.hashCode()?.toLong() ?: 0L
        }

    override fun viewHolderForItemView(recyclerView: EasyRecyclerView, itemView: View, viewType: Int): BetterViewHolder =
        when (viewType) {
            R.layout.row_create_group -> BetterViewHolder(itemView)
            else -> DiscoverGroupViewHolder(itemView)
        }

    override fun viewTypeForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Int =
        when {
            indexPath.isCreateGroupRow -> R.layout.row_create_group
            else -> R.layout.row_discover_group
        }

    /** EasyRecyclerView.Delegate **/

    override fun prepareViewHolderForDisplay(recyclerView: EasyRecyclerView, viewHolder: BetterViewHolder, indexPath: IndexPath) {
        // The create-group row needs no binding.
        if (viewHolder !is DiscoverGroupViewHolder) return

        val group = groupForIndexPath(indexPath) ?: return

        viewHolder.updateWith(group, dataSource.isUpdating(group), dataSource::fileUrl)
        // The callback is assigned again on every bind, so a recycled holder always reports
        // through the current delegate.
        viewHolder.onAccessGroupButtonClicked = delegate::onAccessButtonClicked
    }

    override fun onRowSelected(recyclerView: EasyRecyclerView, viewHolder: BetterViewHolder, indexPath: IndexPath) {
        // A group row whose index maps to no group is ignored. Any other holder is the
        // create-group row.
        when (viewHolder) {
            is DiscoverGroupViewHolder -> delegate.onGroupButtonClicked(groupForIndexPath(indexPath) ?: return)
            else -> delegate.onCreateGroupButtonClicked()
        }
    }

    /** Helpers **/

    private fun groupForIndexPath(indexPath: IndexPath): Group? =
        groups.getOrNull(indexPath.row - (if (hasSearchQuery) 0 else 1))

    /**
     * Must agree with groupForIndexPath. With 4 groups and a query, row 4 is the create-group row;
     * with no query, row 0 is.
     */
    private val IndexPath.isCreateGroupRow: Boolean
        get() =
            when {
                hasSearchQuery -> row == groups.size
                else -> row == 0
            }

    private fun onCreateGroupButtonClicked(view: View) = delegate.onCreateGroupButtonClicked()

    private fun showShareSheet() {
        shareSheet.setDescription(getString(R.string.discover_groups))
        // Only groups the user may post in are offered as share targets. Choosing one goes to the
        // delegate.
        shareSheet.setGroups(dataSource.groupsWithPermissionToCreatePosts())
        shareSheet.setShareUrl(dataSource.shareDiscoverGroupsUrl())
        shareSheet.setOnShareInGroupSelected(delegate::onShareDiscoverGroupsInGroupClicked)
        shareSheet.show()
    }

    /**
     * While refreshing, the refresh indicator follows the loading state; otherwise
     * pull-to-refresh is only enabled when nothing is loading.
     */
    private fun updateSwipeToRefresh() {
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.discoverSwipeToRefreshPostsLayout)
        // While refreshing, isEnabled is left as it is. The indicator stops once loading ends.
        when (swipeRefreshLayout.isRefreshing) {
            true -> swipeRefreshLayout.isRefreshing = isLoading
            else -> swipeRefreshLayout.isEnabled = !isLoading
        }
    }

    private fun updateNoResultsViews() {
        val noResultsTitle = findViewById<MaterialTextView>(R.id.discoverNoResultsTitle)
        // The no-results text shows only when no initial load is running, the user is not a member
        // of every group and the list is empty. For example, a search that returns nothing after
        // loading shows it.
        noResultsTitle.isVisible = when {
            isLoading && !isRefreshing -> false
            isAlreadyMemberOfAllGroups -> false
            groups.isNotEmpty() -> false
            else -> true
        }

        val noResultsMessage = findViewById<MaterialTextView>(R.id.discoverNoResultsMessage)
        noResultsMessage.isVisible = noResultsTitle.isVisible

        val alreadyMemberOfAllGroupsTitle = findViewById<MaterialTextView>(R.id.discoverAlreadyMemberOfAllGroupsTitle)
        // The already-member text takes over from the no-results text. While refreshing it stays
        // visible even if loading.
        alreadyMemberOfAllGroupsTitle.isVisible = when {
            isLoading && !isRefreshing -> false
            !isAlreadyMemberOfAllGroups -> false
            else -> true
        }

        val alreadyMemberOfAllGroupsMessage = findViewById<MaterialTextView>(R.id.discoverAlreadyMemberOfAllGroupsMessage)
        alreadyMemberOfAllGroupsMessage.isVisible = alreadyMemberOfAllGroupsTitle.isVisible

        val createGroupCard = findViewById<CreateGroupCard>(R.id.discoverCreateGroupCardView)
        // The card appears under either empty-state text. It sits 72 dp down when the
        // already-member text shows, and 40 dp down otherwise.
        createGroupCard.isVisible = noResultsTitle.isVisible || alreadyMemberOfAllGroupsTitle.isVisible

        createGroupCard.setMarginTop(dp(when {
            alreadyMemberOfAllGroupsTitle.isVisible -> 72
            else -> 40
        }))
    }
}
