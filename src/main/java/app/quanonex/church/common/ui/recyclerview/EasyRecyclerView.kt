package app.quanonex.church.common.ui.recyclerview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.quanonex.church.R

/**
 * A RecyclerView whose rows are grouped in sections and addressed by IndexPath(row, section).
 * A section gets a header row when the data source names a header layout (viewTypeForSection) or a
 * title for it (titleForHeaderInSection; shown in the default header layout).
 * The data source is read again only on notifyDataSetChanged() (and when a data source or delegate
 * is assigned).
 */
open class EasyRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : BaseRecyclerView(context, attrs, defStyle) {

    interface DataSource {

        fun numberOfSections(recyclerView: EasyRecyclerView): Int = 1

        fun numberOfRowsInSection(recyclerView: EasyRecyclerView, section: Int): Int

        /**
         * The returned value is the layout resource inflated for the row.
         */
        fun viewTypeForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Int

        /**
         * Stable ids are on only when aggressive recycling is off; then this must be overridden.
         */
        fun stableIdForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Long {
            throw NotImplementedError("stableIdForRow not implemented.")
        }

        fun viewHolderForItemView(
            recyclerView: EasyRecyclerView,
            itemView: View,
            viewType: Int
        ): BetterViewHolder

        /**
         * The layout resource of the section headers; 0 gives no headers (unless a section has a
         * title).
         */
        fun viewTypeForSection(recyclerView: EasyRecyclerView): Int = 0

        fun stableIdForSectionHeader(recyclerView: EasyRecyclerView, section: Int): Long {
            throw NotImplementedError("stableIdForSectionHeader not implemented.")
        }

        fun viewHolderForSectionView(recyclerView: EasyRecyclerView, itemView: View): BetterViewHolder =
            BetterViewHolder(itemView)

        fun titleForHeaderInSection(section: Int): String? = null
    }

    interface Delegate {

        fun prepareViewHolderForDisplay(
            recyclerView: EasyRecyclerView,
            viewHolder: BetterViewHolder,
            indexPath: IndexPath
        ) {
        }

        fun prepareSectionViewForDisplay(
            recyclerView: EasyRecyclerView,
            viewHolder: BetterViewHolder,
            section: Int
        ) {
        }

        fun prepareViewHolderForReuse(
            recyclerView: EasyRecyclerView,
            viewHolder: BetterViewHolder
        ) {
        }

        fun onRowSelected(
            recyclerView: EasyRecyclerView,
            viewHolder: BetterViewHolder,
            indexPath: IndexPath
        ) {
        }
    }

    /** One adapter position: a section's header (row == null) or a row. */
    private class Item(val section: Int, val row: Int?)

    /**
     * A data source or delegate may be set before it can answer (a view holder setting itself in
     * its init), so the rows are read when the list next asks for them.
     */
    var dataSource: DataSource? = null
        set(value) {
            field = value
            stale = true
            adapter?.notifyDataSetChanged()
        }

    var delegate: Delegate? = null
        set(value) {
            field = value
            stale = true
            adapter?.notifyDataSetChanged()
        }

    private var stale = false
    private var items: List<Item> = emptyList()
        get() { if (stale) load(); return field }
    private var rowCounts: List<Int> = emptyList()
        get() { if (stale) load(); return field }
    private val sectionViewTypes = mutableSetOf<Int>()

    init {
        initialise(attrs, Adapter())
    }

    /**
     * Reads the sections and rows from the data source again and rebinds every row.
     */
    fun notifyDataSetChanged() {
        load()
        adapter?.notifyDataSetChanged()
    }

    private fun load() {
        stale = false
        val dataSource = dataSource
        val newItems = mutableListOf<Item>()
        val newRowCounts = mutableListOf<Int>()
        if (dataSource != null) {
            val hasHeaderLayout = dataSource.viewTypeForSection(this) != 0
            for (section in 0 until dataSource.numberOfSections(this)) {
                if (hasHeaderLayout || dataSource.titleForHeaderInSection(section) != null) {
                    newItems.add(Item(section, null))
                }
                val rows = dataSource.numberOfRowsInSection(this, section)
                newRowCounts.add(rows)
                for (row in 0 until rows) newItems.add(Item(section, row))
            }
        }
        items = newItems
        rowCounts = newRowCounts
    }

