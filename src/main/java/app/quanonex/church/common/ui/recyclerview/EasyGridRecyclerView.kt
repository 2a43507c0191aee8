/*
 * Sets up an EasyRecyclerView as a grid from XML attributes: it picks a uniform or a staggered
 * layout manager, sets the column count, and adds a matching spacing decoration. Both managers
 * share the LayoutManager interface, which maps an IndexPath's row to a grid column and row for
 * first/last checks. numberOfColumns forwards to whichever manager is installed, so init must
 * install the manager before assigning it.
 */
package app.quanonex.church.common.ui.recyclerview

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.quanonex.church.R

open class EasyGridRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : EasyRecyclerView(context, attrs, defStyleAttr) {

    /**
     * The setter pushes the value into the manager's spanCount; with any other layout manager only
     * the field changes.
     */
    var numberOfColumns: Int = 1
        set(value) {
            field = value
            val lm = layoutManager
            when (lm) {
                is UniformGridLayoutManager -> lm.numberOfColumns = value
                is AsymmetricGridLayoutManager -> lm.numberOfColumns = value
            }
        }

    init {
        // Defaults apply when attrs is null: uniform grid, one column, no spacing.
        var isAsymmetric = false
        var numberOfColumns = 1
        var interItemSpacing = 0
        attrs?.let {
            val a = context.theme.obtainStyledAttributes(attrs, R.styleable.EasyGridRecyclerView, 0, 0)
            // Indices into R.styleable.EasyGridRecyclerView
            isAsymmetric = a.getBoolean(1, false)
            numberOfColumns = a.getInt(2, 1)
            interItemSpacing = a.getDimensionPixelOffset(0, 0)
            a.recycle()
        }
        // The manager is installed first so the next line's setter reaches its spanCount.
        this.layoutManager = if (isAsymmetric) AsymmetricGridLayoutManager() else UniformGridLayoutManager()
        this.numberOfColumns = numberOfColumns
        this.addItemDecoration(if (isAsymmetric) AsymmetricSpacingItemDecoration(interItemSpacing) else DefaultSpacingItemDecoration(interItemSpacing))
    }

    /**
     * The initial span count of 3 is replaced by init's numberOfColumns assignment.
     */
    inner class UniformGridLayoutManager : GridLayoutManager(context, 3), EasyGridRecyclerView.LayoutManager {
        var numberOfColumns: Int
            get() = this.spanCount
            set(value) { this.spanCount = value }

        init {
            this.setSpanSizeLookup(object : SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Use full width for section headers
                    return if (isSectionHeader(position)) numberOfColumns else 1
                }
            })
        }
        override fun isAutoMeasureEnabled(): Boolean = true
        override fun numberOfGridColumnsInSection(section: Int) = numberOfColumns
        /**
         * Ceiling division: 7 rows in 3 columns gives 6 / 3 + 1 = 3 grid rows; an empty section
         * gives -1 / 3 + 1 = 1.
         */
        override fun numberOfGridRowsInSection(section: Int) = (numberOfRowsInSection(section) - 1) / numberOfColumns + 1
    }

    inner class AsymmetricGridLayoutManager : StaggeredGridLayoutManager(3, RecyclerView.VERTICAL), EasyGridRecyclerView.LayoutManager {
        var numberOfColumns: Int
            get() = this.spanCount
            set(value) { this.spanCount = value }
        override fun isAutoMeasureEnabled() = true
        override fun numberOfGridColumnsInSection(section: Int) = numberOfColumns
        override fun numberOfGridRowsInSection(section: Int) = (numberOfRowsInSection(section) - 1) / numberOfColumns + 1
    }

    interface LayoutManager {
        fun numberOfGridColumnsInSection(section: Int): Int
        fun numberOfGridRowsInSection(section: Int): Int

        /**
         * Row 7 with 3 columns lands in column 1, and gridRowForIndexPath puts it in grid row 2.
         */
        fun gridColumnForIndexPath(indexPath: IndexPath): Int {
            return indexPath.row % numberOfGridColumnsInSection(indexPath.section)
        }

        fun gridRowForIndexPath(indexPath: IndexPath): Int {
            return indexPath.row / numberOfGridColumnsInSection(indexPath.section)
        }

        fun isInFirstColumn(indexPath: IndexPath) = gridColumnForIndexPath(indexPath) ==  0
        fun isInLastColumn(indexPath: IndexPath) = gridColumnForIndexPath(indexPath) == numberOfGridColumnsInSection(indexPath.section) - 1
        fun isInFirstRow(indexPath: IndexPath) = gridRowForIndexPath(indexPath) == 0
        /**
         * Relies on the manager's numberOfGridRowsInSection, so it matches the ceiling count
         * above.
         */
        fun isInLastRow(indexPath: IndexPath) = gridRowForIndexPath(indexPath) == numberOfGridRowsInSection(indexPath.section) - 1
    }

    class DefaultSpacingItemDecoration(var interItemSpacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            // Only an EasyRecyclerView parent gets spacing; other parents keep whatever super set.
            if (parent !is EasyRecyclerView)
                return
            // Each side gets the full spacing, so neighbouring items sit two spacings apart while
            // outer edges get one.
            outRect.set(this.interItemSpacing, this.interItemSpacing, this.interItemSpacing, this.interItemSpacing)
        }
    }

    class AsymmetricSpacingItemDecoration(var interItemSpacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            if (parent !is EasyRecyclerView)
                return
            // Views with the sectionTitle id get no added offsets here.
            if (view.id != R.id.sectionTitle)
                outRect.set(this.interItemSpacing, this.interItemSpacing, this.interItemSpacing, this.interItemSpacing)
        }
    }
}
