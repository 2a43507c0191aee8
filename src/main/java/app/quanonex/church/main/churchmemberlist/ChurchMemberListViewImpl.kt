/*
 * Shows a church member list as a one- or two-page pager with tabs, a search overlay, a
 * member-count subtitle and a badge for pending members. Every getter reads fresh from dataSource,
 * and user actions go out through delegate. onCreate inflates the layout, wires search, tabs and
 * pager, applies status bar insets after layout, then calls updateUI. updateUI rebuilds text,
 * visibility, pages and the badge from the current data each time. Delete and deny confirmations
 * are suspend functions that wait for a dialog button.
 */
package app.quanonex.church.main.churchmemberlist

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.OnTabSelectedListener
import app.quanonex.church.common.extension.android.activity
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.center
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.getString
import app.quanonex.church.common.extension.android.tabs
import app.quanonex.church.common.extension.android.hideKeyboard
import app.quanonex.church.common.extension.android.onUiThread
import app.quanonex.church.common.extension.android.layoutHeight
import app.quanonex.church.common.extension.android.setMarginBottom
import app.quanonex.church.common.extension.android.setMarginTop
import app.quanonex.church.common.extension.android.statusBarHeight
import app.quanonex.church.common.extension.core.debounceHandler
import app.quanonex.church.common.ui.Dialogs
import app.quanonex.church.common.ui.EasyViewPager
import app.quanonex.church.common.ui.PageViewHolder
import app.quanonex.church.common.ui.PopupMenus
import app.quanonex.church.common.ui.SearchView
import app.quanonex.church.common.ui.UnapprovedView
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.donkey.DonkeyBaseView
import app.quanonex.church.main.churchmemberlist.ChurchMemberListView.ChurchMemberTab.APPROVED_CHURCH_MEMBER_LIST
import app.quanonex.church.main.churchmemberlist.ChurchMemberListView.ChurchMemberTab.UNAPPROVED_CHURCH_MEMBER_LIST
import app.quanonex.church.model.ChurchMember
import app.quanonex.church.model.Denomination
import app.quanonex.church.model.churchMemberListName
import app.quanonex.church.model.name
import app.quanonex.church.user.detail.UserDetailViewImpl

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textview.MaterialTextView

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Acts as its own EasyViewPager data source and delegate, so the pager asks this class for its
 * page count, view types and view holder binding.
 */
