/*
 * Keeps a child view's bottom margin equal to how far a dependent bottom sheet has risen, minus a
 * corner radius and the status bar height.
 */
package app.quanonex.church.common.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.dimen
import app.quanonex.church.common.extension.android.activity
import app.quanonex.church.common.extension.android.statusBarHeight
import app.quanonex.church.common.extension.android.setMarginBottom

class CollapseBehavior<V : View>(context: Context, attrs: AttributeSet?) : CoordinatorLayout.Behavior<V>(context, attrs) {

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: V, bottomSheet: View): Boolean {
        val dependentViewTop = parent.height - bottomSheet.top - parent.activity.dimen(
            R.dimen.sheet_corner_radius
        ) - parent.activity.statusBarHeight
        // For example, a parent of 2000 px, a sheet top of 1400, a radius of 24 and a status bar
        // of 60 give 516. True is returned only when the margin changes, and missing margin params
        // count as 0.
        if (((child.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0) != dependentViewTop) {
            child.setMarginBottom(dependentViewTop)
            return true
        }
        return false
    }
}
