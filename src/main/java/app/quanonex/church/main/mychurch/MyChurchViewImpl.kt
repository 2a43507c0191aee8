/*
 * Shows the user's groups as a row of tabs over a swipeable pager that holds one post page per
 * group. It also manages a sticky tab for the my-church group, the create-post and discover
 * buttons, and the share sheet. All data is read from dataSource on demand, and user actions are
 * forwarded to delegate. Both must be assigned before onCreate, which wires the listeners and runs
 * the first updateUI. updateUI is the central refresh: it reloads the group list, rebuilds the
 * tabs and pager only when that list changed, then syncs the sticky tab, badges, buttons and
 * current page. Work that would disturb a swipe in progress is held back until the pager reports
 * it is idle.
 */
package app.quanonex.church.main.mychurch

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.OnTabSelectedListener
import app.quanonex.church.common.extension.android.addOnLayoutChangeObserver
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.dimen
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.extension.android.statusBarHeight
import app.quanonex.church.common.extension.android.getString
import app.quanonex.church.common.extension.android.tabs
import app.quanonex.church.common.extension.android.onUiThread
import app.quanonex.church.common.extension.android.layoutHeight
import app.quanonex.church.common.extension.android.setMarginBottom
import app.quanonex.church.common.extension.android.setMarginTop
import app.quanonex.church.common.extension.android.setPaddingEnd
import app.quanonex.church.common.extension.donkey.homeGroup
import app.quanonex.church.common.extension.donkey.myChurchGroup
import app.quanonex.church.common.ui.BetterAppBarLayout
import app.quanonex.church.common.ui.EasyViewPager
import app.quanonex.church.common.ui.GroupToolbar
import app.quanonex.church.common.ui.GroupsTabLayout
import app.quanonex.church.common.ui.UnapprovedView
import app.quanonex.church.common.ui.share.ShareSheet
import app.quanonex.church.common.ui.transition.ModalPushActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.discover.DiscoverViewImpl
import app.quanonex.church.donkey.DonkeyBaseView
import app.quanonex.church.feed.detail.FeedDetailViewImpl
import app.quanonex.church.group.detail.GroupDetailViewImpl
import app.quanonex.church.group.edit.CreateOrEditGroupViewImpl
import app.quanonex.church.main.groupitem.CreateGroupItemView
import app.quanonex.church.main.groupitem.GroupItemView
import app.quanonex.church.main.groupitem.NormalGroupItemView
import app.quanonex.church.main.groupitem.StickyMyChurchGroupItemView
import app.quanonex.church.model.Group
import app.quanonex.church.model.Post
import app.quanonex.church.model.creatorName
import app.quanonex.church.model.hasSharedPost
import app.quanonex.church.model.isMyChurch
import app.quanonex.church.post.creatoredit.CreateOrEditPostViewImpl
import app.quanonex.church.post.detail.PostDetailViewImpl
import app.quanonex.church.user.detail.UserDetailViewImpl
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textview.MaterialTextView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Serves as its own pager's DataSource and Delegate, so the pager asks this view for the page
 * count, view holders and stable ids, and reports scroll events back to it.
 */
class MyChurchViewImpl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : DonkeyBaseView(context, attrs, defStyle), MyChurchView, EasyViewPager.DataSource, EasyViewPager.Delegate {

    override lateinit var dataSource: MyChurchView.DataSource

    override lateinit var delegate: MyChurchView.Delegate

    /**
     * Local snapshot of dataSource.groups(). Position i of both the tab row and the pager maps to
     * groups[i], so any tab position at or past groups.size resolves to null through getOrNull and
     * is ignored.
     */
    private var groups = listOf<Group>()

    /**
     * Snapshot from the last rebuild. It is compared with equals against the fresh list to decide
     * whether the tabs and pager must be rebuilt.
     */
    private var previousGroups = groups

    /**
     * Trailing create-group tab. The reference is kept so the tab can be removed before the group
     * tabs are replaced and then appended again at the end.
     */
    private var createGroupTab: TabLayout.Tab? = null

