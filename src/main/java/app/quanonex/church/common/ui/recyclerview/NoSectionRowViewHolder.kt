package app.quanonex.church.common.ui.recyclerview

import android.view.View
import android.view.ViewGroup

/**
 * Holder for a section header that is not shown: its view takes no space.
 */
class NoSectionRowViewHolder(itemView: View) : BetterViewHolder(itemView) {

    init {
        itemView.visibility = View.GONE
        itemView.layoutParams = (itemView.layoutParams ?: ViewGroup.LayoutParams(0, 0)).apply {
            width = 0
            height = 0
        }
    }
}
