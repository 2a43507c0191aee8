package app.quanonex.church.common.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.quanonex.church.R
import app.quanonex.church.common.extension.widget.onPageScrollStateChanged
import app.quanonex.church.common.extension.widget.onPageScrolled
import app.quanonex.church.common.extension.widget.onPageSelected
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/**
 * ViewPager wrapper around a ViewPager2.
 *
 * Note that it uses an interface called DataSource to provide the items that needs to be contained
 * by the ViewPager. This makes it a lot easier to use.
 */
class EasyViewPager
    /**
     * The generated (Context, AttributeSet) constructor lets this view be inflated from XML.
     */
    @JvmOverloads
    constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attributeSet, defStyleAttr) {

    /**
     * Replacement of the adapter.
     */
    var dataSource: DataSource? = null
        set(value) {
            // Assigning the data source, including null, reloads every page at once.
            field = value
            notifyDataSetChanged()
        }

    /**
     * Delegate that handles specific interactions.
     */
    var delegate: Delegate? = null

    /**
     * The ViewPager that handles the whole business.
     */
    private val viewPager = ViewPager2(context, attributeSet)

    /**
     * The adapter that gets the datasource.
     */
    private val adapter = Adapter()

    /**
     * Get's the recycler view since the ViewPager is basically a RecyclerView.
     */
    private val recyclerView get() = viewPager.getChildAt(0) as? RecyclerView

    /**
     * 	Get or set the current page in the viewpager.
     */
    var currentPage
        get() = viewPager.currentItem
        set(value) = scrollToPageAtIndex(value)

    /**
     * Indication if the scrollState is idle.
     */
    val isScrollStateIdle: Boolean get() = (viewPager.scrollState == ViewPager2.SCROLL_STATE_IDLE)

    /**
     * Get's the current page viewholder.
     */
    val currentViewHolder get() = findViewHolder(currentPage)

    /**
     * Get or set the offscreen page limit.
     */
    var offscreenPageLimit
        get() = viewPager.offscreenPageLimit
        set(value) { viewPager.offscreenPageLimit = value }

    /**
     * Init block to set up the inner viewpager and add it to this view.
     */
    init {
        // Set adapter
        viewPager.adapter = adapter

        // Set orientation
        viewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL

        // Handle scroll state changes
        viewPager.onPageScrollStateChanged {
            // The delegate is read when each event fires, so assigning a new delegate later takes
            // effect without re-registering.
            delegate?.onPageScrollStateChanged(this, it)
        }

        // Handle page selection
        viewPager.onPageSelected {
            delegate?.onPageSelected(this, it)
        }

        // Handle pageScrollEvent
        viewPager.onPageScrolled { position, positionOffset, positionOffsetPixels ->
            delegate?.onPageScrolled(this, position, positionOffset, positionOffsetPixels)
        }

        // Apply attr
        attributeSet?.let {
            // Get array
            val a = context.obtainStyledAttributes(it, R.styleable.EasyViewPager, 0, 0)

            // Set attributes
            overScrollMode = a.getInt(0, View.OVER_SCROLL_ALWAYS)

            // Recycle
            a.recycle()
        }

        // Add to self
        addView(viewPager)
    }

    /**
     * Connects the viewpager to a tablayout.
     *
     * @param tabLayout Which tablayout to link.
     * @param tabConfiguration The configuration of each tab.
     */
    fun linkToTabLayout(tabLayout: TabLayout, tabConfiguration: (tab: TabLayout.Tab, position: Int) -> Unit) {
        // Set mediator
        TabLayoutMediator(tabLayout, viewPager) { tab: TabLayout.Tab, pos: Int ->
            tabConfiguration(tab, pos)
        }.attach()

        // Set position
        tabLayout.setScrollPosition(viewPager.currentItem, 0f, true)
    }

    /**
     * Gets the viewHolder at the specified page.
     *
     * @param page Which page.
     */
    fun findViewHolder(page: Int): RecyclerView.ViewHolder? {
        // Returns null if the inner RecyclerView is missing or the page is not laid out, for
        // example when it is beyond the offscreen page limit.
        return recyclerView?.findViewHolderForAdapterPosition(page)
    }

    /**
     * Scrolls to a page at the specified index.
     *
     * @param smoothScroll If this is set to true, it will scroll with an animation.
     * @param index The index to scroll to.
     */
    fun scrollToPageAtIndex(index: Int, smoothScroll: Boolean = true) {
        // Check if valid
        if(index < 0) {
            // Negative indices are ignored here. Larger indices are passed on to ViewPager2
            // unchanged.
            return
        }

        // Scroll
        viewPager.setCurrentItem(index, smoothScroll)
    }

    /**
     * Reloads the underlying data for the ViewPager.
     */
    fun notifyDataSetChanged() {
        // This is a full reload, so every visible page is bound again and
        // prepareViewHolderForDisplay fires again.
        adapter.notifyDataSetChanged()
    }

    // When disabled, this view never intercepts a touch, so the event goes on to the children.
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return isEnabled && super.onInterceptTouchEvent(ev)
    }

    // Lint is suppressed because this override never calls performClick.
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // When disabled, this view never consumes the touch, so it goes back up to the parent.
        return isEnabled && super.onTouchEvent(ev)
    }

    /**
     * ViewHolder for a single page.
     */
    open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Function fires each time the ViewHolder is displayed.
         */
        open fun prepareForDisplay() = Unit

        /**
         * Function fires each time the ViewHolder is released to the reuse pool.
         */
        open fun prepareForReuse() = Unit
    }

    /**
     * Delegate handling specific interactions.
     */
    interface Delegate {
        /**
         * Function fires each time the page is scrolled.
         *
         * @param viewPager The viewpager firing this function.
         * @param position Current position.
         * @param positionOffset Current offset.
         * @param positionOffsetPixels Current pixel offset.
         */
        fun onPageScrolled(viewPager: EasyViewPager, position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

        /**
         * Function fires each time a new page is selected.
         *
         * @param viewPager The viewpager firing this function.
         * @param position The index of the new selected page.
         */
        fun onPageSelected(viewPager: EasyViewPager, position: Int) = Unit

        /**
         * Function fires each time the scrollstate changes.
         *
         * @param viewPager The viewpager firing this function.
         * @param state The new state.
         */
        fun onPageScrollStateChanged(viewPager: EasyViewPager, state: Int) = Unit

        /**
         * Function fires each time the viewHolder is prepared for display.
         *
         * @param viewPager The viewpager firing this function.
         * @param viewHolder The viewholder prepared for display.
         * @param position The position on the page.
         */
        fun prepareViewHolderForDisplay(viewPager: EasyViewPager, viewHolder: ViewHolder, position: Int) = Unit

        /**
         * Function fires each time the viewHolder is released to the reuse pool.
         *
         * @param viewPager The viewpager firing this function.
         * @param viewHolder The viewholder released for reuse.
         */
        fun prepareViewHolderForReuse(viewPager: EasyViewPager, viewHolder: ViewHolder) = Unit
    }

    /**
     * The data source that provides pages for the ViewPager.
     */
    interface DataSource {
        /**
         * The amount of items to display in the viewpager.
         *
         * @param viewPager The viewpager firing this function.
         */
        fun numberOfPages(viewPager: EasyViewPager): Int

        /**
         * Creates a viewholder from a view inflated from the viewType layout resource id.
         *
         * @param viewPager The viewpager firing this function.
         * @param itemView The inflated view.
         * @param viewType The resource id set by the datasource.
         */
        fun viewHolderForItemView(viewPager: EasyViewPager, itemView: View, @LayoutRes viewType: Int): ViewHolder

        /**
         * The view method to return from the [viewTypeForPageAt]. This is basically the layout id of the view.
         *
         * @param viewPager The viewpager firing this function.
         * @param position The position of the item on the page.
         */
        fun viewTypeForPageAt(viewPager: EasyViewPager, position: Int): Int {
            // The adapter inflates the view type directly as a layout resource, so a data source
            // must override this to return a real layout id. Inflating id 0 fails.
            return 0
        }

        /**
         * 	Indicates item id for stable/persistent id.
         *
         * @param viewPager The viewpager firing this function.
         * @param position Item position.
         */
        fun stableIdForPageAt(viewPager: EasyViewPager, position: Int): Long {
            // By default every page gets the same id, so pages are not told apart by id.
            return 0L
        }
    }

    /**
     * The adapter backed by the data source.
     */
    inner class Adapter: RecyclerView.Adapter<ViewHolder>() {
        /**
         * Returns the data source's number of items.
         */
        override fun getItemCount(): Int {
            // With no data source the count is 0, so no view holders are created or bound.
            return dataSource?.numberOfPages(this@EasyViewPager) ?: 0
        }

        /**
         * Get the item id.
         *
         * @param position Position to query.
         */
        override fun getItemId(position: Int) = dataSource!!.stableIdForPageAt(this@EasyViewPager, position)

        /**
         * Returns the view type associated for the item.
         *
         * @param position Position to query.
         */
        override fun getItemViewType(position: Int) = dataSource?.viewTypeForPageAt(this@EasyViewPager, position) ?: 0

        /**
         * Called when when the item view is displayed.
         */
        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            // Prepare for display
            delegate?.prepareViewHolderForDisplay(this@EasyViewPager, viewHolder, position)

            // Prepare for display
            viewHolder.prepareForDisplay()
        }

        /**
         * Inflates the layout for the view type and lets the data source wrap it in a viewHolder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Inflate
            val itemView = LayoutInflater.from(this@EasyViewPager.context).inflate(viewType, parent, false)

            // Create viewHolder
            return dataSource!!.viewHolderForItemView(this@EasyViewPager, itemView, viewType)
        }

        /**
         * Prepares the viewHolder when the item view is released to the reuse pool.
         */
        override fun onViewRecycled(holder: ViewHolder) {
            // Notify delegate
            delegate?.prepareViewHolderForReuse(this@EasyViewPager, holder)

            // Prepare for reuse
            holder.prepareForReuse()
        }
    }

    // Reads RecyclerView's private touch slop field by reflection and multiplies it by 4, so a
    // slop of 8 px becomes 32 px and a drag must travel four times as far before it becomes a page
    // swipe. Each call multiplies again, so a second call gives 16 times the original value.
    fun reduceDragSensitivity() {
        try {
            val field = RecyclerView::class.java.getDeclaredField("mTouchSlop")
            field.isAccessible = true
            val touchSlop = field[recyclerView] as Int
            field[recyclerView] = touchSlop * 4
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // The null check is needed even though the property type is non-null: this override runs while
    // the base View is still being constructed, before the property is assigned. The mode is
    // forwarded to the inner RecyclerView, which does the actual scrolling.
    override fun setOverScrollMode(overScrollMode: Int) {
        // Super
        super.setOverScrollMode(overScrollMode)

        // Called from the super constructor before viewPager is set
        if (viewPager != null) {
            // Set overscrollMode
            recyclerView?.overScrollMode = overScrollMode
        }
    }
}