    /**
     * Reselecting any tab, including the current group's tab, reports a title click instead of a
     * group selection.
     */
    private val onTabSelectedListener = object : OnTabSelectedListener() {
        override fun onTabSelected(tab: TabLayout.Tab) {
            val group = groups.getOrNull(tab.position) ?: return
            delegate.onGroupSelected(group)
        }

        override fun onTabReselected(tab: TabLayout.Tab) {
            delegate.onGroupTitleClicked()
        }
    }

    /**
     * Handed to every page holder, so any vertical scroll inside a page re-evaluates the app bar
     * shadow on the UI thread.
     */
    private var onChildScrolledListener: (rv: RecyclerView, dx: Int, dy: Int) -> Unit = { _, _, _ ->
        onUiThread { updateElevation() }
    }

    /**
     * Key = groupId
     * Value = last saved scroll state of that group's page
     */
    private var savedInstanceByGroupId = mapOf<String, Parcelable?>()

    /**
     * Created on first share. The fileUrl reference is bound to dataSource at that moment, so
     * dataSource must already be set.
     */
    private val shareSheet by lazy {
        ShareSheet(context).apply {
            setFileUrl(this@MyChurchViewImpl.dataSource::fileUrl)
        }
    }

    private val isViewPagerStateIdle get() = findViewById<EasyViewPager>(R.id.groupPostsViewPager).isScrollStateIdle

    /**
     * Having no current page holder counts as idle, so button updates are not blocked before the
     * first page exists.
     */
    private val isCurrentViewHolderStateIdle get() = currentViewHolder?.isScrollStateIdle() ?: true

    /**
     * Matches by _id rather than equality, so a selected group whose other fields changed still
     * matches. For example, with groups [A, B, C] and a copy of B holding a newer unread count,
     * the result is 1. The result is -1 when no _id matches.
     */
    private val selectedGroupPosition
        get() = groups.indexOfFirst { it._id == selectedGroup?._id }

    /**
     * The width is compared in raw pixels, not dp.
     */
    private val isCreatePostWithMediaButtonVisible get() = resources.displayMetrics.widthPixels > 320

    /**
     * The sticky my-church item is only shown while the tab row is in scrollable mode.
     */
    private val isTabLayoutScrollable
        get() = findViewById<GroupsTabLayout>(R.id.groupsTabLayout).tabMode == TabLayout.MODE_SCROLLABLE

    // region Implementation

    private fun addCreateGroupTab() = with(context) {
        // Clicks on the custom view go straight to the delegate. The tab listener ignores this tab
        // because its position has no group.
        val createGroupItemView = CreateGroupItemView(this).apply {
            setOnClickListener { delegate.onCreateGroupButtonClicked() }
        }
        // Stores the tab both here and on the tab layout, so the two references stay in sync.
        setCreateGroupTab(findViewById<GroupsTabLayout>(R.id.groupsTabLayout).newTab())
        createGroupTab!!.customView = createGroupItemView
        findViewById<GroupsTabLayout>(R.id.groupsTabLayout).addTab(createGroupTab!!)
    }

    /**
     * Only tabs that have a group at their position and a NormalGroupItemView get a badge, which
     * skips the create-group tab. The sticky item falls back to 0 when there is no my-church
     * group.
     */
    private fun updateBadges() {
        findViewById<GroupsTabLayout>(R.id.groupsTabLayout).tabs.forEach { tab ->
            val group = groups.getOrNull(tab.position) ?: return@forEach
            val normalGroupItemView = tab.customView as? NormalGroupItemView ?: return@forEach
            normalGroupItemView.badgeNumber = group.numberOfUnreadPosts
        }
        findViewById<StickyMyChurchGroupItemView>(R.id.stickyMyChurchGroupItemView)
            .badgeNumber = myChurchGroup?.numberOfUnreadPosts ?: 0
    }

    // endregion

    // region Override

