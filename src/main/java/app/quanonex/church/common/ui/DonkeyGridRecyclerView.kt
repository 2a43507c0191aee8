package app.quanonex.church.common.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.dimen
import app.quanonex.church.common.extension.android.activity
import app.quanonex.church.common.ui.recyclerview.EasyGridRecyclerView

class DonkeyGridRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : EasyGridRecyclerView(context, attrs, defStyleAttr) {

    /**
     * Show elevation which will match the current elevation of the toolbar if the recycler
     * view is under the toolbar.
     */
    var showElevationWhenScrollViewIsBelowToolbar = true

    /**
     * This is looked up on every scroll rather than cached, so it reflects the activity's current
     * action bar.
     */
    private val supportActionBar: ActionBar?
        get() = (this.activity as AppCompatActivity).supportActionBar

    /**
     * A set, so registering the same view twice updates it only once.
     */
    private var alternativeToolbars: Set<View> = setOf<View>()

    init {
        // RecyclerView also calls onScrolled with dx and dy of 0 after a layout changes the
        // visible range.
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                if (showElevationWhenScrollViewIsBelowToolbar) {
                    // canScrollVertically(-1) is true once content is scrolled off the top, so
                    // toolbars stay flat while the list is at the top.
                    val elevation = if (this@DonkeyGridRecyclerView.canScrollVertically(-1)) {
                        dimen(R.dimen.toolbar_elevation).toFloat()
                    } else {
                        0f
                    }

                    // Set the elevation of the actionbar to the elevation value
                    supportActionBar?.elevation = elevation

                    // Set the elevation of the other toolbars as well
                    for (toolbar in alternativeToolbars) {
                        toolbar.elevation = elevation
                    }
                }
            }
        })
    }

    fun addAlternativeToolbars(vararg view: View) {
        // Every passed view is added and duplicates are dropped.
        alternativeToolbars = alternativeToolbars.plus(view)
    }
}
