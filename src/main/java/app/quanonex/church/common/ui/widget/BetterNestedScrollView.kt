package app.quanonex.church.common.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.dimen
import app.quanonex.church.common.extension.android.activity
import com.google.android.material.appbar.AppBarLayout

class BetterNestedScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : NestedScrollView(context, attrs, defStyleAttr) {

    /**
     * Do you want this [scrollView] to show an elevation on the [Toolbar]?
     * Defaults to true.
     */
    var showElevationWhenScrollViewIsBelowToolbar = true

    /**
     * Set through the lambda overload below and called after the elevation update on every scroll.
     */
    private var customOnScrollChangeListener: (() -> Unit)? = null

    private var alternativeToolbars: List<View> = emptyList()

    init {
        // Installs the internal scroll listener; the passed listener itself is ignored by the override below.
        setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ -> })
    }

    private val changeElevationOnScrollChangeListener = {
        if (showElevationWhenScrollViewIsBelowToolbar) {
            // canScrollVertically(-1) is true once content sits above the top edge, meaning
            // something is hidden under the toolbar.
            val elevation = if (canScrollVertically(-1)) {
                dimen(R.dimen.toolbar_elevation).toFloat()
            } else {
                0f
            }
            // Toolbar and app bar are looked up on every scroll and skipped when the activity has
            // no matching view.
            toolbar?.elevation = elevation
            appBarLayout?.elevation = elevation
            alternativeToolbars.forEach { it.elevation = elevation }
        }
    }

    private val toolbar: Toolbar?
        get() = activity.findViewById<View>(R.id.toolbar) as? Toolbar

    private val appBarLayout: AppBarLayout?
        get() = activity.findViewById<View>(R.id.appBarLayout) as? AppBarLayout

    /** Add one or more [Toolbar]s to the list of alternative [Toolbar]s. */
    fun addAlternativeToolbars(vararg view: View) {
        // A new list replaces the old one, so the list is never mutated in place. Duplicates are
        // kept.
        alternativeToolbars = ArrayList<View>(alternativeToolbars.size + view.size).apply {
            addAll(alternativeToolbars)
            addAll(view.asList())
        }
    }

    /**
     * The given listener is ignored; every scroll change updates the toolbar elevation
     * and then notifies the custom listener.
     */
    override fun setOnScrollChangeListener(l: NestedScrollView.OnScrollChangeListener?) {
        super.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ ->
            changeElevationOnScrollChangeListener()
            customOnScrollChangeListener?.invoke()
        })
    }

    /** When the scroll position changes, the given [onScrollChangeListener] will also be called. */
    fun setOnScrollChangeListener(onScrollChangeListener: () -> Unit) {
        customOnScrollChangeListener = onScrollChangeListener
    }

    fun isScrollStateIdle(): Boolean = scrollY == 0

    /**
     * With no child there is nothing to scroll, so the view counts as at the top.
     */
    val isScrolledToTop: Boolean
        get() = childCount == 0 || scrollY == 0

    /**
     * Scroll to the very bottom.
     * See [NestedScrollView.fullScroll]
     */
    fun scrollToBottom() = fullScroll(FOCUS_DOWN)

    /**
     * Scroll to the very top.
     * See [NestedScrollView.fullScroll]
     */
    fun scrollToTop() = fullScroll(FOCUS_UP)

}
