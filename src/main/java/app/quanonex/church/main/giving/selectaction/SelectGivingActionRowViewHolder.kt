/*
 * Binds one row of a giving-action picker. updateWith fills the title, description, icons,
 * checkbox and elevation from a GivingAction, branching on its type, and loads the first
 * fundraiser image through Glide when one exists. The RequestManager from that load is kept so
 * prepareForReuse can pass it to clear on the same image view before the row is bound again. The
 * overlay's visibility is read back from the fundraiser image view after the type branch, so that
 * branch must run first. Taps on the row button are relayed to the item view's own click listener.
 */
package app.quanonex.church.main.giving.selectaction

import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import app.quanonex.church.R
import app.quanonex.church.common.extension.glide.clear
import app.quanonex.church.common.extension.glide.loadImage
import app.quanonex.church.common.extension.widget.recyclerview.dp
import app.quanonex.church.common.extension.widget.recyclerview.drawable
import app.quanonex.church.common.extension.widget.recyclerview.getString
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.model.CornerRadius

import com.bumptech.glide.RequestManager
import com.google.android.material.textview.MaterialTextView

import com.bumptech.glide.load.model.GlideUrl

import app.quanonex.church.common.ui.media.ImageTransformation

class SelectGivingActionRowViewHolder(val containerView: View) : BetterViewHolder(containerView) {

    /**
     * Stays null until a fundraiser row with images is bound; later binds without images leave the
     * previous value in place.
     */
    private var requestManager: RequestManager? = null

    init {
        // Clips the container's children to its outline, so content such as the fundraiser image
        // cannot draw past the container's shape.
        containerView.findViewById<ConstraintLayout>(R.id.selectGivingActionContainer).setClipToOutline(true)

        // The button handles nothing itself, so a listener on the whole row receives taps from
        // both the row and the button.
        containerView.findViewById<View>(R.id.selectGivingActionRowButton).setOnClickListener {
            dispatchRowClick()
        }
    }

    override fun prepareForReuse() {
        // Only this view is loaded through Glide here; the other image views get drawables set
        // directly on every bind.
        val fundraiserImageView = containerView.findViewById<ImageView>(R.id.selectGivingActionFundraiserImageView)
        fundraiserImageView.clear(requestManager)
    }

    // Methods

