/*
 * Gives row holders empty hooks that the adapter calls after binding and on recycling, plus click
 * wrappers on itemView. A long click is always consumed, even with a null listener, and
 * hasOnLongClickListener tracks the last listener passed.
 */
package app.quanonex.church.common.ui.recyclerview

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class BetterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private var longClickListener: ((view: View) -> Unit)? = null

    open fun prepareForDisplay() {}
    open fun prepareForReuse() { }
    open fun setOnClickListener(listener: ((view: View) -> Unit)?) {
        // Even a null listener installs a handler, which makes itemView clickable.
        itemView.setOnClickListener { view -> listener?.invoke(view) }
    }

    open fun setOnLongClickListener(longClickListener: ((view: View) -> Unit)?) {
        this.longClickListener = longClickListener
        itemView.setOnLongClickListener { view ->
            longClickListener?.invoke(view)
            true
        }
    }

    val hasOnLongClickListener: Boolean
        get() = this.longClickListener !== null

}