    fun numberOfRowsInSection(section: Int): Int = rowCounts.getOrNull(section) ?: 0

    fun isSectionHeader(position: Int): Boolean = items.getOrNull(position)?.row == null

    fun indexPathForPosition(position: Int): IndexPath? =
        items.getOrNull(position)?.let { item -> item.row?.let { IndexPath(it, item.section) } }

    fun positionForIndexPath(indexPath: IndexPath): Int =
        items.indexOfFirst { it.section == indexPath.section && it.row == indexPath.row }

    /**
     * Scrolls to the row; a row past the end of its section scrolls to the section's last row.
     */
    fun scrollTo(indexPath: IndexPath, animated: Boolean) {
        if (items.isEmpty()) return
        val inSection = items.indices.filter { items[it].section == indexPath.section }
        val position = positionForIndexPath(indexPath).takeIf { it >= 0 }
            ?: inSection.lastOrNull()
            ?: (items.size - 1)
        if (animated) smoothScrollToPosition(position) else scrollToPosition(position)
    }

    inner class Adapter : RecyclerView.Adapter<BetterViewHolder>() {

        override fun getItemCount(): Int = items.size

        override fun getItemId(position: Int): Long {
            val dataSource = dataSource ?: return super.getItemId(position)
            val item = items[position]
            val row = item.row
            return if (row == null) dataSource.stableIdForSectionHeader(this@EasyRecyclerView, item.section)
            else dataSource.stableIdForRow(this@EasyRecyclerView, IndexPath(row, item.section))
        }

        override fun getItemViewType(position: Int): Int {
            val dataSource = dataSource ?: return 0
            val item = items[position]
            val row = item.row
            return if (row == null) {
                val viewType = dataSource.viewTypeForSection(this@EasyRecyclerView)
                    .takeIf { it != 0 } ?: R.layout.row_easy_recycler_view_section
                sectionViewTypes.add(viewType)
                viewType
            } else {
                dataSource.viewTypeForRow(this@EasyRecyclerView, IndexPath(row, item.section))
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BetterViewHolder {
            val itemView = LayoutInflater.from(context).inflate(viewType, parent, false)
            val dataSource = dataSource!!
            if (viewType in sectionViewTypes) {
                return dataSource.viewHolderForSectionView(this@EasyRecyclerView, itemView)
            }
            val viewHolder = dataSource.viewHolderForItemView(this@EasyRecyclerView, itemView, viewType)
            viewHolder.setOnClickListener {
                // Read at click time, because the holder is rebound to other rows.
                val indexPath = indexPathForPosition(viewHolder.bindingAdapterPosition)
                if (indexPath != null) {
                    delegate?.onRowSelected(this@EasyRecyclerView, viewHolder, indexPath)
                }
            }
            return viewHolder
        }

        override fun onBindViewHolder(holder: BetterViewHolder, position: Int) {
            val item = items[position]
            val row = item.row
            if (row == null) {
                // Headers span every column of a staggered grid.
                (holder.itemView.layoutParams as? StaggeredGridLayoutManager.LayoutParams)?.isFullSpan = true
                val title = dataSource?.titleForHeaderInSection(item.section)
                if (title != null) {
                    (holder.itemView.findViewById<TextView>(R.id.sectionTitle)
                        ?: holder.itemView as? TextView)?.text = title
                }
                delegate?.prepareSectionViewForDisplay(this@EasyRecyclerView, holder, item.section)
            } else {
                delegate?.prepareViewHolderForDisplay(this@EasyRecyclerView, holder, IndexPath(row, item.section))
            }
            holder.prepareForDisplay()
        }

        override fun onViewRecycled(holder: BetterViewHolder) {
            delegate?.prepareViewHolderForReuse(this@EasyRecyclerView, holder)
            holder.prepareForReuse()
        }
    }
}