class ChurchMemberListViewImpl @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    DonkeyBaseView(context, attrs, defStyleAttr),
    ChurchMemberListView,
    EasyViewPager.DataSource, EasyViewPager.Delegate {

    /**
     * dataSource must be assigned before onCreate runs, because onCreate reads denomination and
     * updateUI reads every getter below; an unset lateinit throws on first access.
     */
    override lateinit var dataSource: ChurchMemberListView.DataSource
    override lateinit var delegate: ChurchMemberListView.Delegate

    /**
     * None of these getters cache anything. Each access calls dataSource again, so every value
     * matches the data at that moment.
     */
    private val activeTab: ChurchMemberListView.ChurchMemberTab get() = dataSource.activeTab()
    private val canApproveOrDenyChurchMembers: Boolean get() = dataSource.canApproveOrDenyChurchMembers()
    private val canSearch: Boolean get() = dataSource.canSearch()
    private val canSeeChurchMembers: Boolean get() = dataSource.canSeeChurchMembers()
    private val churchMembersByAlphabeticKey: Map<String, List<ChurchMember>> get() = dataSource.approvedChurchMembersByAlphabeticKey()
    private val denomination: Denomination get() = dataSource.denomination()
    private val hasChurchMembers: Boolean get() = numberOfMembers > 0
    private val isLoading: Boolean get() = dataSource.isLoading()
    /**
     * Adds up the sizes of all alphabetic groups. For example, {"A" to 2 members, "B" to 1 member}
     * gives 3. It is recomputed on every read, and updateUI reads it up to three times.
     */
    private val numberOfMembers: Int get() = churchMembersByAlphabeticKey.values.sumBy { it.size }
    /**
     * Two pages (approved and add-members) when the user may approve or deny members, otherwise
     * only the approved page.
     */
    private val pageCount: Int get() = if (canApproveOrDenyChurchMembers) 2 else 1
    private val unapprovedChurchMembers: List<ChurchMember> get() = dataSource.unapprovedChurchMembers()

    /**
     * Set by the search button and cleared by the close button or stopSearching. While true it
     * hides the tab layout and makes back close search.
     */
    private var isSearchViewVisible = false

    /**
     * Starts at 0, so the first updateViewPagerIfNeeded always sees a change (pageCount is 1 or
     * 2). That first call runs notifyDataSetChanged and attaches the tab listener.
     */
    private var previousNumberOfPages: Int = 0
    /**
     * Holds the previousPage argument from the last onPageSelected call, for comparison on the
     * next call.
     */
    private var previousPage: Int = 0

    /**
     * Created on first use. Calling it goes through debounceHandler with the 4_000 ms delay, after
     * which the member-count subtitle is hidden.
     */
    private val hideNumberOfChurchMembersTextViewHandler by lazy {
        debounceHandler(HIDE_SUBTITLE_AFTER_LAYOUT_DELAY_MILLIS, this) {
            toggleSubtitleVisibilityAnimatedIfNeeded(false)
        }
    }

    /**
     * Turns the selected tab's position into a ChurchMemberTab and tells the delegate. Positions
     * with no matching entry are ignored.
     */
    private val onTabSelectedListener = object : OnTabSelectedListener() {
        override fun onTabSelected(tab: TabLayout.Tab) {
            val activeTab = churchMemberTabForPosition(tab.position) ?: return
            delegate.onTabSelected(activeTab)
        }
    }

    /**
     * The enum has two entries, so position 0 or 1 returns an entry and any other position, such
     * as 2 or -1, returns null.
     */
    private fun churchMemberTabForPosition(position: Int): ChurchMemberListView.ChurchMemberTab? {
        val values = ChurchMemberListView.ChurchMemberTab.values()
        return if (position in 0..values.lastIndex) {
            values.getOrNull(position)
        } else {
            null
        }
    }

    /**
     * The badge sits on the tab at UNAPPROVED_CHURCH_MEMBER_LIST.value. It shows the pending count
     * when there are pending members and is removed otherwise. If that tab does not exist, for
     * example in single-page mode, badgeTab is null and nothing changes.
     */
    private fun updateUnapprovedChurchMembersBadge() {
        val churchMemberListTabLayout = findViewById<TabLayout>(R.id.churchMemberListTabLayout)
        val badgeTab = churchMemberListTabLayout.tabs.getOrNull(UNAPPROVED_CHURCH_MEMBER_LIST.value)

        if (unapprovedChurchMembers.isNotEmpty()) {
            val badgeDrawable = badgeTab?.orCreateBadge
            if (badgeDrawable != null) {
                badgeDrawable.backgroundColor = color(R.color.churchSpecificColor)
                // max(0, size) keeps the number non-negative. A list size is never negative, so
                // this always equals the size.
                badgeDrawable.number = Math.max(0, unapprovedChurchMembers.size)
            } else {
                return
            }
        } else {
            badgeTab?.removeBadge()
        }
    }

    /**
     * The layout must be inflated before any findViewById call, and the data source must already
     * be set.
     */
    override fun onCreate() {
        super.onCreate()

        addSubview(R.layout.view_church_member_list)

        // The title text depends on the denomination and is set once, here, not in updateUI.
        findViewById<MaterialTextView>(R.id.churchMemberListTitleTextView).text = denomination.churchMemberListName(context)

        val searchButton = findViewById<AppCompatImageButton>(R.id.searchButton)
        // Shows the overlay and sets the flag before calling updateUI, so updateUI's tab
        // visibility rule hides the tabs.
        searchButton.setOnClickListener {
            findViewById<SearchView>(R.id.searchView).show()
            isSearchViewVisible = true
            updateUI()
        }

        val searchView = findViewById<SearchView>(R.id.searchView)
        // Clearing the flag and calling updateUI brings the tabs back if approving is allowed.
        searchView.onCloseButtonClicked = {
            isSearchViewVisible = false
            updateUI()
        }
        // Sends every text change straight to the delegate. This view does no filtering itself.
        searchView.onTextChangedListener = {
            delegate.onSearchQueryChanged(it)
        }

        val churchMemberListViewPager = findViewById<EasyViewPager>(R.id.churchMemberListViewPager)
        val churchMemberListTabLayout = findViewById<TabLayout>(R.id.churchMemberListTabLayout)
        // Names each tab by its position: position 0 gets church_members and position 1 gets
        // add_church_members. Unknown positions keep their current text.
        churchMemberListViewPager.linkToTabLayout(churchMemberListTabLayout) { tab, position ->
            val activeTab = churchMemberTabForPosition(position) ?: return@linkToTabLayout
            val text = when (activeTab) {
                APPROVED_CHURCH_MEMBER_LIST -> getString(R.string.church_members)
                UNAPPROVED_CHURCH_MEMBER_LIST -> getString(R.string.add_church_members)
            }
            tab.text = text
        }

        // Once assigned, the pager reads page count, view types and holders from the overrides in
        // the EasyViewPager region.
        churchMemberListViewPager.dataSource = this
        churchMemberListViewPager.delegate = this

        // Status bar dependent insets can only be applied once the view has been laid out
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            val statusBarHeight = statusBarHeight
            findViewById<View>(R.id.churchMemberListStatusBarView).layoutHeight = statusBarHeight
            findViewById<AppBarLayout>(R.id.churchMemberListAppBarLayout).setMarginTop(statusBarHeight)
            findViewById<UnapprovedView>(R.id.churchMemberListUnapprovedView).setMarginTop(statusBarHeight)
            findViewById<EasyViewPager>(R.id.churchMemberListViewPager).setMarginBottom(statusBarHeight)
            // The search view's reveal animation is centered on the search button, so this needs
            // the button's laid-out position.
            findViewById<SearchView>(R.id.searchView).animationCenterX = findViewById<AppCompatImageButton>(R.id.searchButton).center.x.toInt()
            findViewById<SearchView>(R.id.searchView).animationCenterY = findViewById<AppCompatImageButton>(R.id.searchButton).center.y.toInt()
        } else {
            // Removes itself on the first layout change, so the inset code runs once. Later layout
            // passes do not run it again.
            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    view.removeOnLayoutChangeListener(this)

                    val statusBarHeight = statusBarHeight
                    findViewById<View>(R.id.churchMemberListStatusBarView).layoutHeight = statusBarHeight
                    findViewById<AppBarLayout>(R.id.churchMemberListAppBarLayout).setMarginTop(statusBarHeight)
                    findViewById<UnapprovedView>(R.id.churchMemberListUnapprovedView).setMarginTop(statusBarHeight)
                    findViewById<EasyViewPager>(R.id.churchMemberListViewPager).setMarginBottom(statusBarHeight)
                    findViewById<SearchView>(R.id.searchView).animationCenterX = findViewById<AppCompatImageButton>(R.id.searchButton).center.x.toInt()
                    findViewById<SearchView>(R.id.searchView).animationCenterY = findViewById<AppCompatImageButton>(R.id.searchButton).center.y.toInt()
                }
            })
        }

        // The first pass has no earlier state to animate from, so it runs without a transition.
        updateUI(animated = false)
    }

    /**
     * Both onAppear and onResume show the subtitle again and restart its hide timer.
     */
    override fun onAppear() {
        super.onAppear()

        showSubtitle()
    }

    override fun onResume() {
        super.onResume()

        showSubtitle()
    }

    /**
     * While searching, back closes the search and consumes the event. Otherwise the base class
     * handles it.
     */
    override fun onBackPressed(): Boolean {
        return if (isSearchViewVisible) {
            stopSearching()
            true
        } else {
            super.onBackPressed()
        }
    }

    //region Parent

    fun onMainTabReselected() {
        // Reselecting the main tab triggers pull-to-refresh if the current page is already at the
        // top. Otherwise it expands the app bar and scrolls the page up. Pages that are not
        // PageViewHolder are skipped.
        onUiThread {
            val currentViewHolder = findViewById<EasyViewPager>(R.id.churchMemberListViewPager).currentViewHolder

            if (currentViewHolder !is PageViewHolder) {
                return@onUiThread
            }

            if (currentViewHolder.isScrolledToTop()) {
                currentViewHolder.manuallyPullToRefreshIfPossible()
            } else {
                findViewById<AppBarLayout>(R.id.churchMemberListAppBarLayout).setExpanded(true, true)
                currentViewHolder.scrollToTop()
            }
        }
    }

    //endregion
    //region Search

    private fun stopSearching() {
        // Unlike the close button, this does not call updateUI. It sets the tab visibility itself,
        // inside a transition that leaves the pager out.
        isSearchViewVisible = false
        findViewById<SearchView>(R.id.searchView).hide()
        val parallelAutoTransition = ParallelAutoTransition()
            .excludeTarget(findViewById<EasyViewPager>(R.id.churchMemberListViewPager), true)
        beginDelayedTransition(parallelAutoTransition)
        findViewById<TabLayout>(R.id.churchMemberListTabLayout).visibility = if (canApproveOrDenyChurchMembers) VISIBLE else GONE
    }

    //endregion
    //region Church Member

    private suspend fun showConfirmDeleteUserDialog(churchMember: ChurchMember): Boolean {
        // Suspends the caller until a dialog button is tapped. Cancel resumes with false and
        // delete resumes with true.
        return suspendCoroutine { continuation ->
            onUiThread {
                Dialogs.confirmation(
                    context = context,
                    title = getString(R.string.are_you_sure),
                    message = getString(R.string.confirm_delete_user, churchMember.name),
                    negativeText = getString(R.string.cancel),
                    positiveText = getString(R.string.delete),
                    onNegative = { continuation.resume(false) },
                    onPositive = { continuation.resume(true) }
                ).show()
            }
        }
    }

    /**
     * Runs on long press of an approved member. The menu appears only if the member allows edit or
     * delete, is placed at the last touch-down point, and sends delete to the delegate.
     */
    private fun showChurchMemberAdminMenuIfPossible(member: ChurchMember) {
        if (!member.canEditOrDeleteUser) {
            return
        }

        PopupMenus.showChurchMemberAdminMenu(
            activity,
            donkeyActivity.lastTouchDownPosition,
            member,
            delegate::onDeleteChurchMemberButtonClicked
        )
    }

    /**
     * Same suspend pattern as the delete dialog, but with a fixed message that names no member.
     */
    private suspend fun showConfirmDenyUserDialog(): Boolean {
        return suspendCoroutine { continuation ->
            onUiThread {
                Dialogs.confirmation(
                    context = context,
                    title = getString(R.string.are_you_sure),
                    message = getString(R.string.confirm_deny_user_message),
                    negativeText = getString(R.string.cancel),
                    positiveText = getString(R.string.deny),
                    onNegative = { continuation.resume(false) },
                    onPositive = { continuation.resume(true) }
                ).show()
            }
        }
    }

    /**
     * Both confirm methods just expose the private dialogs to callers through the
     * ChurchMemberListView interface.
     */
    override suspend fun confirmDeleteChurchMember(churchMember: ChurchMember): Boolean = showConfirmDeleteUserDialog(churchMember)

    override suspend fun confirmDenyChurchMember(): Boolean = showConfirmDenyUserDialog()

    /**
     * Hides the keyboard before pushing the detail screen, so it does not stay open over the new
     * screen. The preparation handler is passed through unchanged.
     */
    override fun navigateToUserDetailPage(controllerPreparationHandler: (Any?) -> Unit) {
        hideKeyboard()
        startActivity(UserDetailViewImpl::class, controllerPreparationHandler, PushActivityTransition)
    }

    //endregion
    //region UI

    override fun updateUI(animated: Boolean) {
        // The transition leaves out the pager and the titles container, so changes to them are not
        // animated.
        if (animated) {
            val parallelAutoTransition = ParallelAutoTransition()
                .excludeTarget(findViewById<EasyViewPager>(R.id.churchMemberListViewPager), true)
                .excludeTarget(findViewById<LinearLayout>(R.id.churchMemberListTitlesContainer), true)
            beginDelayedTransition(parallelAutoTransition)
        }

        // 0 members gives empty text, 1 gives the singular string, and any other count is
        // formatted in, for example 5 gives multiple_members with 5.
        findViewById<MaterialTextView>(R.id.numberOfChurchMembersTextView).text = when (numberOfMembers) {
            0 -> ""
            1 -> getString(R.string.one_member)
            else -> getString(R.string.multiple_members, numberOfMembers)
        }

        findViewById<AppCompatImageButton>(R.id.searchButton).visibility = if (canSearch) VISIBLE else INVISIBLE
        // The spinner shows only while loading with no members yet. If any members are present,
        // the list shows instead even during a reload.
        findViewById<ProgressBar>(R.id.activityIndicator).visibility = if (isLoading && !hasChurchMembers) VISIBLE else GONE
        // The unapproved view and the pager are shown in opposite cases of canSeeChurchMembers.
        // The pager's side is set in updateViewPagerIfNeeded.
        findViewById<UnapprovedView>(R.id.churchMemberListUnapprovedView).visibility = if (canSeeChurchMembers) GONE else VISIBLE
        updateViewPagerIfNeeded()
        updateUnapprovedChurchMembersBadge()
    }

    /**
     * Returns early when the state already matches. Only VISIBLE counts as visible, so a hide
     * request on an INVISIBLE view changes nothing.
     */
    private fun toggleSubtitleVisibilityAnimatedIfNeeded(isVisible: Boolean) {
        onUiThread {
            val numberOfChurchMembersTextView = findViewById<MaterialTextView>(R.id.numberOfChurchMembersTextView)
            if ((numberOfChurchMembersTextView.visibility == VISIBLE) == isVisible) {
                return@onUiThread
            }
            numberOfChurchMembersTextView.visibility = if (isVisible) VISIBLE else GONE
        }
    }

    /**
     * Shows the subtitle only when members can be seen, then arms the delayed hide.
     */
    private fun showSubtitle() {
        toggleSubtitleVisibilityAnimatedIfNeeded(isVisible = canSeeChurchMembers)
        hideNumberOfChurchMembersTextViewHandler()
    }

    /**
     * A change in page count, for example from 1 to 2 when approve rights appear, rebuilds the
     * pager. The tab listener is detached during the rebuild, so tab selections it causes do not
     * reach the delegate. Otherwise only the visible page is refreshed.
     */
    private fun updateViewPagerIfNeeded() {
        if (previousNumberOfPages != pageCount) {
            findViewById<TabLayout>(R.id.churchMemberListTabLayout).removeOnTabSelectedListener(onTabSelectedListener)
            findViewById<EasyViewPager>(R.id.churchMemberListViewPager).apply {
                overScrollMode = if (canApproveOrDenyChurchMembers) OVER_SCROLL_ALWAYS else OVER_SCROLL_NEVER
                notifyDataSetChanged()
            }
            findViewById<TabLayout>(R.id.churchMemberListTabLayout).addOnTabSelectedListener(onTabSelectedListener)
        } else {
            updateCurrentPage()
        }

        findViewById<EasyViewPager>(R.id.churchMemberListViewPager).run {
            // The current page is reset to the data source's active tab on every update, so
            // dataSource decides which page is shown.
            currentPage = activeTab.value
            visibility = if (canSeeChurchMembers) VISIBLE else GONE
        }
        // Tabs show only in two-page mode and only while the search overlay is closed.
        findViewById<TabLayout>(R.id.churchMemberListTabLayout).visibility =
            if (canApproveOrDenyChurchMembers && !isSearchViewVisible) VISIBLE else GONE
        previousNumberOfPages = pageCount
    }

    private fun updateCurrentPage() {
        // Only the visible page is refreshed here. The other page gets fresh data when it is bound
        // in prepareViewHolderForDisplay.
        when (val currentViewHolder = findViewById<EasyViewPager>(R.id.churchMemberListViewPager).currentViewHolder) {
            is ApprovedChurchMemberListPageViewHolder -> {
                currentViewHolder.notifyDataChanged()
            }
            is UnapprovedChurchMemberListPageViewHolder -> {
                currentViewHolder.notifyDataChanged()
            }
        }
    }

    //endregion
    //region EasyViewPager

    override fun numberOfPages(viewPager: EasyViewPager): Int = pageCount
    override fun prepareViewHolderForReuse(viewPager: EasyViewPager, viewHolder: EasyViewPager.ViewHolder) = super.prepareViewHolderForReuse(viewPager, viewHolder)
    override fun stableIdForPageAt(viewPager: EasyViewPager, position: Int): Long = super.stableIdForPageAt(viewPager, position)
    /**
     * Only the position equal to APPROVED_CHURCH_MEMBER_LIST.value gets the approved layout. Every
     * other position gets the unapproved layout.
     */
    override fun viewTypeForPageAt(viewPager: EasyViewPager, position: Int): Int {
        return if (position == ChurchMemberListView.ChurchMemberTab.APPROVED_CHURCH_MEMBER_LIST.value) {
            R.layout.page_approved_church_member_list
        } else {
            R.layout.page_unapproved_church_member_list
        }
    }

    /**
     * The layout id doubles as the view type, so this check must use the same ids as
     * viewTypeForPageAt.
     */
    override fun viewHolderForItemView(viewPager: EasyViewPager, itemView: View, viewType: Int): EasyViewPager.ViewHolder {
        return if (viewType == R.layout.page_approved_church_member_list) {
            ApprovedChurchMemberListPageViewHolder(itemView)
        } else {
            UnapprovedChurchMemberListPageViewHolder(itemView)
        }
    }

    /**
     * Gives each holder the same dataSource and delegate as this view. The casts rely on
     * viewTypeForPageAt having picked the matching layout for that position. Only the approved
     * page gets the long-press admin menu.
     */
    override fun prepareViewHolderForDisplay(viewPager: EasyViewPager, viewHolder: EasyViewPager.ViewHolder, position: Int) {
        val activeTab = churchMemberTabForPosition(position) ?: return
        when (activeTab) {
            APPROVED_CHURCH_MEMBER_LIST -> (viewHolder as ApprovedChurchMemberListPageViewHolder).run {
                dataSource = this@ChurchMemberListViewImpl.dataSource
                delegate = this@ChurchMemberListViewImpl.delegate
                onChurchMemberLongPress = ::showChurchMemberAdminMenuIfPossible
                notifyDataChanged()
            }
            UNAPPROVED_CHURCH_MEMBER_LIST -> (viewHolder as UnapprovedChurchMemberListPageViewHolder).run {
                dataSource = this@ChurchMemberListViewImpl.dataSource
                delegate = this@ChurchMemberListViewImpl.delegate
                notifyDataChanged()
            }
        }
    }

    /**
     * Closes search only when the reported previous page differs from the one stored at the last
     * call. The new value is then stored.
     */
    override fun onPageSelected(viewPager: EasyViewPager, previousPage: Int) {
        if (this.previousPage != previousPage && isSearchViewVisible) {
            stopSearching()
        }
        this.previousPage = previousPage
    }

    override fun onPageScrolled(pager: EasyViewPager, position: Int, positionOffset: Float, positionOffsetPixels: Int) = super.onPageScrolled(pager, position, positionOffset, positionOffsetPixels)

    /**
     * Pull-to-refresh on the current page is on only while the pager is idle. It is off during
     * drags and settling.
     */
    override fun onPageScrollStateChanged(viewPager: EasyViewPager, state: Int) {
        val enableRefresh = state == RecyclerView.SCROLL_STATE_IDLE
        when (val currentViewHolder = viewPager.currentViewHolder) {
            is ApprovedChurchMemberListPageViewHolder -> {
                currentViewHolder.isRefreshEnabled = enableRefresh
            }
            is UnapprovedChurchMemberListPageViewHolder -> {
                currentViewHolder.isRefreshEnabled = enableRefresh
            }
        }
    }

    //endregion
}

/**
 * 4_000 ms: the subtitle stays up for four seconds after showSubtitle before it is hidden.
 */
private const val HIDE_SUBTITLE_AFTER_LAYOUT_DELAY_MILLIS = 4_000L
