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
import app.quanonex.church.common.ui.recyclerview.EasyRecyclerView

class DonkeyRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : EasyRecyclerView(context, attrs, defStyleAttr) {

    /**
     * Show elevation which will match the current elevation of the toolbar if the recycler
     * view is under the toolbar.
     */
    var showElevationWhenScrollViewIsBelowToolbar = true

    /**
     * This is resolved on each scroll, so a replaced action bar is still picked up.
     */
    private val supportActionBar: ActionBar?
        get() = (this.activity as AppCompatActivity).supportActionBar

    /**
     * Kept as a set so a view added more than once gets one elevation update.
     */
    private var alternativeToolbars: Set<View> = setOf<View>()

    init {
        // onScrolled also fires with dx and dy of 0 after layout, which refreshes elevation
        // without a user scroll.
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                if (showElevationWhenScrollViewIsBelowToolbar) {
                    // A negative direction asks whether the list can still scroll up. Elevation
                    // appears only while items sit under the toolbar.
                    val elevation = if (this@DonkeyRecyclerView.canScrollVertically(-1)) {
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
        // Adds all passed views. Views already present are kept once.
        alternativeToolbars = alternativeToolbars.plus(view)
    }
}
