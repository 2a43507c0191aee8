/*
 * Binds one group member row. updateWith fills the thumbnail, the first-name label and both delete
 * buttons from a User. prepareForReuse hides the label and the image delete button before the row
 * is recycled. setOnClickListener sends taps on both delete buttons to the same listener. Views
 * are looked up by id on every call rather than cached.
 */
package app.quanonex.church.addgroupmember

import android.view.View

import androidx.appcompat.widget.AppCompatImageButton

import app.quanonex.church.R
import app.quanonex.church.common.extension.widget.recyclerview.getString
import app.quanonex.church.common.ui.media.ThumbnailView
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.model.User

import com.bumptech.glide.load.model.GlideUrl
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

class GroupMemberRowViewHolder(
    val containerView: View
) : BetterViewHolder(containerView) {

    override fun prepareForReuse() {
        super.prepareForReuse()
        containerView.findViewById<ThumbnailView>(R.id.groupMemberThumbnailView).prepareForReuse()
        containerView.findViewById<AppCompatImageButton>(R.id.deleteGroupMemberImageButton).visibility = View.GONE
        containerView.findViewById<MaterialTextView>(R.id.textView).visibility = View.GONE
    }

    fun updateWith(user: User, fileUrl: (String) -> GlideUrl?) {
        containerView.findViewById<ThumbnailView>(R.id.groupMemberThumbnailView).updateWith(user, fileUrl)
        // The label must be set before the two content descriptions below, because they are built
        // from its current text rather than from user.firstName directly.
        containerView.findViewById<MaterialTextView>(R.id.textView).text = user.firstName
        containerView.findViewById<MaterialTextView>(R.id.textView).visibility = View.VISIBLE
        containerView.findViewById<MaterialButton>(R.id.deleteGroupMemberButton).contentDescription =
            getString(R.string.delete_as_group_member, containerView.findViewById<MaterialTextView>(R.id.textView).text)
        containerView.findViewById<AppCompatImageButton>(R.id.deleteGroupMemberImageButton).contentDescription =
            getString(R.string.delete_as_group_member, containerView.findViewById<MaterialTextView>(R.id.textView).text)
        containerView.findViewById<AppCompatImageButton>(R.id.deleteGroupMemberImageButton).visibility = View.VISIBLE
    }

    /**
     * A null listener still installs wrappers on both delete buttons, which then invoke nothing.
     * The listener receives the tapped button, not the row.
     */
    override fun setOnClickListener(listener: ((View) -> Unit)?) {
        super.setOnClickListener(listener)
        containerView.findViewById<MaterialButton>(R.id.deleteGroupMemberButton)
            .setOnClickListener { view -> listener?.invoke(view) }
        containerView.findViewById<AppCompatImageButton>(R.id.deleteGroupMemberImageButton)
            .setOnClickListener { view -> listener?.invoke(view) }
    }
}
