package app.quanonex.church.common.ui

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.appbar.AppBarLayout
import kotlin.math.abs

class BetterAppBarLayout
@JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null,
                          defStyleAttr: Int = 0): AppBarLayout(context, attributeSet, defStyleAttr),
    AppBarLayout.OnOffsetChangedListener {

    enum class State {
        EXPANDED,
        COLLAPSED,
        SCROLLING
    }

    // Starts as SCROLLING, so all three checks report the initial state until the first offset
    // callback arrives.
    private var state = State.SCROLLING

    init {
        // Registering itself keeps state in step with every offset change; no caller has to
        // forward offsets.
        this.addOnOffsetChangedListener(this)
    }

    /**
     * Whether the AppBarLayout is collapsed
     */
    fun isCollapsed(): Boolean {
        return (state == State.COLLAPSED)
    }

    /**
     * Whether the AppBarLayout is expanded
     */
    fun isExpanded(): Boolean {
        return (state == State.EXPANDED)
    }

    /**
     * Whether the AppBarLayout is scrolling
     */
    fun isScrolling(): Boolean {
        return (state == State.SCROLLING)
    }

    /**
     * Returns the current state of the AppBarLayout
     */
    fun getState(): State {
        return state
    }

    /**
     * Updates the state when the offset of the AppBarLayout changes
     */
    @Override
    override fun onOffsetChanged(layout: AppBarLayout, offset: Int) {
        // The offset is 0 when fully expanded and grows more negative while collapsing, so abs()
        // is compared with totalScrollRange.
        state = when {
            offset == 0 -> State.EXPANDED
            abs(offset) >= totalScrollRange -> State.COLLAPSED
            else -> State.SCROLLING
        }
    }
}