    override fun onCreate() {
        super.onCreate()

        // Inflates the layout. Every findViewById below depends on this having run first.
        addSubview(R.layout.view_my_church)

        // The bound reference reads delegate immediately, so delegate must already be assigned
        // here.
        findViewById<GroupToolbar>(R.id.myChurchGroupToolbar).onClickListener = delegate::onGroupTitleClicked

        findViewById<StickyMyChurchGroupItemView>(R.id.stickyMyChurchGroupItemView).setOnClickListener {
            findViewById<EasyViewPager>(R.id.groupPostsViewPager).currentPage = 0
        }

        // Gives the tab layout a reference to the sticky view it works with.
        findViewById<GroupsTabLayout>(R.id.groupsTabLayout)
            .stickyMyChurchGroupView = findViewById<StickyMyChurchGroupItemView>(R.id.stickyMyChurchGroupItemView)
        // After each layout pass, the tab strip is scrolled back to the selected group and the
        // sticky item's visibility is recomputed, because that visibility depends on the tab mode
        // read after layout.
        findViewById<GroupsTabLayout>(R.id.groupsTabLayout).addOnLayoutChangeObserver {
            findViewById<GroupsTabLayout>(R.id.groupsTabLayout).setScrollPosition(selectedGroupPosition, 0f, false, true)
            updateStickyMyChurchGroupIfPossible()
        }

        findViewById<EasyViewPager>(R.id.groupPostsViewPager).reduceDragSensitivity()
        // Configures each group tab, reusing its existing custom view when there is one. Tabs past
        // the group list return early and keep their own view. Selection here is decided by
        // equality, unlike the _id match used for positions.
        findViewById<EasyViewPager>(R.id.groupPostsViewPager)
            .linkToTabLayout(findViewById<GroupsTabLayout>(R.id.groupsTabLayout)) { tab, position ->
                val group = groups.getOrNull(position) ?: return@linkToTabLayout
                val isSelected = group == selectedGroup
                val tabImageUrl = group.image?.let { fileUrl(it.thumbnailKey) }
                val item = tab.customView as GroupItemView? ?: NormalGroupItemView(context)
                item.updateWith(group = group, thumbnail = tabImageUrl, selected = isSelected)
                tab.customView = item
            }
        findViewById<EasyViewPager>(R.id.groupPostsViewPager).dataSource = this
        findViewById<EasyViewPager>(R.id.groupPostsViewPager).delegate = this

        findViewById<ConstraintLayout>(R.id.myChurchDiscoverContainer)
            .setOnClickListener { delegate.onDiscoverButtonClicked() }
        findViewById<ConstraintLayout>(R.id.myChurchCreatePostContainer)
            .setOnClickListener { delegate.onCreatePostButtonClicked() }
        findViewById<ImageButton>(R.id.myChurchCreatePostWithPdfButton)
            .setOnClickListener { delegate.onCreatePostWithPdfButtonClicked() }
        findViewById<ImageButton>(R.id.myChurchCreatePostWithMediaButton)
            .setOnClickListener { delegate.onCreatePostWithMediaButtonClicked() }

        // Apply the status bar height once the view has been laid out
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            val statusBarHeight = this@MyChurchViewImpl.statusBarHeight
            findViewById<View>(R.id.myChurchStatusBarView).layoutHeight = statusBarHeight
            findViewById<UnapprovedView>(R.id.myChurchUnapprovedView).setMarginTop(statusBarHeight)
            findViewById<BetterAppBarLayout>(R.id.myChurchAppBarLayout).setMarginTop(statusBarHeight)
            findViewById<EasyViewPager>(R.id.groupPostsViewPager).setMarginBottom(statusBarHeight)
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    val statusBarHeight = this@MyChurchViewImpl.statusBarHeight
                    findViewById<View>(R.id.myChurchStatusBarView).layoutHeight = statusBarHeight
                    findViewById<UnapprovedView>(R.id.myChurchUnapprovedView).setMarginTop(statusBarHeight)
                    findViewById<BetterAppBarLayout>(R.id.myChurchAppBarLayout).setMarginTop(statusBarHeight)
                    findViewById<EasyViewPager>(R.id.groupPostsViewPager).setMarginBottom(statusBarHeight)
                }
            })
        }

        // First fill, with no animation.
        updateUI(false)
    }

    /**
     * The tab strip is re-scrolled on both appear and resume, so the selected tab is brought back
     * into view when the screen returns.
     */
    override fun onAppear() {
        super.onAppear()
        scrollToSelectedTab()
    }

    override fun onResume() {
        super.onResume()
        scrollToSelectedTab()
    }

    /**
     * Order matters: updateViewPagerAndAddCreateGroupTabIfNeeded refreshes the groups snapshot,
     * which the sticky item, badges and current page then read. The app bar and the unapproved
     * view are mutually exclusive, both decided by canSeeGroups.
     */
    override fun updateUI(shouldAnimate: Boolean) {
        if (shouldAnimate) beginDelayedTransition()
        findViewById<BetterAppBarLayout>(R.id.myChurchAppBarLayout).isVisible = canSeeGroups
        findViewById<UnapprovedView>(R.id.myChurchUnapprovedView).isVisible = !canSeeGroups
        findViewById<GroupToolbar>(R.id.myChurchGroupToolbar).group = selectedGroup
        updateElevation()
        updateViewPagerAndAddCreateGroupTabIfNeeded()
        updateStickyMyChurchGroupIfPossible()
        updateBadges()
        updateButtonsIfNeeded()
        updateCurrentPage()
    }

    /**
     * Setting previousGroups as well means the next updateUI rebuilds tabs only if dataSource
     * returns something different from these groups. Only the badges are redrawn here, not the
     * pages.
     */
    override fun notifyNumberOfUnreadPostsUpdated(groups: List<Group>): Unit = onUiThread {
        this.groups = groups
        this.previousGroups = groups
        updateBadges()
    }

    override fun notifyPostCreating(): Unit = onUiThread {
        currentViewHolder?.scrollToTop()
    }

    /**
     * groupId is not used. Whichever page is current is refreshed, and only if the pager is idle.
     */
    override fun notifyPostsUpdated(groupId: String) = onUiThread { updateCurrentPage() }

    /**
     * All navigation targets open modally except post detail, which uses the plain push
     * transition. The preparation handler is passed through unchanged.
     */
    override fun navigateToCreateGroupPage() {
        startActivity<CreateOrEditGroupViewImpl>(ModalPushActivityTransition)
    }

    override fun navigateToCreateOrEditPostPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity<CreateOrEditPostViewImpl>(controllerPreparationHandler, ModalPushActivityTransition)
    }

    override fun navigateToDiscoverPage() {
        startActivity<DiscoverViewImpl>(ModalPushActivityTransition)
    }

    override fun navigateToFeedDetailPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity<FeedDetailViewImpl>(controllerPreparationHandler, ModalPushActivityTransition)
    }

    override fun navigateToGroupDetailPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity<GroupDetailViewImpl>(controllerPreparationHandler, ModalPushActivityTransition)
    }

    override fun navigateToPostDetailPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity<PostDetailViewImpl>(controllerPreparationHandler, PushActivityTransition)
    }

    override fun navigateToUserDetailPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity<UserDetailViewImpl>(controllerPreparationHandler, ModalPushActivityTransition)
    }

    // endregion

    // region EasyViewPager

    override fun prepareViewHolderForDisplay(
        viewPager: EasyViewPager,
        viewHolder: EasyViewPager.ViewHolder,
        position: Int
    ) {
        // Leaves the holder unconfigured when the position has no group or the list has no home
        // group. The page is filled on a later prepare call.
        val group = groups.getOrNull(position) ?: return
        val homeGroup = groups.homeGroup ?: return // Don't update until both are available

        (viewHolder as PostsPageViewHolder).apply {
            dataSource = this@MyChurchViewImpl.dataSource
            delegate = this@MyChurchViewImpl.delegate
            onSharePostButtonClicked = ::showShareSheet
            onScrolledListener = onChildScrolledListener
            // When a holder is recycled, its list scroll state is stored under its group id. For
            // example, if group A's page is scrolled and then recycled, its state is saved under
            // A's _id and passed back to updateWith the next time A is shown. Each store replaces
            // the map with a new one.
            onPrepareForReuse = { groupId, savedInstance ->
                savedInstanceByGroupId += groupId to savedInstance
            }
            updateWith(
                group = group,
                homeGroup = homeGroup,
                layoutManagerRecyclerViewState = savedInstanceByGroupId[group._id]
            )
        }
    }

    override fun onPageScrollStateChanged(viewPager: EasyViewPager, state: Int) {
        // Pull-to-refresh is enabled only while the pager is idle, so a vertical refresh gesture
        // cannot start during a horizontal swipe.
        currentViewHolder?.isRefreshEnabled = isViewPagerStateIdle

        // Once the pager settles, the sticky indicator, the buttons (animated) and the current
        // page catch up on updates that were skipped during the swipe.
        if (isViewPagerStateIdle) onUiThread {
            findViewById<StickyMyChurchGroupItemView>(R.id.stickyMyChurchGroupItemView)
                .updateIndicator(myChurchGroup == selectedGroup)

            updateButtonsIfNeeded(shouldAnimate = true)

            updateCurrentPage()
        }
    }

    override fun onPageScrolled(
        viewPager: EasyViewPager,
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
        super.onPageScrolled(viewPager, position, positionOffset, positionOffsetPixels)
        // A positive offset means the pager is between pages. The indicator is hidden during the
        // swipe and restored in onPageScrollStateChanged when scrolling stops.
        if (positionOffset > 0) {
            findViewById<StickyMyChurchGroupItemView>(R.id.stickyMyChurchGroupItemView).hideIndicator()
        }
    }

    /**
     * There is one page per group, so the create-group tab has no page.
     */
    override fun numberOfPages(viewPager: EasyViewPager): Int = groups.size

    override fun viewHolderForItemView(
        viewPager: EasyViewPager,
        itemView: View,
        viewType: Int
    ): PostsPageViewHolder = PostsPageViewHolder(itemView)

    override fun viewTypeForPageAt(viewPager: EasyViewPager, position: Int): Int = R.layout.page_posts

    /**
     * A position with no group hashes null to 0.
     */
    override fun stableIdForPageAt(viewPager: EasyViewPager, position: Int): Long = groups.getOrNull(position).hashCode().toLong()

    // endregion

    // region Util

    private fun beginDelayedTransition() = beginDelayedTransition(
        ParallelAutoTransition()
            .excludeTarget(findViewById<GroupToolbar>(R.id.myChurchGroupToolbar), true)
            .excludeTarget(findViewById<GroupsTabLayout>(R.id.groupsTabLayout), true)
            .excludeTarget(findViewById<StickyMyChurchGroupItemView>(R.id.stickyMyChurchGroupItemView), true)
            .excludeTarget(findViewById<EasyViewPager>(R.id.groupPostsViewPager), true)
    )

    /**
     * These getters call dataSource on every read with no caching, so two reads in one method can
     * differ.
     */
    private fun fileUrl(key: String?) = dataSource.fileUrl(key)

    private val canSeeGroups: Boolean get() = dataSource.canSeeGroups()

    private val currentViewHolder get() = findViewById<EasyViewPager>(R.id.groupPostsViewPager).currentViewHolder as? PostsPageViewHolder

    private val defaultSelectedGroup: Group? get() = dataSource.defaultSelectedGroup()

    private val isLoadingGroups: Boolean get() = dataSource.isLoadingGroups()

    private val myChurchGroup: Group? get() = dataSource.myChurchGroup()

    private val selectedGroup get() = dataSource.selectedGroup()

    private fun scrollToSelectedTab() {
        // Waits 100 ms before scrolling the tab strip to the selected group. The position is read
        // only after the delay.
        launch {
            delay(100)
            findViewById<GroupsTabLayout>(R.id.groupsTabLayout).setScrollPosition(selectedGroupPosition, 0f, false, true)
        }
    }

    private fun setCreateGroupTab(value: TabLayout.Tab?) {
        createGroupTab = value
        findViewById<GroupsTabLayout>(R.id.groupsTabLayout).createGroupTab = value
    }

    private fun showShareSheet(group: Group, post: Post) {
        // When the group is not restricted and the post has a creator, the description names both
        // the creator and the group. Otherwise it names only the group.
        val description = when {
            !group.isRestricted && post.creatorId != null -> getString(
                R.string.from_from,
                post.creatorName(context),
                group.name
            )
            else -> "${getString(R.string.from)} ${group.name}"
        }
        shareSheet.setDescription(description)
        // The callback is replaced on every show, so it always captures the post being shared now.
        shareSheet.setOnShareInGroupSelected { selectedGroup ->
            delegate.onSharePostInGroupClicked(selectedGroup, post)
        }
        // A post that already shares another post gets an empty group list, so it cannot be shared
        // into groups.
        shareSheet.setGroups(if (post.hasSharedPost) listOf() else dataSource.groupsWithPermissionToCreatePosts())
        shareSheet.setShareUrl(dataSource.sharePostUrl(post))
        shareSheet.show()
    }

    private fun updateButtonsIfNeeded(shouldAnimate: Boolean = false) {
        // Does nothing while the pager or the current page is scrolling, or when no group is
        // selected. The idle callback calls it again later.
        if (isViewPagerStateIdle && isCurrentViewHolderStateIdle) {
            val selectedGroup = selectedGroup ?: return
            val canCreatePosts = dataSource.canCreatePosts(selectedGroup)
            // Compared by equality with the default selected group, not with isMyChurch(). If that
            // group is selected and the user can post: the create card shows, Discover is compact,
            // and there are no PDF or media buttons. If the user cannot post: Discover fills the
            // width and reads "discover groups". For any other group: Discover is hidden, and the
            // PDF and media buttons follow the screen-width rule.
            val isMyChurchGroup = defaultSelectedGroup == selectedGroup
            val shouldShowPdfAndMediaButtons = !isMyChurchGroup
            val shouldShowDiscoverGroupsButton = isMyChurchGroup && !canCreatePosts

            if (shouldAnimate) beginDelayedTransition()
            findViewById<CardView>(R.id.createPostCardView).isVisible = canCreatePosts
            updateDiscoverButton(isMyChurchGroup, shouldShowDiscoverGroupsButton)
            updatePdfAndMediaButtons(shouldShowPdfAndMediaButtons = shouldShowPdfAndMediaButtons)
        }
    }

    private fun updateCurrentPage() {
        // Skipped during a swipe so the page is not reloaded mid-animation.
        // onPageScrollStateChanged repeats the call when the pager is idle.
        if (!isViewPagerStateIdle) return
        currentViewHolder?.notifyDataChanged()
    }

    private fun updateDiscoverButton(
        discoverCanBeUsedOnCurrentGroup: Boolean,
        shouldShowDiscoverGroupsButton: Boolean
    ) {
        // In the wide "discover groups" mode, the icon is hidden, end padding drops from 24 to 16
        // dp, and the card width becomes MATCH_PARENT instead of WRAP_CONTENT.
        findViewById<CardView>(R.id.myChurchDiscoverCardView).isVisible = discoverCanBeUsedOnCurrentGroup
        findViewById<AppCompatImageView>(R.id.myChurchDiscoverImageView).isVisible = !shouldShowDiscoverGroupsButton
        findViewById<ConstraintLayout>(R.id.myChurchDiscoverContainer)
            .setPaddingEnd(dp(if (shouldShowDiscoverGroupsButton) 16 else 24))
        findViewById<CardView>(R.id.myChurchDiscoverCardView).updateLayoutParams { width = if (shouldShowDiscoverGroupsButton) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT }

        // Only change text if the button is about to show
        if (discoverCanBeUsedOnCurrentGroup) {
            findViewById<MaterialTextView>(R.id.myChurchDiscoverTextView).setText(
                when {
                    shouldShowDiscoverGroupsButton -> getString(R.string.discover_groups)
                    else -> getString(R.string.discover)
                }
            )
        }
    }

    private fun updateElevation(shouldExpand: Boolean = false) {
        // A shadow appears only when the current page can scroll up, meaning its content is
        // scrolled down. shouldExpand forces 0 so the shadow disappears immediately while the app
        // bar expands and the page scrolls to the top.
        val elevation = when {
            currentViewHolder?.canScrollUp == true && !shouldExpand -> {
                dimen(R.dimen.toolbar_elevation).toFloat()
            }
            else -> 0f
        }
        findViewById<BetterAppBarLayout>(R.id.myChurchAppBarLayout).setElevation(elevation)
        // The status-bar spacer gets the same elevation as the app bar, so the two read as one
        // surface.
        findViewById<View>(R.id.myChurchStatusBarView).setElevation(elevation)
    }

    private fun updatePdfAndMediaButtons(shouldShowPdfAndMediaButtons: Boolean) {
        // The divider and both buttons share one condition, so they always appear or disappear
        // together.
        findViewById<View>(R.id.myChurchCreatePostDividerView1).isVisible =
            isCreatePostWithMediaButtonVisible && shouldShowPdfAndMediaButtons
        findViewById<ImageButton>(R.id.myChurchCreatePostWithPdfButton).isVisible =
            isCreatePostWithMediaButtonVisible && shouldShowPdfAndMediaButtons
        findViewById<ImageButton>(R.id.myChurchCreatePostWithMediaButton).isVisible =
            isCreatePostWithMediaButtonVisible && shouldShowPdfAndMediaButtons
    }

    private fun updateStickyMyChurchGroupIfPossible() {
        // INVISIBLE is used rather than GONE, so the item keeps its space in the layout.
        findViewById<StickyMyChurchGroupItemView>(R.id.stickyMyChurchGroupItemView)
            .setVisibility(if (isTabLayoutScrollable && myChurchGroup != null) View.VISIBLE else View.INVISIBLE)

        // The content is updated only when a my-church group exists. Otherwise the item stays
        // hidden with its previous content.
        val myChurchGroup = myChurchGroup ?: return
        val thumbnailUrl = fileUrl(myChurchGroup.image?.thumbnailKey)
        val isMyChurchGroupSelected = myChurchGroup == selectedGroup
        findViewById<StickyMyChurchGroupItemView>(R.id.stickyMyChurchGroupItemView)
            .updateWith(myChurchGroup, thumbnailUrl, isMyChurchGroupSelected)
    }

    private fun updateViewPagerAndAddCreateGroupTabIfNeeded() {
        groups = dataSource.groups()

        // The rebuild runs only when the list changed. The selection listener is detached during
        // the rebuild so replacing tabs does not report selections to the delegate. The old
        // create-group tab is removed, the pager is told its data changed, and a new create-group
        // tab is appended after the group tabs.
        if (previousGroups != groups) {
            val currentCreateGroupTab = createGroupTab
            findViewById<GroupsTabLayout>(R.id.groupsTabLayout).removeOnTabSelectedListener(onTabSelectedListener)
            findViewById<GroupsTabLayout>(R.id.groupsTabLayout).groups = groups
            if (currentCreateGroupTab != null) {
                findViewById<GroupsTabLayout>(R.id.groupsTabLayout).removeTab(currentCreateGroupTab)
            }
            findViewById<EasyViewPager>(R.id.groupPostsViewPager).notifyDataSetChanged()
            addCreateGroupTab()
            findViewById<GroupsTabLayout>(R.id.groupsTabLayout).addOnTabSelectedListener(onTabSelectedListener)
        }
        // These run on every call, whether or not the list changed, so the current page always
        // follows the selected group.
        findViewById<EasyViewPager>(R.id.groupPostsViewPager).currentPage = selectedGroupPosition
        findViewById<EasyViewPager>(R.id.groupPostsViewPager).setOverScrollMode(if (canSeeGroups) View.OVER_SCROLL_ALWAYS else View.OVER_SCROLL_NEVER)
        findViewById<EasyViewPager>(R.id.groupPostsViewPager).isVisible = canSeeGroups
        findViewById<GroupsTabLayout>(R.id.groupsTabLayout).isVisible = canSeeGroups
        // The spinner shows only while loading with no groups yet. An existing list stays visible
        // during a reload.
        findViewById<ProgressBar>(R.id.myChurchActivityIndicator).isVisible = isLoadingGroups && groups.isEmpty()
        previousGroups = groups
    }

    /**
     * There are three cases. If a group other than my church is selected and the list has a
     * my-church group, that group is selected. Otherwise, if the page is already at the top (or
     * there is no page), a refresh is triggered. Otherwise, the app bar expands, the page scrolls
     * to the top, and the shadow is removed.
     */
    fun onMainTabReselected() = onUiThread {
        val selectedGroup = selectedGroup ?: return@onUiThread
        val myChurchGroup = groups.myChurchGroup
        val pageIsAtTop = currentViewHolder?.isScrolledToTop() ?: true
        when {
            !selectedGroup.isMyChurch() && myChurchGroup != null -> delegate.onGroupSelected(myChurchGroup)
            pageIsAtTop -> currentViewHolder?.manuallyPullToRefreshIfPossible()
            else -> {
                findViewById<BetterAppBarLayout>(R.id.myChurchAppBarLayout).setExpanded(true, true)
                currentViewHolder?.scrollToTop()
                updateElevation(shouldExpand = true)
            }
        }
    }

    // endregion
}
