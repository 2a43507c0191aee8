package app.quanonex.church.common.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.drawable
import app.quanonex.church.common.extension.glide.clear
import app.quanonex.church.common.extension.glide.loadImage
import app.quanonex.church.model.PostFundraiser
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

class GivingFundraiserView : FrameLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var hasWhiteBackground: Boolean = false
        set(value) {
            field = value
            findViewById<ConstraintLayout>(R.id.givingFundraiserContainer).background =
                drawable(if (value) R.drawable.shape_white_rounded_corner_16dp else R.drawable.shape_grey_3_rounded_corner_16dp)
            findViewById<ImageView>(R.id.givingFundraiserImageOverlayView).setImageDrawable(
                drawable(if (value) R.drawable.img_giving_triangle_white else R.drawable.img_giving_triangle_grey_3)
            )
            findViewById<ImageView>(R.id.givingFundraiserImagePlaceholderView).setImageDrawable(
                drawable(if (value) R.drawable.img_giving_fundraiser_white else R.drawable.img_giving_fundraiser_grey_3)
            )
        }

    var isEditable: Boolean = true
        set(value) {
            field = value
            findViewById<AppCompatImageButton>(R.id.givingFundraiserDeleteButton).visibility = if (value) VISIBLE else GONE
        }

    @Suppress("unused")
    var onGiveButtonClicked: ((PostFundraiser) -> Unit)? = null

    @Suppress("unused")
    var onDeleteButtonClicked: (() -> Unit)? = null

    /**
     * Null until updateWith is called; until then the give button does nothing.
     */
    private var fundraiser: PostFundraiser? = null

    /**
     * Kept so prepareForReuse can cancel or clear the last image load.
     */
    private var requestManager: RequestManager? = null

    init {
        addSubview(R.layout.giving_fundraiser_view)
        // Makes the image and overlay follow the 16dp rounded corners.
        findViewById<ConstraintLayout>(R.id.givingFundraiserContainer).clipToOutline = true
        findViewById<AppCompatImageButton>(R.id.givingFundraiserDeleteButton).setOnClickListener {
            onDeleteButtonClicked?.invoke()
        }
        findViewById<MaterialButton>(R.id.givingFundraiserGiveButton).setOnClickListener {
            // Passes the fundraiser from the latest updateWith call.
            fundraiser?.also { onGiveButtonClicked?.invoke(it) }
        }
    }

    /**
     * Shows the placeholder when there are no images, otherwise the image with its overlay.
     * Visibility is set again on every call because prepareForReuse hides all three views.
     */
    fun updateWith(fundraiser: PostFundraiser, fileUrl: (String) -> GlideUrl) {
        this.fundraiser = fundraiser
        // Texts
        val isExpired = fundraiser.isExpired
        val hasImages = fundraiser.images.isNotEmpty()
        findViewById<MaterialTextView>(R.id.givingFundraiserGiveToTextView).text = context.getString(
            if (isExpired) R.string.this_fundraiser_has_expired else R.string.give_now_to
        )
        findViewById<MaterialTextView>(R.id.givingFundraiserNameTextView).text = fundraiser.name
        // An expired fundraiser keeps its card but cannot be given to.
        findViewById<MaterialButton>(R.id.givingFundraiserGiveButton).isEnabled = !isExpired
        // Image
        findViewById<ImageView>(R.id.givingFundraiserImagePlaceholderView).visibility = if (hasImages) {
            GONE
        } else {
            VISIBLE
        }
        findViewById<ImageView>(R.id.givingFundraiserImageOverlayView).visibility = if (hasImages) {
            VISIBLE
        } else {
            GONE
        }
        findViewById<ImageView>(R.id.givingFundraiserImageView).apply {
            visibility = if (hasImages) {
                VISIBLE
            } else {
                GONE
            }
            if (hasImages) {
                // Only the first image is shown.
                requestManager = loadImage(
                    uri = fileUrl(fundraiser.images.first().key),
                    transformation = CenterCrop(),
                    crossFade = true
                )
            }
        }
    }

    /**
     * Hides all image views and clears the pending load, so a reused view does not briefly show
     * the previous fundraiser's image.
     */
    fun prepareForReuse() {
        findViewById<ImageView>(R.id.givingFundraiserImagePlaceholderView).visibility = GONE
        findViewById<ImageView>(R.id.givingFundraiserImageOverlayView).visibility = GONE
        findViewById<ImageView>(R.id.givingFundraiserImageView).apply {
            visibility = GONE
            clear(requestManager)
        }
    }

}
