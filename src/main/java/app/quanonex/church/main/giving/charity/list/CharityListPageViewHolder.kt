/*
 * Shows the user's thumbnail, balance and a list of charities, with an optional trailing row for
 * adding a charity, and forwards taps, edits and refreshes to a GivingView.Delegate. updateWith is
 * the entry point. It unpacks a CharityListViewModel, switches the loading, empty and list views,
 * diffs the stored charity list against the new one into the BetterRecyclerView, and then stores
 * the new list. The recycler asks for rows and reports selections through the DataSource and
 * Delegate overrides, which read charityViewModels and canAddCharities. Scroll changes and layout
 * changes both reach onScrollChangeListener.
 */
package app.quanonex.church.main.giving.charity.list

import android.view.View
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.rectOnScreen
import app.quanonex.church.common.extension.android.setMarginBottom
import app.quanonex.church.common.extension.core.formatAsCurrency
import app.quanonex.church.common.extension.widget.recyclerview.color
import app.quanonex.church.common.extension.widget.recyclerview.dp
import app.quanonex.church.common.extension.widget.recyclerview.getString
import app.quanonex.church.common.ui.PageViewHolder
import app.quanonex.church.common.ui.media.ThumbnailView
import app.quanonex.church.common.ui.recyclerview.BetterDiffCallback
import app.quanonex.church.common.ui.recyclerview.BetterRecyclerView
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.widget.BetterNestedScrollView
import app.quanonex.church.main.giving.GivingView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.bumptech.glide.load.model.GlideUrl

