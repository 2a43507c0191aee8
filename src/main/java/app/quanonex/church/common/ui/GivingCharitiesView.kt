/*
 * Shows a charity giving card by inflating its layout into this frame during construction and
 * routing taps on its give and delete buttons to optional callbacks. Callers can switch the card
 * between white and grey styling and hide the delete button; both setters reach into the inflated
 * layout by id, so they work only after construction has finished.
 */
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
import com.google.android.material.button.MaterialButton

class GivingCharitiesView : FrameLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Swaps the container background and the illustration together so both stay in the same colour
     * scheme. The initial false is stored without running this setter, so the layout's own
     * drawables show until the property is first assigned.
     */
    var hasWhiteBackground: Boolean = false
        set(value) {
            field = value
            findViewById<ConstraintLayout>(R.id.givingCharitiesContainer).background =
                drawable(if (value) R.drawable.shape_white_rounded_corner_16dp else R.drawable.shape_grey_3_rounded_corner_16dp)
            findViewById<ImageView>(R.id.givingCharitiesImageView).setImageDrawable(
                drawable(if (value) R.drawable.img_giving_charities_white else R.drawable.img_giving_charities_grey_3)
            )
        }

    /**
     * As with the background, the default true does not run the setter, so the delete button keeps
     * its layout visibility until assigned.
     */
    var isEditable: Boolean = true
        set(value) {
            field = value
            findViewById<AppCompatImageButton>(R.id.givingCharitiesDeleteButton).visibility = if (value) VISIBLE else GONE
        }

    @Suppress("unused")
    var onGiveButtonClicked: (() -> Unit)? = null

    @Suppress("unused")
    var onDeleteButtonClicked: (() -> Unit)? = null

    init {
        // Must run before the lookups below, which expect these views to exist.
        addSubview(R.layout.giving_charities_view)
        findViewById<ConstraintLayout>(R.id.givingCharitiesContainer).clipToOutline = true
        // Each listener reads its callback at tap time, so callbacks can be set or replaced later,
        // and a null callback makes the tap do nothing.
        findViewById<AppCompatImageButton>(R.id.givingCharitiesDeleteButton).setOnClickListener { onDeleteButtonClicked?.invoke() }
        findViewById<MaterialButton>(R.id.givingCharitiesGiveButton).setOnClickListener { onGiveButtonClicked?.invoke() }
    }

}
