/*
 * Binds one square list row that shows either an image or a placeholder above a name. The row is
 * filled either from an installed app's resolved activity or from a group with an optional image
 * URL. The inner button's click is forwarded to the row, so one listener on the row covers both.
 * Views are looked up by id on each bind rather than cached.
 */
package app.quanonex.church.main.userprofile

import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.getActivityName
import app.quanonex.church.common.extension.android.getApplicationIcon
import app.quanonex.church.common.extension.glide.loadImage
import app.quanonex.church.common.extension.glide.loadThumbnail
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.model.Group
import com.google.android.material.textview.MaterialTextView
import com.bumptech.glide.load.model.GlideUrl

class ImageWithTextSquareRowViewHolder(
    val containerView: View
) : BetterViewHolder(containerView) {

    /**
     * callOnClick runs whatever listener is on itemView at click time, so the row's listener can
     * be attached after construction.
     */
    init {
        // Forward clicks on the button to the row itself.
        containerView.findViewById<View>(
            R.id.rowImageWithTextSquareButton
        ).setOnClickListener { itemView.callOnClick() }
    }

    // region Functions

    private fun loadImageIfPossible(imageFileUrl: GlideUrl?) {
        // If we have an image, we want to show it and hide the placeholder
        val hasImage = imageFileUrl != null
        val imageView: AppCompatImageView =
            containerView.findViewById(R.id.rowImageWithTextSquareImageView)
        // The image view and the placeholder are kept mutually exclusive: after these lines
        // exactly one of them is visible.
        imageView.visibility = if (hasImage) View.VISIBLE else View.GONE
        val placeHolderView =
            containerView.findViewById<AppCompatImageView>(R.id.rowImageWithTextSquareImageViewPlaceHolder)
        placeHolderView.visibility = if (hasImage) View.GONE else View.VISIBLE

        // Don't perform a Glide request if there's no image.
        if (!hasImage) return

        // Use Glide to load the thumbnail. Use a callback to handle errors.
        containerView.findViewById<AppCompatImageView>(R.id.rowImageWithTextSquareImageView).loadThumbnail(
            imageFileUrl,
            true
        ) {
            // On the failure path, revert to the no-image state so a broken URL shows the
            // placeholder instead of a blank image view.
            containerView.findViewById<AppCompatImageView>(R.id.rowImageWithTextSquareImageView).visibility =
                View.GONE
            containerView.findViewById<AppCompatImageView>(R.id.rowImageWithTextSquareImageViewPlaceHolder).visibility =
                View.VISIBLE
        }
    }

    /**
     * Visibility is set unconditionally here, undoing any placeholder state that a previous group
     * bind left on this holder.
     */
    fun updateWith(packageManager: PackageManager, appInfo: ResolveInfo) {
        containerView.findViewById<AppCompatImageView>(R.id.rowImageWithTextSquareImageView)
            .loadImage(appInfo.getApplicationIcon(packageManager))
        containerView.findViewById<MaterialTextView>(R.id.rowImageWithTextNameTextView).text =
            appInfo.getActivityName(packageManager)
        containerView.findViewById<AppCompatImageView>(R.id.rowImageWithTextSquareImageViewPlaceHolder).visibility =
            View.GONE
        containerView.findViewById<AppCompatImageView>(R.id.rowImageWithTextSquareImageView).visibility =
            View.VISIBLE
    }

    /**
     * Unlike the app overload, this one picks between image and placeholder by whether
     * imageFileUrl is null.
     */
    fun updateWith(group: Group, imageFileUrl: GlideUrl?) {
        loadImageIfPossible(imageFileUrl)

        containerView.findViewById<MaterialTextView>(R.id.rowImageWithTextNameTextView).text =
            group.name
    }

    // endregion
}
