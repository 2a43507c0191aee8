/*
 * Binds one Group into a row_select_group row: a thumbnail through the given URL builder, the
 * name, a formatted member count, and a check box shown only for selected groups. The view
 * properties look up their views by id on each access. Taps on the inner container are passed on
 * to the item view, so the row's own click handling runs.
 */
package app.quanonex.church.common.ui.donkey.selectgroup

import android.view.View

import app.quanonex.church.R
import app.quanonex.church.common.extension.widget.recyclerview.getString
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.model.Group

import android.widget.CheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import app.quanonex.church.common.ui.media.ThumbnailView
import com.google.android.material.textview.MaterialTextView
import com.bumptech.glide.load.model.GlideUrl

class SelectGroupRowViewHolder(
    val containerView: View,
) : BetterViewHolder(containerView) {

    // The views of row_select_group.
    private val selectRowContainer: ConstraintLayout get() = containerView.findViewById(R.id.selectRowContainer)
    private val selectGroupRowThumbnailView: ThumbnailView get() = containerView.findViewById(R.id.selectGroupRowThumbnailView)
    private val selectGroupRowNameTextView: MaterialTextView get() = containerView.findViewById(R.id.selectGroupRowNameTextView)
    private val selectGroupRowMembersTextView: MaterialTextView get() = containerView.findViewById(R.id.selectGroupRowMembersTextView)
    private val selectGroupRowCheckBox: CheckBox get() = containerView.findViewById(R.id.selectGroupRowCheckBox)

    init {
        selectRowContainer.setOnClickListener {
            // The inner container takes the touch, so callOnClick runs the item view's click
            // listener as if the row itself had been tapped.
            itemView.callOnClick()
        }
    }

    fun updateWith(
        group: Group,
        fileUrl: (String) -> GlideUrl?
    ) {
        selectGroupRowThumbnailView.updateWith(group, fileUrl)
        selectGroupRowNameTextView.text = group.name
        // Fills the number_of_group_members format string with the approved member count.
        selectGroupRowMembersTextView.text = getString(
            R.string.number_of_group_members,
            group.numberOfApprovedMembers
        )
        // GONE rather than INVISIBLE, so unselected rows keep no space for the check box.
        selectGroupRowCheckBox.visibility = if (group.isSelected) View.VISIBLE else View.GONE
    }
}
