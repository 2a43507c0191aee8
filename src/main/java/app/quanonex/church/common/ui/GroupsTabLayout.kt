/*
 * Extends TabLayout to fade group tabs as they move under a sticky my-church view, and picks fixed
 * or scrollable mode from the total tab width. Tab alpha is recomputed on every scroll of the view
 * tree while attached, and whenever `groups` is assigned. The tab mode is recomputed on every
 * layout pass.
 */
package app.quanonex.church.common.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.dimen
import app.quanonex.church.common.extension.android.activity
import app.quanonex.church.common.extension.android.contentView
import app.quanonex.church.common.extension.android.locationOnScreen as pointOnScreen
import app.quanonex.church.common.extension.android.tabs
import app.quanonex.church.main.groupitem.NormalGroupItemView
import app.quanonex.church.model.Group
import com.google.android.material.tabs.TabLayout
import kotlin.math.abs
import kotlin.math.min

class GroupsTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : TabLayout(context, attrs, defStyleAttr) {

    /**
     * The list is not read anywhere else; assigning it only triggers an alpha refresh.
     */
    var groups: List<Group> = listOf()
        set(value) {
            field = value
            updateAlphaOfTabsIfNeeded()
        }
    var stickyMyChurchGroupView: View? = null
    var createGroupTab: Tab? = null

    private val scrollChangedListener = ViewTreeObserver.OnScrollChangedListener {
        updateAlphaOfTabsIfNeeded()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnScrollChangedListener(scrollChangedListener)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnScrollChangedListener(scrollChangedListener)
        super.onDetachedFromWindow()
    }

    private fun updateAlphaOfTabsIfNeeded() {
        // Skipped while detached, which is the same span during which the scroll listener is not
        // registered.
        if (!isAttachedToWindow) return
        // Every tab except `createGroupTab` must have a `NormalGroupItemView` as its custom view,
        // or the cast throws.
        tabsWithoutCreateGroupTab.forEach { tab ->
            val tabView = tab.customView as NormalGroupItemView
            val tabViewLocation = tabView.pointOnScreen
            // Example: with a visible sticky view 200 wide, a tab at x 50 gets 0.25, a tab at x
            // 250 gets 1, and a tab past the left screen edge gets 0.
            val optimalAlpha = when {
                tabViewLocation.x < 0 -> 0f
                isStickyMyChurchGroupVisible && stickyMyChurchGroupWidth >= tabViewLocation.x ->
                    abs(min(tabViewLocation.x / stickyMyChurchGroupWidth, 1f))
                else -> 1f
            }
            tabView.childrenAlpha = optimalAlpha
        }
    }

    private val tabsWithoutCreateGroupTab: List<Tab>
        get() = tabs.filter { it != createGroupTab }

    private val stickyMyChurchGroupWidth: Float
        get() = stickyMyChurchGroupView?.width?.toFloat() ?: 0f

    private val isStickyMyChurchGroupVisible: Boolean
        get() = stickyMyChurchGroupView?.visibility == View.VISIBLE

    private fun updateTabModeIfNeeded() {
        // Example: tab width 80 plus padding 8, over 5 tabs, gives 440; against a content view 400
        // wide, this selects scrollable mode.
        val tabWidth = (dimen(R.dimen.tab_width) + dimen(R.dimen.tab_padding)) * tabCount
        val containerWidth = activity.contentView.width
        tabMode = if (tabWidth > containerWidth) MODE_SCROLLABLE else MODE_FIXED
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        updateTabModeIfNeeded()
    }

    override fun setElevation(elevation: Float) {
        super.setElevation(elevation)
        // Copies the tab strip's elevation to the sticky view's `translationZ` so the sticky view
        // rises along with it.
        stickyMyChurchGroupView?.translationZ = elevation
    }
}
