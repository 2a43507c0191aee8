/*
 * Reserves a gap below each row in getItemOffsets and paints the divider into that gap in onDraw.
 * Both skip the last row and rows with no adapter position, so gaps and drawings line up. Nothing
 * is reserved or drawn until setDivider supplies a drawable.
 */
package app.quanonex.church.common.ui.recyclerview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws a divider below every row but the last, inset from the left and right edges.
 */
class DividerItemDecoration(@Suppress("UNUSED_PARAMETER") context: Context) : RecyclerView.ItemDecoration() {

    private var divider: Drawable? = null
    private var leftInset = 0
    private var rightInset = 0

    fun setDivider(divider: Drawable?) {
        this.divider = divider
    }

    fun setDividerLeftInset(inset: Int) {
        leftInset = inset
    }

    fun setDividerRightInset(inset: Int) {
        rightInset = inset
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: return
        val position = parent.getChildAdapterPosition(view)
        // The last row and rows without an adapter position get no gap.
        if (position == RecyclerView.NO_POSITION || position == state.itemCount - 1) return
        // A drawable with no intrinsic size reports -1, which is coerced to 0 so no gap is
        // reserved.
        outRect.set(0, 0, 0, divider.intrinsicHeight.coerceAtLeast(0))
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: return
        val left = parent.paddingLeft + leftInset
        val right = parent.width - parent.paddingRight - rightInset
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION || position == state.itemCount - 1) continue
            val params = child.layoutParams as RecyclerView.LayoutParams
            // The divider sits below the child's bottom margin and follows translationY, so it
            // moves with rows that animate in or out.
            val top = child.bottom + params.bottomMargin + child.translationY.toInt()
            divider.setBounds(left, top, right, top + divider.intrinsicHeight.coerceAtLeast(0))
            divider.draw(canvas)
        }
    }
}
