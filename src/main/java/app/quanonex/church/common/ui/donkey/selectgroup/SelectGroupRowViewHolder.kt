package app.quanonex.church.common.ui.donkey.selectgroup

import android.view.View

import app.quanonex.church.R
import app.quanonex.church.common.extension.widget.recyclerview.getString
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.model.Group

import kotlinx.android.synthetic.main.row_select_group.*

import url.FileUrl

/**
 * SelectGroupRowViewHolder binds one Group to a row.
 */
class SelectGroupRowViewHolder(
    override val containerView: View,
) : BetterViewHolder(containerView) {

    init {
        selectRowContainer.setOnClickListener {
            // Passes taps on the inner container to itemView's own click listener.
            itemView.callOnClick()
        }
    }

    fun updateWith(
        group: Group,
        fileUrl: (String) -> FileUrl
    ) {
        selectGroupRowThumbnailView.updateWith(group, fileUrl)
        selectGroupRowNameTextView.text = group.name
        selectGroupRowMembersTextView.text = getString(
            R.string.number_of_group_members,
            group.numberOfApprovedMembers
        )
        // GONE rather than INVISIBLE, so the check box takes no space in unselected rows.
        selectGroupRowCheckBox.visibility = if (group.isSelected) View.VISIBLE else View.GONE
    }
}
