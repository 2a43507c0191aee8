package app.quanonex.church.common.ui

import android.view.View

/**
 * View holder used as parent class of pages (screens) that are shown within
 * view pagers.
 */
abstract class PageViewHolder(open val containerView: View) : EasyViewPager.ViewHolder(containerView) {

    /**
     * Indicates if the list/recycler view can be scrolled (programmatically) up.
     */
    abstract val canScrollUp: Boolean

    /**
     * Indicates if the scroll state of main recycler view within this page is idle.
     */
    abstract fun isScrollStateIdle(): Boolean

    /**
     * Indicates if this page is scrolled to top.
     */
    abstract fun isScrolledToTop(): Boolean

    /**
     * Triggers a pull to refresh if the host screen supports it, otherwise it will simply do nothing.
     */
    abstract fun manuallyPullToRefreshIfPossible()

    /**
     * Scrolls to top within the view holders main recycler view.
     */
    abstract fun scrollToTop()
}
