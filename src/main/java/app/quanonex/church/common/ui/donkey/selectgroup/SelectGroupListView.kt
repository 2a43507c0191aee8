package app.quanonex.church.common.ui.donkey.selectgroup

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewAnimationUtils
import android.widget.FrameLayout

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.extension.android.locationOnScreen as pointOnScreen
import app.quanonex.church.common.extension.android.setMarginBottom
import app.quanonex.church.common.extension.android.setMarginEnd
import app.quanonex.church.common.extension.android.setMarginStart
import app.quanonex.church.common.extension.android.setMarginTop
import app.quanonex.church.common.extension.android.animation.addOnAnimationEndListener
import app.quanonex.church.common.extension.android.animation.addOnAnimationStartListener
import app.quanonex.church.common.extension.android.animation.alphaAnimator
import app.quanonex.church.common.ui.recyclerview.BetterDiffCallback
import app.quanonex.church.common.ui.recyclerview.BetterRecyclerView
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.model.Group
import app.quanonex.church.model.Position


import kotlin.math.hypot

import com.bumptech.glide.load.model.GlideUrl

class SelectGroupListView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr),
    BetterRecyclerView.DataSource,
    BetterRecyclerView.Delegate {

    interface Delegate {
        fun onSelectGroupListViewHidden() { }
        fun onShowSelectGroupListView() { }
    }

    var delegate: Delegate? = null

    var selectedGroup: Group? = null
        set(newValue) {
            field = newValue
            updateRecyclerView()
        }

    private var previousGroups: List<Group> = emptyList()

    /**
     * Starts as the same empty list as previousGroups, so the first diff runs from empty to empty.
     */
    var groups: List<Group> = previousGroups
        set(newValue) {
            field = newValue
            updateRecyclerView()
        }

    var onGroupSelected: ((Group) -> Unit)? = null

    var fileUrl: ((String) -> GlideUrl)? = null

    private val duration = 300L
    private var animationCenterX = 0
    private var animationCenterY = 0

    // The views of select_group_list_view.
    private val selectGroupListContainer: View get() = findViewById(R.id.selectGroupListContainer)
    private val selectGroupDismissView: View get() = findViewById(R.id.selectGroupDismissView)
    private val selectGroupRecyclerview: BetterRecyclerView get() = findViewById(R.id.selectGroupRecyclerview)

    init {
        addSubview(R.layout.select_group_list_view)
        visibility = INVISIBLE
        selectGroupListContainer.clipToOutline = true
        selectGroupDismissView.setOnClickListener { hide() }
        selectGroupRecyclerview.dataSource = this
        selectGroupRecyclerview.delegate = this
    }

    fun show(selectGroupButtonView: SelectGroupButtonView, touchDownPosition: Position) {
        delegate?.onShowSelectGroupListView()
        updateRecyclerView()

        val location = selectGroupButtonView.pointOnScreen
        val buttonLeft = location.x
        val buttonRight = buttonLeft + selectGroupButtonView.containerWidth
        val touchX = touchDownPosition.x.toInt()
        val buttonContainsTouch = buttonLeft <= touchX && touchX <= buttonRight

        // The container's diagonal, so a circle centred anywhere inside it covers the whole
        // container. For example, 300 by 400 gives a radius of 500. It uses the size at call time.
        val radius = hypot(selectGroupListContainer.width.toDouble(), selectGroupListContainer.height.toDouble()).toFloat()
        // Reveal from the touch point when it lies within the button, else from the left edge
        animationCenterX = if (buttonContainsTouch) touchX else 0
        // The container's top margin is set to the button's screen y, so half the button height
        // puts the centre on the button's middle line. A 48 px button gives 24.
        animationCenterY = selectGroupButtonView.height / 2

        selectGroupListContainer.setMarginTop(location.y)
        // Copies the button's side margins so the list lines up with the button. Any other layout
        // params type gives 0.
        selectGroupListContainer.setMarginStart(selectGroupButtonView.layoutParams.run { (this as? MarginLayoutParams)?.marginStart } ?: 0)
        selectGroupListContainer.setMarginEnd(selectGroupButtonView.layoutParams.run { (this as? MarginLayoutParams)?.marginEnd } ?: 0)
        selectGroupListContainer.setMarginBottom(dp(72))

        visibility = VISIBLE

        selectGroupDismissView.alphaAnimator(1f)
            .setDuration(duration)
            .start()

        ViewAnimationUtils.createCircularReveal(
            selectGroupListContainer,
            animationCenterX,
            animationCenterY,
            0f,
            radius
        )
            .addOnAnimationStartListener {
                // The container only becomes visible once the reveal starts. hide leaves it GONE.
                selectGroupListContainer.visibility = VISIBLE
            }
            .setDuration(duration)
            .start()
    }

    private fun updateRecyclerView() {
        selectGroupRecyclerview.notifyDataSetChanged(
            DiffCallback(previousGroups, groups)
        )
        // Storing the list just diffed means the next update compares against what the recycler
        // view shows now.
        previousGroups = groups
    }

    fun hide() {
        val radius = hypot(selectGroupListContainer.width.toDouble(), selectGroupListContainer.height.toDouble()).toFloat()

        selectGroupDismissView.alphaAnimator(0f)
            .setDuration(duration)
            .start()

        // The collapse always shrinks toward the container's top-left corner, whatever point show
        // revealed from.
        ViewAnimationUtils.createCircularReveal(
            selectGroupListContainer,
            0,
            0,
            radius,
            0f
        )
            .addOnAnimationEndListener {
                // Runs only after the collapse ends. Both views are hidden first, then the
                // delegate is told.
                selectGroupListContainer.visibility = GONE
                visibility = INVISIBLE
                delegate?.onSelectGroupListViewHidden()
            }
            .setDuration(duration)
            .start()
    }

    override fun numberOfRows(recyclerView: BetterRecyclerView): Int {
        return groups.size
    }

    override fun viewTypeForRow(recyclerView: BetterRecyclerView, position: Int): Int {
        return R.layout.row_select_group
    }

    override fun viewHolderForItemView(
        recyclerView: BetterRecyclerView,
        itemView: View,
        viewType: Int
    ): SelectGroupRowViewHolder {
        return SelectGroupRowViewHolder(itemView)
    }

    override fun onRowSelected(
        recyclerView: BetterRecyclerView,
        viewHolder: BetterViewHolder,
        position: Int
    ) {
        // Out-of-range positions are ignored.
        val group = groups.getOrNull(position) ?: return
        onGroupSelected?.invoke(group)
        // The callback receives the group before the collapse starts.
        hide()
    }

    override fun prepareViewHolderForDisplay(
        recyclerView: BetterRecyclerView,
        viewHolder: BetterViewHolder,
        position: Int
    ) {
        val group = groups.getOrNull(position) ?: return
        // The row is not bound until fileUrl is set.
        val fileUrl = fileUrl ?: return
        (viewHolder as SelectGroupRowViewHolder).updateWith(group, fileUrl)
    }

    override fun stableIdForRow(recyclerView: BetterRecyclerView, position: Int): Long {
        // The id comes from the group's hashCode. A position outside the list gets 0.
        return groups.getOrNull(position)?.hashCode()?.toLong() ?: 0L
    }

    inner class DiffCallback(
        oldList: List<Group>,
        newList: List<Group>
    ) : BetterDiffCallback<Group>(oldList, newList) {

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Rows match by _id alone. A position outside either list yields null, and two nulls
            // count as the same.
            return oldList.getOrNull(oldItemPosition)?._id == newList.getOrNull(newItemPosition)?._id
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldGroup = oldList.getOrNull(oldItemPosition)
            val newGroup = newList.getOrNull(newItemPosition)
            // Compares only the fields that a row displays.
            return oldGroup?.image == newGroup?.image
                    && oldGroup?.name == newGroup?.name
                    && oldGroup?.numberOfApprovedMembers == newGroup?.numberOfApprovedMembers
                    && oldGroup?.isSelected == newGroup?.isSelected
        }
    }
}
