/*
 * Binds one grid cell to a LocalImageOrVideo. It loads the thumbnail through the Glide extension
 * and shows a duration label and play icon for videos only. It also draws a checkbox and overlay
 * for the checked state. Every visual is set explicitly on each call, so a recycled holder never
 * shows state from its previous item. Views are looked up with findViewById on every bind instead
 * of being cached.
 */
package app.quanonex.church.choosemedia

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.colorStateList
import app.quanonex.church.common.extension.android.activity
import app.quanonex.church.common.extension.datetime.formatPeriod
import app.quanonex.church.common.extension.glide.loadLocalImageOrVideo
import app.quanonex.church.common.extension.widget.recyclerview.context
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.model.LocalImageOrVideo
import app.quanonex.church.model.LocalVideo
import com.google.android.material.textview.MaterialTextView
import org.joda.time.Duration

class LocalImageOrVideoViewHolder(val containerView: View) : BetterViewHolder(containerView) {

    fun updateWith(localImageOrVideo: LocalImageOrVideo, showCheckBox: Boolean, isChecked: Boolean) {
        val pictureImageView = containerView.findViewById<AppCompatImageView>(R.id.pictureImageView)
        pictureImageView.loadLocalImageOrVideo(localImageOrVideo)

        // isVideo alone decides the duration text, the duration visibility and the play icon.
        val isVideo = (localImageOrVideo is LocalVideo)
        containerView.findViewById<MaterialTextView>(R.id.durationTextView).text =
            if (isVideo) {
                val videoOrImage = (localImageOrVideo as LocalVideo)
                // Joda's Duration(long) reads the value as milliseconds, so a duration of 90000
                // means 90 seconds before formatting.
                val duration = Duration(videoOrImage.duration)
                duration.formatPeriod()
            } else null

        containerView.findViewById<MaterialTextView>(R.id.durationTextView).visibility =
            if (isVideo) View.VISIBLE else View.GONE
        containerView.findViewById<AppCompatImageView>(R.id.playImageView).visibility =
            if (isVideo) View.VISIBLE else View.GONE

        // The drawable is chosen from isChecked even when showCheckBox hides the view, so toggling
        // visibility later shows the right state.
        val checkBoxDrawable = ContextCompat.getDrawable(
            context, if (isChecked) R.drawable.ic_checkbox_checked else R.drawable.ic_checkbox
        )
        containerView.findViewById<AppCompatImageView>(R.id.checkBoxImageView).visibility =
            if (showCheckBox) View.VISIBLE else View.GONE
        containerView.findViewById<AppCompatImageView>(R.id.checkBoxImageView).setImageDrawable(checkBoxDrawable)
        // Throws if the context cannot be resolved to an activity. The tint is churchSpecificColor
        // when checked and white otherwise.
        containerView.findViewById<AppCompatImageView>(R.id.checkBoxImageView).imageTintList =
            context.activity!!.colorStateList(
                if (isChecked) R.color.churchSpecificColor else R.color.white
            )
        // The white circle backs the tinted checked icon. It is cleared to null when unchecked so
        // it does not persist across binds.
        containerView.findViewById<AppCompatImageView>(R.id.checkBoxImageView).background = if (isChecked) ContextCompat.getDrawable(
            context, R.drawable.shape_circle_white
        ) else null
        containerView.findViewById<View>(R.id.checkedOverlay).visibility =
            if (isChecked) View.VISIBLE else View.GONE
    }
}
