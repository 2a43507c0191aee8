/*
 * Holds the old and new lists and reports their sizes, leaving item comparison to subclasses.
 */
package app.quanonex.church.common.ui.recyclerview

import androidx.recyclerview.widget.DiffUtil

abstract class BetterDiffCallback<T>(
    val oldList: List<T>,
    val newList: List<T>
) : DiffUtil.Callback() {

    override fun getOldListSize() = this.oldList.size

    override fun getNewListSize() = this.newList.size
}
