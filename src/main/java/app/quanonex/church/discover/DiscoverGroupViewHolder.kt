/*
 * Binds one Group into a row of the discover list: its name, an optional description, an image or
 * a placeholder, and an access button whose label follows the group's membership state. updateWith
 * drives the binding, handing image loading to loadImageIfPossible and button setup to
 * updateGroupAccessButton. The RequestManager returned by the image load is kept so that
 * prepareForReuse can clear it and restore the image and placeholder visibility before the row is
 * bound again. Taps on the access button go to onAccessGroupButtonClicked, which the owner of this
 * holder sets.
 */
package app.quanonex.church.discover

import android.os.Build
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.setMarginTop
import app.quanonex.church.common.extension.core.isNotNullOrBlank
import app.quanonex.church.common.extension.glide.clear
import app.quanonex.church.common.extension.glide.loadImage
import app.quanonex.church.common.extension.widget.recyclerview.dp
import app.quanonex.church.common.extension.widget.recyclerview.getString
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.model.Group
import app.quanonex.church.model.isApprovedMember
import app.quanonex.church.model.isPendingMember
import app.quanonex.church.model.isStart
import com.bumptech.glide.RequestManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView
import com.bumptech.glide.load.model.GlideUrl

class DiscoverGroupViewHolder(
    val containerView: View
) : BetterViewHolder(containerView) {

    /**
     * Called with the bound group when the access button is tapped; while it is null, taps do
     * nothing.
     */
    var onAccessGroupButtonClicked: ((Group) -> Unit)? = null

    /**
     * Holds the RequestManager from the latest image load so prepareForReuse can pass it to clear
     * for this image view.
     */
    private var requestManager: RequestManager? = null

    init {
        // Tapping the group button behaves like tapping the whole row
        containerView.findViewById<View>(R.id.discoverGroupButton).setOnClickListener {
            itemView.callOnClick()
        }
    }

    override fun prepareForReuse() {
        super.prepareForReuse()
        // Undoes any placeholder state from an earlier bind, so a recycled row starts with the
        // image shown and the placeholder hidden; without this, a row that fell back to the
        // placeholder would keep hiding the image for the next group.
        containerView.findViewById<AppCompatImageView>(R.id.discoverGroupImageView).apply {
            clear(requestManager)
            isVisible = true
        }
        containerView.findViewById<AppCompatImageView>(R.id.discoverGroupImageViewPlaceHolder).apply {
            isGone = true
        }
    }

    /**
     * fileUrl turns an image key into a Glide URL, and isUpdating swaps the button label for the
     * progress indicator.
     */
    fun updateWith(
        group: Group,
        isUpdating: Boolean,
        fileUrl: (key: String) -> GlideUrl?
    ) {

        val groupDescription = group.description
        val hasGroupDescription = groupDescription.isNotNullOrBlank()

        loadImageIfPossible(group, fileUrl)
        updateGroupAccessButton(group, isUpdating)

        containerView.findViewById<MaterialCardView>(R.id.discoverCardView).apply {
            // Elevation is 8dp on API 28 and later and 4dp below that.
            cardElevation = dp(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) 8f else 4f)
        }
        containerView.findViewById<MaterialTextView>(R.id.discoverGroupNameTextView).apply {
            text = group.name
        }
        containerView.findViewById<MaterialTextView>(R.id.discoverGroupDescriptionTextView).apply {
            text = groupDescription
            // A null or blank description hides the text view entirely.
            isVisible = hasGroupDescription
        }
    }

    private fun loadImageIfPossible(
        group: Group,
        fileUrl: (key: String) -> GlideUrl?
    ) {
        // The URL is null when the group has no image or when fileUrl returns null for its key;
        // both cases show the placeholder.
        val url = group.image?.let {
            fileUrl(it.key)
        }
        if (url != null) {
            val imageView = containerView.findViewById<AppCompatImageView>(R.id.discoverGroupImageView)
            // If loading fails, the onFailure callback swaps in the placeholder just as a missing
            // URL does.
            requestManager = imageView.loadImage(
                url,
                crossFade = true,
                onFailure = {
                    setImagePlaceHolder()
                }
            )
        } else {
            setImagePlaceHolder()
        }
    }

    private fun setImagePlaceHolder() {
        containerView.findViewById<AppCompatImageView>(R.id.discoverGroupImageView).apply {
            isGone = true
        }
        containerView.findViewById<AppCompatImageView>(R.id.discoverGroupImageViewPlaceHolder).apply {
            isVisible = true
        }
    }

    private fun updateGroupAccessButton(group: Group, isUpdating: Boolean) {
        containerView.findViewById<MaterialButton>(R.id.discoverGroupAccessButton).apply {
            // The listener is set again on every bind so it captures the current group rather than
            // the one from an earlier bind of this recycled row.
            setOnClickListener {
                onAccessGroupButtonClicked?.invoke(group)
            }
        }
        containerView.findViewById<ProgressBar>(R.id.discoverActivityIndicator).apply {
            isVisible = isUpdating
        }
        containerView.findViewById<MaterialButton>(R.id.discoverGroupAccessButton).apply {
            // While updating, the label is empty and only the progress bar shows; otherwise the
            // checks run in order: approved member, pending member, isStart, then request access
            // as the fallback.
            text = if (isUpdating) ""
            else if (group.isApprovedMember()) getString(R.string.go_to_group)
            else if (group.isPendingMember()) getString(R.string.withdraw_request)
            else if (group.isStart()) getString(R.string.become_member)
            else getString(R.string.request_access)
        }
        containerView.findViewById<MaterialButton>(R.id.discoverGroupAccessButton).apply {
            // The 2dp top margin applies only when the description is shown, using the same blank
            // check as updateWith.
            setMarginTop(if (group.description.isNotNullOrBlank()) dp(2) else 0)
        }
    }
}
