/*
 * Builds a failure card for a money transfer, with an image, a title and a description, each
 * exposed as a property that reads and writes a child view found by id. The init block adds the
 * layout and then styles its container, so the properties only work once that layout is in place.
 * The container gets a white shape drawable with 32dp corners and a CircleEdgeTreatment on the top
 * edge. It also gets a tinted 8dp elevation.
 */
package app.quanonex.church.main.giving.moneytransfer

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.colorStateList
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.ui.material.CircleEdgeTreatment
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.android.material.textview.MaterialTextView

class MoneyTransferFailedView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Reading returns whatever drawable the image view holds now, or null if none is set.
     */
    var image: Drawable?
        get() = findViewById<AppCompatImageView>(R.id.moneyTransferFailedImageView).drawable
        set(value) {
            findViewById<AppCompatImageView>(R.id.moneyTransferFailedImageView).setImageDrawable(value)
        }

    /**
     * The getter turns the view's CharSequence into a String, so any styled spans are lost on
     * read.
     */
    var title: String
        get() = findViewById<MaterialTextView>(R.id.moneyTransferFailedTitleTextView).text.toString()
        set(value) {
            findViewById<MaterialTextView>(R.id.moneyTransferFailedTitleTextView).text = value
        }

    var description: String
        get() = findViewById<MaterialTextView>(R.id.moneyTransferFailedDescriptionTextView).text.toString()
        set(value) {
            findViewById<MaterialTextView>(R.id.moneyTransferFailedDescriptionTextView).text = value
        }

    init {
        // Must run before the findViewById calls below and before any property is used, since
        // every lookup targets views from this layout.
        addSubview(R.layout.money_transfer_failed_view)

        // Rounded white background with a circular cut-out edge
        val shapeAppearanceModel = ShapeAppearanceModel.Builder().apply {
            setAllCornerSizes(dp(32f))
            setTopEdge(CircleEdgeTreatment(dp(48f)))
        }.build()
        val drawable = MaterialShapeDrawable(shapeAppearanceModel).apply {
            fillColor = colorStateList(R.color.white)
        }

        // The drawable is set on the inner container, not on this view, so only the card area is
        // shaped and filled.
        findViewById<ConstraintLayout>(R.id.moneyTransferFailedContainer).setBackground(drawable)

        // Elevation with custom shadow colors, Android 10 and newer only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On older API levels none of these three properties is set here, so the card keeps
            // whatever elevation its layout gives it.
            findViewById<ConstraintLayout>(R.id.moneyTransferFailedContainer).elevation = dp(8f)
            findViewById<ConstraintLayout>(R.id.moneyTransferFailedContainer).outlineAmbientShadowColor = color(R.color.black_elevation)
            findViewById<ConstraintLayout>(R.id.moneyTransferFailedContainer).outlineSpotShadowColor = color(R.color.black_elevation)
        }
    }
}