class CharityListPageViewHolder(override val containerView: View) :
    PageViewHolder(containerView),
    BetterRecyclerView.DataSource,
    BetterRecyclerView.Delegate {

    // Private properties
    private var charityViewModels: List<CharityViewModel> = emptyList()
    /**
     * When true, numberOfRows counts one extra row after the charities, and viewTypeForRow treats
     * that row as the add-charity row.
     */
    private var canAddCharities = false

    // Public properties
    var delegate: GivingView.Delegate? = null
    var onCharityLongPress: ((CharityViewModel) -> Unit)? = null
    /**
     * Called on every scroll change of the nested scroll view, and 300 ms after every layout
     * change of itemView.
     */
    var onScrollChangeListener: (() -> Unit)? = null

    // Public classes
    class DiffCallback(
        oldList: List<CharityViewModel>,
        newList: List<CharityViewModel>,
    ) : BetterDiffCallback<CharityViewModel>(oldList, newList) {

        /**
         * Rows count as the same item when their charityId matches; getOrNull turns a position
         * outside a list into null instead of throwing.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val old = oldList.getOrNull(oldItemPosition)
            val new = newList.getOrNull(newItemPosition)
            return old?.charityId == new?.charityId
        }

        /**
         * Both the charity and the amount must match, so a change to the amount alone still counts
         * as changed content.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val old = oldList.getOrNull(oldItemPosition)
            val new = newList.getOrNull(newItemPosition)
            return old?.charity == new?.charity && old?.amount == new?.amount
        }
    }

    // Private properties
    private val charities get() = charityViewModels.map { it.charity }

    // Public properties
    val activityIndicator: View get() = containerView.findViewById<ProgressBar>(R.id.charitiesActivityIndicator)
    /**
     * For example, a value of 200 sets a bottom margin of dp(16) + 200 on both the recycler and
     * the activity indicator.
     */
    var bottomSheetHeight: Int = 0
        set(value) {
            field = value

            val margin = dp(16) + value

            // Margin bottom for RecyclerView
            containerView.findViewById<BetterRecyclerView>(R.id.charityRecyclerView).setMarginBottom(margin)

            // Margin for activity indicator
            containerView.findViewById<ProgressBar>(R.id.charitiesActivityIndicator).setMarginBottom(margin)
        }

    /**
     * A direction of -1 asks whether the list can still scroll toward its top.
     */
    override val canScrollUp: Boolean
        get() = containerView.findViewById<BetterRecyclerView>(R.id.charityRecyclerView).canScrollVertically(-1)

    override fun isScrollStateIdle(): Boolean =
        containerView.findViewById<BetterNestedScrollView>(R.id.charityListNestedScrollView).isScrollStateIdle()

    override fun isScrolledToTop(): Boolean =
        containerView.findViewById<BetterNestedScrollView>(R.id.charityListNestedScrollView).isScrolledToTop

    // Public init
    init {
        containerView.findViewById<BetterNestedScrollView>(R.id.charityListNestedScrollView).apply {
            addAlternativeToolbars(containerView.findViewById<View>(R.id.charityListFakeToolbarForElevation))
            setOnScrollChangeListener {
                this@CharityListPageViewHolder.onScrollChangeListener?.invoke()
            }
        }

        containerView.findViewById<MaterialButton>(R.id.charityPageBalanceTopUpButton).setOnClickListener(::handleBalanceTopUpClick)

        containerView.findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshCharitiesLayout).apply {
            setColorSchemeColors(color(R.color.churchSpecificColor))
            setOnRefreshListener(::handleRefresh)
        }

        // Change animations are off, and this holder supplies the rows and handles row callbacks.
        containerView.findViewById<BetterRecyclerView>(R.id.charityRecyclerView).apply {
            isChangeAnimationEnabled = false
            dataSource = this@CharityListPageViewHolder
            delegate = this@CharityListPageViewHolder
        }

        itemView.addOnLayoutChangeListener(::handleLayoutChange)
    }

    // Private
    private fun handleRefresh() {
        delegate?.onRefresh()
    }

    /**
     * Only acts while the pull-to-refresh spinner is showing, so it can stop that spinner when
     * loading ends but never starts it.
     */
    private fun updateSwipeToRefreshLayout(isLoading: Boolean) {
        val swipeLayout = containerView.findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshCharitiesLayout)
        if (swipeLayout.isRefreshing) {
            swipeLayout.isRefreshing = isLoading
        }
    }

    private fun handleBalanceTopUpClick(view: View) {
        delegate?.onBalanceTopUpButtonClicked()
    }

    /**
     * The delay gives the new layout 300 ms to settle before listeners read scroll positions.
     */
    private fun handleLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // Notify scroll listeners once the new layout has settled
        itemView.postDelayed({
            onScrollChangeListener?.invoke()
        }, 300)
    }

    // Public BetterRecyclerView.DataSource overrides
    override fun numberOfRows(recyclerView: BetterRecyclerView): Int {
        // For example, 3 charities with canAddCharities set give 4 rows: positions 0 to 2 are
        // charities and position 3 is the add row.
        return if (canAddCharities) charityViewModels.size + 1 else charityViewModels.size
    }

    override fun viewTypeForRow(recyclerView: BetterRecyclerView, position: Int): Int {
        // The position equal to the list size is the add row; that position only exists when
        // canAddCharities is true.
        return if (position == charityViewModels.size) R.layout.row_add_charity else R.layout.row_charity
    }

    /**
     * The add row uses its layout resource id as its stable id. A charity row uses the hash of its
     * charity, and 0 if the position is out of range.
     */
    override fun stableIdForRow(recyclerView: BetterRecyclerView, position: Int): Long {
        val id = if (position == charityViewModels.size) {
            R.layout.row_add_charity
        } else {
            charities.getOrNull(position)?.hashCode() ?: 0
        }
        return id.toLong()
    }

    override fun viewHolderForItemView(recyclerView: BetterRecyclerView, itemView: View, viewType: Int): BetterViewHolder {
        return if (viewType == R.layout.row_add_charity) BetterViewHolder(itemView) else CharityRowViewHolder(itemView)
    }

    // Public BetterRecyclerView.Delegate overrides
    override fun prepareViewHolderForDisplay(
        recyclerView: BetterRecyclerView,
        viewHolder: BetterViewHolder,
        position: Int,
    ) {
        // The add row is a plain BetterViewHolder and gets no binding here. Each callback captures
        // the view model for this position.
        if (viewHolder is CharityRowViewHolder) {
            val charityViewModel = charityViewModels.getOrNull(position) ?: return
            viewHolder.onCharityAmountUpdated = { _, value ->
                delegate?.onCharityAmountUpdated(charityViewModel, value)
            }
            viewHolder.onCharityClicked = {
                delegate?.onCharityNameClicked(charityViewModel)
            }
            viewHolder.onCharityAmountClicked = {
                delegate?.onCharityAmountClicked(charityViewModel)
            }
            viewHolder.updateWith(charityViewModel)
            viewHolder.setOnLongClickListener {
                onCharityLongPress?.invoke(charityViewModel)
            }
        }
    }

    /**
     * Any holder that is not a charity row is taken to be the add row.
     */
    override fun onRowSelected(recyclerView: BetterRecyclerView, viewHolder: BetterViewHolder, position: Int) {
        if (viewHolder is CharityRowViewHolder) {
            val charityViewModel = charityViewModels.getOrNull(position) ?: return
            delegate?.onCharityNameClicked(charityViewModel)
        } else {
            delegate?.onCreateCharityButtonClicked()
        }
    }

    // Public methods
    fun updateWith(
        charityListViewModel: CharityListViewModel,
        fileUrl: (String) -> GlideUrl?,
        animated: Boolean = true,
    ) {
        // Destructuring goes by position, so these names must follow the component order of
        // CharityListViewModel.
        val (
            isLoading,
            user,
            balanceInCents,
            charityViewModels,
            canCreateOrUpdateCharities,
        ) = charityListViewModel

        // The transition starts before any visibility changes so that those changes are animated.
        if (animated) {
            containerView.findViewById<ConstraintLayout>(R.id.charityListPageContainer).apply {
                beginDelayedTransition(ParallelAutoTransition())
            }
        }

        // Set before the recycler is notified, because numberOfRows reads this flag.
        canAddCharities = canCreateOrUpdateCharities

        containerView.findViewById<ThumbnailView>(R.id.charityPageUserThumbnailView).updateWith(user, fileUrl)

        containerView.findViewById<MaterialTextView>(R.id.charityPageBalanceTextView).apply {
            // The balance text is cleared when balanceInCents is null, and the balance is hidden
            // without giving up its space while loading.
            text = balanceInCents?.formatAsCurrency()
            visibility = if (isLoading) View.INVISIBLE else View.VISIBLE
        }; updateSwipeToRefreshLayout(isLoading)

        // Runs after updateSwipeToRefreshLayout. During a pull refresh isRefreshing is still true,
        // so this indicator stays hidden and only one spinner shows.
        containerView.findViewById<ProgressBar>(R.id.charitiesActivityIndicator).apply {
            val swipeLayout = containerView.findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshCharitiesLayout)
            visibility = if (isLoading && !swipeLayout.isRefreshing) View.VISIBLE else View.GONE
        }

        // The admin wording is used when the user can create charities. The text only shows when
        // loading is done and there are no charities.
        containerView.findViewById<MaterialTextView>(R.id.zeroCharitiesTextView).apply {
            text = if (canCreateOrUpdateCharities) {
                getString(R.string.donation_zero_charities_available_admin)
            } else {
                getString(R.string.donation_zero_charities_available)
            }
            visibility = if (isLoading || charityViewModels.isNotEmpty()) View.GONE else View.VISIBLE
        }

        containerView.findViewById<BetterRecyclerView>(R.id.charityRecyclerView).apply {
            // This reads as isLoading || (empty && !canCreate). An empty list stays visible when
            // the add row is available, so that row can still be shown.
            visibility = if (isLoading || charityViewModels.isEmpty() && !canCreateOrUpdateCharities) View.INVISIBLE else View.VISIBLE

            // The old list is the stored field and the new list is the local from the view model;
            // the field is replaced only after the diff is dispatched.
            val diffCallback = DiffCallback(
                oldList = this@CharityListPageViewHolder.charityViewModels,
                newList = charityViewModels,
            )
            notifyDataSetChanged(diffCallback)
        }
        this.charityViewModels = charityViewModels
    }

    /**
     * Returns whatever the nested scroll view's scrollToBottom reports.
     */
    fun scrollToBottom(): Boolean {
        return containerView.findViewById<BetterNestedScrollView>(R.id.charityListNestedScrollView).scrollToBottom()
    }

    override fun scrollToTop() {
        containerView.findViewById<BetterNestedScrollView>(R.id.charityListNestedScrollView).scrollToTop()
    }

    /**
     * Shows the spinner at once and calls onRefresh one second later. Nothing happens if a refresh
     * is already showing.
     */
    override fun manuallyPullToRefreshIfPossible() {
        val swipeLayout = containerView.findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshCharitiesLayout)
        if (!swipeLayout.isRefreshing) {
            swipeLayout.isRefreshing = true
            swipeLayout.postDelayed({
                delegate?.onRefresh()
            }, 1000)
        }
    }

    /**
     * Returns -1 when no charity row has a view holder, for example before layout. Otherwise it
     * counts the rows whose title bottom on screen is greater than belowY.
     */
    fun numberOfHiddenCharityNames(belowY: Int): Int {
        val charityViewHolders = charityViewModels.indices
            .mapNotNull { containerView.findViewById<BetterRecyclerView>(R.id.charityRecyclerView).findViewHolderForAdapterPosition(it) }
            .filterIsInstance<CharityRowViewHolder>()

        if (charityViewHolders.isEmpty()) return -1

        // Count the rows whose title ends below the given y position
        return charityViewHolders.map { viewHolder ->
            viewHolder.containerView.findViewById<MaterialTextView>(R.id.charityRowTitleTextView).rectOnScreen.bottom > belowY
        }.count { it }
    }
}
