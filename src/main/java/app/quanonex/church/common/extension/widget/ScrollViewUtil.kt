/*
 * Tells whether a NestedScrollView's first child is taller than its padded height.
 */
package app.quanonex.church.common.extension.widget

import androidx.core.widget.NestedScrollView

@Suppress("MemberVisibilityCanBePrivate")
val NestedScrollView.canScroll: Boolean
    get() = getChildAt(0)?.let { childView ->
        val heightDiff = (height - (paddingTop + childView.height + paddingBottom))
        // Height 500, paddings 10 each, child 600 gives 500 - 620 = -120, so true; no child gives
        // false.
        if (heightDiff < 0) true else false
    } ?: false