    fun updateWith(
        givingAction: GivingAction,
        fileUrl: (key: String) -> GlideUrl?,
    ) {
        val type = givingAction.type
        val fundraiser = givingAction.fundraiser
        // Empty both when there is no fundraiser and when the fundraiser has no images, and both
        // cases take the same no-image path.
        val images = fundraiser?.images ?: listOf()
        val hasImages = images.isNotEmpty()
        // Chosen once and applied after the branch for every type, including create rows where the
        // checkbox is hidden.
        val checkboxIcon =
            if (givingAction.isSelected) R.drawable.shape_checkbox_checked else R.drawable.shape_checkbox
        // Type specifics
        when (type) {
            // A fundraiser row shows either the generic white icon or its own image, never both:
            // with images the icon is GONE and the image view VISIBLE, without images the reverse.
            GivingActionType.FUNDRAISER -> {
                containerView.findViewById<MaterialTextView>(
                    R.id.selectGivingActionRowTitleTextView
                ).text = fundraiser?.name
                containerView.findViewById<MaterialTextView>(
                    R.id.selectGivingActionRowDescriptionTextView
                ).text = getString(R.string.giving_action_fundraiser_description)
                containerView.findViewById<ImageView>(
                    R.id.selectGivingActionImageView
                ).visibility = if (hasImages) View.GONE else View.VISIBLE
                containerView.findViewById<ImageView>(
                    R.id.selectGivingActionImageView
                ).setImageDrawable(drawable(R.drawable.img_giving_fundraiser_white))
                containerView.findViewById<ImageView>(
                    R.id.selectGivingActionFundraiserImageView
                ).visibility = if (hasImages) View.VISIBLE else View.GONE
                containerView.findViewById<AppCompatImageView>(
                    R.id.selectGivingActionRowCheckBoxImageView
                ).visibility = View.VISIBLE
                containerView.findViewById<AppCompatImageView>(
                    R.id.selectGivingActionCreateFundraiserImageView
                ).visibility = View.GONE
                // Without images no load is started, so the fundraiser image view keeps whatever
                // prepareForReuse left in it, but it is hidden anyway.
                if (hasImages) {
                    // The second and third corners are rounded by 23 dp and the other two stay
                    // square.
                    val radius = CornerRadius(
                        0f,
                        dp(23f),
                        dp(23f),
                        0f
                    )
                    // Only the first image's key is used; a null GlideUrl from fileUrl is passed
                    // to loadImage unchanged.
                    requestManager = containerView.findViewById<ImageView>(
                        R.id.selectGivingActionFundraiserImageView
                    ).loadImage(
                        fileUrl(images.first().key),
                        radius,
                        ImageTransformation(),
                        true,
                    )
                }
            }
            // Charities rows ignore the fundraiser field and always show the charities icon with
            // no fundraiser image.
            GivingActionType.CHARITIES -> {
                containerView.findViewById<MaterialTextView>(
                    R.id.selectGivingActionRowTitleTextView
                ).text = getString(R.string.charities)
                containerView.findViewById<MaterialTextView>(
                    R.id.selectGivingActionRowDescriptionTextView
                ).text = getString(R.string.giving_action_charities_description)
                containerView.findViewById<ImageView>(
                    R.id.selectGivingActionImageView
                ).visibility = View.VISIBLE
                containerView.findViewById<ImageView>(
                    R.id.selectGivingActionImageView
                ).setImageDrawable(
                    drawable(R.drawable.img_giving_charities_white)
                )
                containerView.findViewById<ImageView>(
                    R.id.selectGivingActionFundraiserImageView
                ).visibility = View.GONE
                containerView.findViewById<AppCompatImageView>(
                    R.id.selectGivingActionRowCheckBoxImageView
                ).visibility = View.VISIBLE
                containerView.findViewById<AppCompatImageView>(
                    R.id.selectGivingActionCreateFundraiserImageView
                ).visibility = View.GONE
            }
            // Shows only the create image, hiding the icon, fundraiser image and checkbox.
            GivingActionType.CREATE_FUNDRAISER -> {
                containerView.findViewById<MaterialTextView>(
                    R.id.selectGivingActionRowTitleTextView
                ).text = getString(R.string.fundraiser_create_new_short)
                containerView.findViewById<MaterialTextView>(
                    R.id.selectGivingActionRowDescriptionTextView
                ).text = getString(R.string.giving_action_create_fundraiser_description)
                containerView.findViewById<ImageView>(
                    R.id.selectGivingActionImageView
                ).visibility = View.GONE
                // Drops any icon left by an earlier binding of this recycled view, even though the
                // view is hidden.
                containerView.findViewById<ImageView>(
                    R.id.selectGivingActionImageView
                ).setImageDrawable(null)
                containerView.findViewById<ImageView>(
                    R.id.selectGivingActionFundraiserImageView
                ).visibility = View.GONE
                containerView.findViewById<AppCompatImageView>(
                    R.id.selectGivingActionRowCheckBoxImageView
                ).visibility = View.GONE
                containerView.findViewById<AppCompatImageView>(
                    R.id.selectGivingActionCreateFundraiserImageView
                ).visibility = View.VISIBLE
            }
        }
        // Generics
        containerView.findViewById<ImageView>(
            R.id.selectGivingActionFundraiserImageOverlayView
        ).visibility = if (containerView.findViewById<ImageView>(
                R.id.selectGivingActionFundraiserImageView
            ).visibility == View.VISIBLE
        ) View.VISIBLE else View.GONE
        // Set on every bind so a recycled checkbox never shows the state of the row it held
        // before.
        containerView.findViewById<AppCompatImageView>(
            R.id.selectGivingActionRowCheckBoxImageView
        ).setImageDrawable(drawable(checkboxIcon))
        // Selected rows are raised by 8 dp; unselected rows lie flat at 0.
        containerView.findViewById<ConstraintLayout>(
            R.id.selectGivingActionContainer
        ).elevation = if (givingAction.isSelected) dp(8f) else 0f
    }

    // Private

    private fun dispatchRowClick() {
        // callOnClick runs only the OnClickListener attached to the item view, without the click
        // sound or accessibility event that performClick adds, and does nothing when no listener
        // is set.
        itemView.callOnClick()
    }
}
