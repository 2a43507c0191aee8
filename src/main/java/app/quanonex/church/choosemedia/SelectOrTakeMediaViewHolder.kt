package app.quanonex.church.choosemedia

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import app.quanonex.church.R
import app.quanonex.church.common.extension.widget.recyclerview.drawable
import app.quanonex.church.common.extension.widget.recyclerview.getString
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.model.LocalImage

/**
 * Binds an action row, such as take picture, select pictures or select videos, to an icon and a
 * localized title. Both are chosen from the row's LocalImage name and the multiple-selection flag.
 */
class SelectOrTakeMediaViewHolder(val containerView: View) : BetterViewHolder(containerView) {

    fun updateWith(localImage: LocalImage, allowMultipleSelection: Boolean) {
        // Take picture is checked first. Any name that is neither take picture nor select video,
        // including one matching no constant, falls through to the pictures icon.
        val drawable = when {
            localImage.isTakePicture -> R.drawable.ic_camera_filled
            localImage.isSelectVideo -> R.drawable.ic_play
            else -> R.drawable.ic_pictures
        }
        containerView.findViewById<AppCompatImageView>(R.id.rowSelectOrTakeMediaImageButton)
            .setImageDrawable(this.drawable(drawable))
        val title = when {
            localImage.isTakePicture -> getString(R.string.take_a_picture)
            localImage.isSelectVideo -> getString(R.string.select_videos)
            // The flag only changes the title for rows that are neither take picture nor select
            // video. For example, true gives select_pictures and false gives select_a_picture.
            allowMultipleSelection -> getString(R.string.select_pictures)
            else -> getString(R.string.select_a_picture)
        }
        containerView.findViewById<TextView>(R.id.rowSelectOrTakeMediaTextView).text = title
    }
}
