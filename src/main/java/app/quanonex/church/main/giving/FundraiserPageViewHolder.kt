/*
 * Shows one fundraiser inside a pull-to-refresh scroll page, with a spinner for loading, and
 * passes refresh, media and link-preview events to a GivingView.Delegate. The delegate is
 * optional, so events raised while it is null are dropped. The content-view callbacks read the
 * fundraiser stored by updateWith, so updateWith must run before any of them can fire. Each member
 * looks its views up again by id on each call rather than caching them.
 */
package app.quanonex.church.main.giving

import android.view.View
import android.widget.ProgressBar
import androidx.core.view.postDelayed
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.setMarginBottom
import app.quanonex.church.common.extension.android.setPaddingBottom
import app.quanonex.church.common.extension.widget.recyclerview.color
import app.quanonex.church.common.ui.PageViewHolder
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.widget.BetterNestedScrollView
import app.quanonex.church.fundraiser.FundraiserContentView
import app.quanonex.church.model.Fundraiser
import com.bumptech.glide.load.model.GlideUrl

class FundraiserPageViewHolder(override val containerView: View) : PageViewHolder(containerView) {

    /**
     * Assigned only in updateWith. A media callback that fires before the first updateWith would
     * throw UninitializedPropertyAccessException.
     */
    private lateinit var fundraiser: Fundraiser

    /**
     * Each assignment pads the bottom of the scroll view and lifts the activity indicator by the
     * same amount, so both stay clear of a strip this tall at the bottom of the page.
     */
    var bottomSheetHeight: Int = 0
        set(value) {
            field = value
            containerView.findViewById<BetterNestedScrollView>(R.id.fundraiserNestedScrollView).setPaddingBottom(bottomSheetHeight)
            containerView.findViewById<ProgressBar>(R.id.fundraiserActivityIndicator).setMarginBottom(bottomSheetHeight)
        }

    var delegate: GivingView.Delegate? = null

    /**
     * canScrollVertically(-1) is true while the content is scrolled down from its top edge.
     */
    override val canScrollUp: Boolean
        get() = containerView.findViewById<BetterNestedScrollView>(R.id.fundraiserNestedScrollView).canScrollVertically(-1)

    init {
        containerView.findViewById<SwipeRefreshLayout>(R.id.fundraiserSwipeRefreshLayout).apply {
            setColorSchemeColors(color(R.color.churchSpecificColor))
            // The spinner this starts is turned off only by a later updateWith with isLoading
            // false.
            setOnRefreshListener { delegate?.onRefresh() }
        }
        containerView.findViewById<BetterNestedScrollView>(R.id.fundraiserNestedScrollView).apply {
            addAlternativeToolbars(containerView.findViewById(R.id.fundraiserFakeToolbarForElevation))
        }
        containerView.findViewById<FundraiserContentView>(R.id.fundraiserContentView).apply {
            // The image/video, show-more and PDF buttons all go to onMediaButtonClicked, paired
            // with the fundraiser last given to updateWith.
            onImageOrVideoButtonClicked = { delegate?.onMediaButtonClicked(fundraiser, it) }
            onShowMoreImagesOrVideosButtonClicked = { delegate?.onMediaButtonClicked(fundraiser, it) }
            onPdfButtonClicked = { delegate?.onMediaButtonClicked(fundraiser, it) }
            onWebLinkPreviewButtonClicked = { delegate?.onWebLinkPreviewButtonClicked(it) }
        }
    }

    override fun isScrollStateIdle(): Boolean =
        containerView.findViewById<BetterNestedScrollView>(R.id.fundraiserNestedScrollView).isScrollStateIdle()

    override fun isScrolledToTop(): Boolean =
        containerView.findViewById<BetterNestedScrollView>(R.id.fundraiserNestedScrollView).isScrolledToTop

    override fun scrollToTop() =
        containerView.findViewById<BetterNestedScrollView>(R.id.fundraiserNestedScrollView).smoothScrollTo(0, 0)

    /**
     * Returns at once if a refresh is already showing, so a second request does not trigger a
     * second onRefresh. Otherwise it shows the refresh spinner and calls the delegate 1000 ms
     * later.
     */
    override fun manuallyPullToRefreshIfPossible() {
        val swipeRefreshLayout = containerView.findViewById<SwipeRefreshLayout>(R.id.fundraiserSwipeRefreshLayout)
        if (swipeRefreshLayout.isRefreshing) return
        swipeRefreshLayout.apply {
            isRefreshing = true
            postDelayed(1000) {
                delegate?.onRefresh()
            }
        }
    }

    /**
     * Order matters: the swipe spinner is settled first, so the isRefreshing read below reflects
     * this call. For example, loading during a pull hides both the content and the progress bar,
     * leaving only the swipe spinner. Loading without a pull shows the progress bar. When
     * isLoading is false, the spinner stops, the content shows and the bar is hidden.
     */
    fun updateWith(fundraiser: Fundraiser, isLoading: Boolean, fileUrl: (String) -> GlideUrl?) {
        this.fundraiser = fundraiser
        updateSwipeToRefreshLayout(isLoading)
        containerView.findViewById<FundraiserContentView>(R.id.fundraiserContentView).apply {
            // Started before the content and visibility change, so those changes are animated
            // together.
            beginDelayedTransition(ParallelAutoTransition())
            updateWith(fundraiser, fileUrl)
            visibility = if (isLoading) View.GONE else View.VISIBLE
        }
        containerView.findViewById<ProgressBar>(R.id.fundraiserActivityIndicator).apply {
            val isSwipeToRefreshLayoutLoading = containerView.findViewById<SwipeRefreshLayout>(R.id.fundraiserSwipeRefreshLayout).isRefreshing
            visibility = if (isLoading && !isSwipeToRefreshLayoutLoading) View.VISIBLE else View.GONE
        }
    }

    /**
     * Can only switch an active spinner off; it never starts one, so it does not interfere with a
     * refresh already in progress.
     */
    private fun updateSwipeToRefreshLayout(isContentLoading: Boolean) {
        containerView.findViewById<SwipeRefreshLayout>(R.id.fundraiserSwipeRefreshLayout).apply {
            if (isRefreshing) {
                isRefreshing = isContentLoading
            }
        }
    }
}
