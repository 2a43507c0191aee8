/*
 * Runs a list through two callback interfaces: DataSource supplies row count, layout resource,
 * optional stable ids and view holders, and Delegate reacts to bind, recycle and selection. The
 * inner Adapter, created and installed at construction, reads both properties on every call, so
 * they can be set later. dataSource must be set before the first row is created. Data changes
 * reach the list through notifyItemChanged, a DiffUtil callback, or reset.
 */
package app.quanonex.church.common.ui.recyclerview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

class BetterRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : BaseRecyclerView(context, attrs, defStyle) {

    interface DataSource {

        fun numberOfRows(recyclerView: BetterRecyclerView): Int

        /*
            The returned value is used as the layout resource inflated for the row.
         */
        fun viewTypeForRow(recyclerView: BetterRecyclerView, index: Int): Int

        /**
         * The adapter's getItemId calls this whenever a data source is set, so a data source must
         * override it to use stable ids.
         */
        fun stableIdForRow(recyclerView: BetterRecyclerView, index: Int): Long {
            throw NotImplementedError("stableIdForRow not implemented.")
        }

        fun viewHolderForItemView(
            recyclerView: BetterRecyclerView,
            itemView: View,
            viewType: Int
        ): BetterViewHolder
    }

    interface Delegate {

        fun prepareViewHolderForDisplay(
            recyclerView: BetterRecyclerView,
            viewHolder: BetterViewHolder,
            index: Int
        ) {
        }

        fun prepareViewHolderForReuse(
            recyclerView: BetterRecyclerView,
            viewHolder: BetterViewHolder
        ) {
        }

        fun onRowSelected(
            recyclerView: BetterRecyclerView,
            viewHolder: BetterViewHolder,
            index: Int
        ) {
        }
    }

    var dataSource: DataSource? = null
    var delegate: Delegate? = null

    init {
        initialise(attrs, Adapter())
    }

    fun notifyItemChanged(position: Int) = adapter?.notifyItemChanged(position)

    /**
     * The diff runs on the calling thread, and the data source must already report the new rows
     * when the updates are sent. With no adapter, nothing happens.
     */
    fun notifyDataSetChanged(diffCallback: DiffUtil.Callback) {
        val adapter = adapter ?: return

        val diffResult = DiffUtil.calculateDiff(diffCallback)
        diffResult.dispatchUpdatesTo(adapter)
    }

    fun reset() {
        // Swapping the adapter for itself with true recycles every holder, so prepareForReuse runs
        // and all rows are bound again.
        swapAdapter(adapter, true)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        /*
        Over-scrolling is only enabled when the content is larger than the view.
        */

        val canBeScrolled = computeVerticalScrollRange() > height

        overScrollMode =
                if (canBeScrolled) View.OVER_SCROLL_ALWAYS
                else View.OVER_SCROLL_NEVER
    }

    inner class Adapter : RecyclerView.Adapter<BetterViewHolder>() {

        override fun getItemId(position: Int) =
            this@BetterRecyclerView.dataSource?.stableIdForRow(this@BetterRecyclerView, position)
                ?: super.getItemId(position)

        override fun getItemViewType(position: Int) =
            this@BetterRecyclerView.dataSource?.viewTypeForRow(this@BetterRecyclerView, position)
                ?: 0

        override fun onBindViewHolder(holder: BetterViewHolder, index: Int) {
            delegate?.prepareViewHolderForDisplay(this@BetterRecyclerView, holder, index)
            holder.prepareForDisplay()
        }

        /**
         * The view type is inflated as a layout resource, so viewTypeForRow must return a layout
         * id.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BetterViewHolder {
            val contentView =
                LayoutInflater.from(this@BetterRecyclerView.getContext()).inflate(
                    viewType,
                    parent,
                    false
                )
            val viewHolder =
                this@BetterRecyclerView.dataSource!!.viewHolderForItemView(this@BetterRecyclerView, contentView, viewType)

            viewHolder.setOnClickListener {
                // The position is read at click time so it follows moves, and it is NO_POSITION
                // while the row is being removed, in which case the click is ignored.
                val position = viewHolder.adapterPosition

                if (position != RecyclerView.NO_POSITION) {
                    this@BetterRecyclerView.delegate?.onRowSelected(this@BetterRecyclerView, viewHolder, position)
                }
            }

            return viewHolder
        }

        override fun onViewRecycled(holder: BetterViewHolder) {
            // The delegate is called before the holder's own hook, both on binding and on
            // recycling.
            delegate?.prepareViewHolderForReuse(this@BetterRecyclerView, holder)
            holder.prepareForReuse()
        }

        override fun getItemCount(): Int {
            val dataSource = this@BetterRecyclerView.dataSource

            return if (dataSource != null) {
                dataSource.numberOfRows(this@BetterRecyclerView)
            } else {
                0
            }
        }
    }
}
