/*
 * Turns a RecyclerView into a single-column linear list whose layout, divider, recycling mode and
 * scroll speed come from XML attributes read once in initialise, which subclasses call with an
 * adapter before anything is shown. initialise installs the layout manager and decorations, then
 * sets the adapter last. The position finders and the scrolled-to-top check all read the
 * LinearLayoutManager it installs. While the view is disabled, the touch overrides block taps on
 * rows and touch scrolling.
 */
package app.quanonex.church.common.ui.recyclerview

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.quanonex.church.R
import kotlin.math.min

open class BaseRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    /**
     * Each of the three finders asks the LinearLayoutManager and returns NO_POSITION (-1) when the
     * layout manager is missing or of another type.
     */
    fun findFirstVisibleItemPosition(): Int {
        return (layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: NO_POSITION
    }

    fun findFirstCompletelyVisibleItemPosition(): Int {
        return (layoutManager as? LinearLayoutManager)?.findFirstCompletelyVisibleItemPosition()
            ?: NO_POSITION
    }

    fun findLastVisibleItemPosition(): Int {
        return (layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: NO_POSITION
    }

    /**
     * Reads false and ignores writes when the item animator is null or not a SimpleItemAnimator,
     * as after initialise removes it for aggressive recycling.
     */
    var isChangeAnimationEnabled: Boolean
        get() {
            val animator = itemAnimator as? SimpleItemAnimator
            return animator?.supportsChangeAnimations ?: false
        }
        set(isChangeAnimationEnabled) {
            val animator = itemAnimator as? SimpleItemAnimator
            animator?.supportsChangeAnimations = isChangeAnimationEnabled
        }

    val isScrollStateIdle: Boolean
        get() = this.scrollState == RecyclerView.SCROLL_STATE_IDLE

    /**
     * Takes the first visible row's top, less the top margin and padding, and caps it at 0, so any
     * gap above the row still counts as top. With padding 16, a row at 30 gives 14, capped to 0,
     * so true. A row at -40 gives -56, so false. An empty list is always at top.
     */
    val isScrolledToTop: Boolean
        get() {
            val layoutManager = layoutManager as? LinearLayoutManager
            val view = layoutManager?.findViewByPosition(findFirstVisibleItemPosition())
            var top = view?.top ?: 0

            val layoutParams = this.layoutParams as? MarginLayoutParams
            if (layoutParams != null) {
                top -= layoutParams.topMargin
            }
            top -= paddingTop
            top = min(top, 0)
            return childCount == 0 || top == 0
        }

    /**
     * Only read while initialise builds the layout manager, so changing it later does not
     * re-orient the list.
     */
    var orientation = RecyclerView.VERTICAL

    /**
     * With null attrs, the plain vertical LinearLayoutManager set here is kept, with no divider
     * and the default animator.
     */
    fun initialise(attrs: AttributeSet?, adapter: RecyclerView.Adapter<BetterViewHolder>) {
        val context = getContext()
        layoutManager = LinearLayoutManager(context)
        // Stops the framework from splitting a multi-touch gesture across several rows.
        setMotionEventSplittingEnabled(false)

        attrs?.let {
            val a = context.theme.obtainStyledAttributes(attrs, R.styleable.RecyclerView, 0, 0)
            // Only type 0 at index 7 gets a divider; the indices are positions in
            // R.styleable.RecyclerView.
            val layoutMgrType = a.getInt(7, 0)

            if (layoutMgrType == 0) {
                // LinearLayoutManager
                val dividerDecoration = DividerItemDecoration(getContext())
                val defaultDivider = ContextCompat.getDrawable(getContext(), R.drawable.shape_list_divider)!!
                dividerDecoration.setDividerLeftInset(
                    a.getDimensionPixelOffset(5, 0)
                )
                dividerDecoration.setDividerRightInset(
                    a.getDimensionPixelOffset(6, 0)
                )
                // A drawable at index 4 replaces the default divider, and indices 5 and 6 give the
                // insets in pixels.
                dividerDecoration.setDivider(a.getDrawable(4) ?: defaultDivider)
                addItemDecoration(dividerDecoration)
            }

            orientation = a.getInt(0, RecyclerView.VERTICAL)

            val enableAggressiveRecycling = a.getBoolean(3, true)
            // Stable ids are on only when aggressive recycling is off, and this must happen before
            // setAdapter, because a RecyclerView adapter rejects this change once it has
            // observers.
            adapter.setHasStableIds(!enableAggressiveRecycling)

            // Replaces the manager set above so that the orientation from index 0 and the
            // recycling mode take effect.
            layoutManager = object : LinearLayoutManager(getContext(), orientation, false) {
                override fun supportsPredictiveItemAnimations(): Boolean {
                    return !enableAggressiveRecycling
                }

                override fun smoothScrollToPosition(
                    recyclerView: RecyclerView?, state: RecyclerView.State?,
                    position: Int
                ) {
                    val linearSmoothScroller = object : LinearSmoothScroller(recyclerView!!.context) {
                        // Time per pixel is 5 ms per inch over densityDpi, so at 480 dpi it is
                        // about 0.0104 ms, and 1000 px take about 10 ms.
                        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                            val MILLISECONDS_PER_INCH = 5f
                            return MILLISECONDS_PER_INCH / displayMetrics.densityDpi
                        }
                    }

                    linearSmoothScroller.targetPosition = position
                    startSmoothScroll(linearSmoothScroller)
                }
            }

            // With aggressive recycling, no item animator runs, so there are no change animations
            // or predictive animations.
            if (enableAggressiveRecycling) {
                itemAnimator = null
            }

            // The TypedArray has to go back to the pool once all indices are read.
            a.recycle()
        }

        // Set last, so the adapter meets the final layout manager and stable-id setting.
        setAdapter(adapter)
    }

    /**
     * A disabled list intercepts every event, so rows never see taps.
     */
    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        return if (this.isEnabled) super.onInterceptTouchEvent(e) else true
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Returning false lets the events pass to the parent, so a disabled list cannot be
        // scrolled by touch.
        return if (this.isEnabled) super.onTouchEvent(e) else false
    }

    /* Scrolling */

    fun scrollToTop() {
        // Jumps with no animation, while smoothScrollToTop goes through the fast scroller above
        // when attrs were given.
        scrollToPosition(0)
    }

    fun smoothScrollToTop() {
        smoothScrollToPosition(0)
    }
}
