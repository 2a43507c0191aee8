/*
 * Wraps ViewPager2 page-change callbacks so that a caller passes one lambda for each event. Each
 * call registers a new callback, and none is unregistered here, so calling one twice fires both
 * handlers. onUserScroll builds on the scroll-state wrapper to react only to drags.
 */
package app.quanonex.church.common.extension.widget

import androidx.viewpager2.widget.ViewPager2

fun ViewPager2.onPageScrollStateChanged(handler: (state: Int) -> Unit) {
    registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrollStateChanged(state: Int) {
            handler.invoke(state)
        }
    })
}

fun ViewPager2.onPageScrolled(handler: (position: Int, positionOffset: Float, positionOffsetPixels: Int) -> Unit) {
    registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
        // positionOffset runs from 0 toward 1 as the pager moves from page position to the next
        // page.
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            handler.invoke(position, positionOffset, positionOffsetPixels)
        }
    })
}

fun ViewPager2.onPageSelected(handler: (position: Int) -> Unit) {
    registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            handler.invoke(position)
        }
    })
}

/**
 * Calls the handler whenever the user starts dragging the pager
 */
fun ViewPager2.onUserScroll(handler: () -> Unit) {
    // Only SCROLL_STATE_DRAGGING passes through. Idle and settling states are ignored.
    onPageScrollStateChanged { state ->
        if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
            handler.invoke()
        }
    }
}
