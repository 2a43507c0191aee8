/*
 * The decoration reserves divider height below every event list item, then draws a divider in that
 * space only between two consecutive regular event rows. getItemOffsets creates the gap and onDraw
 * paints into it. The gap is first filled with the row's background colour, and then the divider
 * is drawn on top, inset from the left edge.
 */
package app.quanonex.church.events

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.backgroundColor
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.extension.android.fillRect

class EventItemDecoration(private val context: Context) : RecyclerView.ItemDecoration() {

    /**
     * If the drawable cannot be loaded, the field stays null, so no gap is reserved and nothing is
     * drawn.
     */
    private var _divider: Drawable? = ContextCompat.getDrawable(context, R.drawable.shape_list_divider)

    private val _dividerHeight get() = _divider?.intrinsicHeight ?: 0

    private fun createRect(left: Int, top: Int, right: Int, bottom: Int): Rect {
        return Rect(left, top, right, bottom)
    }

    /**
     * The rect is the item view's bounds grown by its margins, so the divider spans the full row
     * including the margin area.
     */
    private fun rowContentRectForItemView(itemView: View): Rect {
        val params = itemView.layoutParams as RecyclerView.LayoutParams
        val top = itemView.top - params.topMargin
        val bottom = itemView.bottom + params.bottomMargin
        return createRect(
                itemView.left - params.leftMargin,
                top,
                itemView.right + params.rightMargin,
                bottom
        )
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        // Every item gets this bottom offset, even where onDraw skips the divider, so section and
        // loading rows still keep the gap.
        outRect.bottom = _dividerHeight
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val adapterPosition = parent.getChildAdapterPosition(child)
            val viewHolder = parent.findViewHolderForAdapterPosition(adapterPosition)
            // This returns null when the next position has no laid-out holder, for example past
            // the last visible child, and in that case no divider is drawn.
            val nextViewHolder = parent.findViewHolderForAdapterPosition(adapterPosition + 1)
            // Only draw a divider between two regular event rows
            if (viewHolder is EventRowViewHolder && nextViewHolder != null
                    && nextViewHolder !is EventSectionViewHolder && nextViewHolder !is EventLoadingRowViewHolder) {
                val rowContentRect = rowContentRectForItemView(child)
                val top = rowContentRect.bottom
                val bottom = _dividerHeight + top
                val dividerColorRect = createRect(
                        rowContentRect.left,
                        top,
                        rowContentRect.right,
                        bottom
                )
                // A view with no background colour falls back to 0, which is fully transparent.
                canvas.fillRect(dividerColorRect, child.backgroundColor ?: 0)
                val dividerTop = rowContentRect.bottom
                val dividerBottom = _dividerHeight + dividerTop
                // The divider starts 72 dp, converted by the dp helper, to the right of the row's
                // left edge. For example, with 2 pixels per dp and a row at left 0, it begins at x
                // = 144.
                val dividerRect = createRect(
                        context.resources.dp(72) + rowContentRect.left,
                        dividerTop,
                        rowContentRect.right,
                        dividerBottom
                )
                _divider?.bounds = dividerRect
                _divider?.draw(canvas)
            }
        }
    }
}
