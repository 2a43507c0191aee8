/*
 * A ConstraintLayout whose background is a white MaterialShapeDrawable with rounding set per
 * corner and an elevation shadow, all read from RoundedCornersView XML attributes. The constructor
 * reads the attributes once. When no attributes are given, no background or elevation is set.
 */
package app.quanonex.church.common.ui

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.colorStateList
import app.quanonex.church.common.extension.android.dp
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel

class RoundedCornersView : ConstraintLayout {

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : super(
                context,
                attrs,
                defStyleAttr
            ) {
        if (attrs != null) {
            val array = context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.RoundedCornersView,
                0,
                0
            )
            // Values are read by their index within the styleable array; both dimensions default
            // to 0 and are whole pixels converted to float.
            val shadowElevation = array.getDimensionPixelSize(0, 0).toFloat()
            val cornerRadius = array.getDimensionPixelSize(1, 0).toFloat()
            // Each corner flag defaults to true, so all four corners take cornerRadius unless a
            // flag is turned off; the flags at indices 4, 5, 3 and 2 control top-left, top-right,
            // bottom-right and bottom-left, in that order.
            val cornersRounded = array.getBoolean(4, true)
            val extraRoundedCorners = array.getBoolean(5, true)
            val cornerTopRight = array.getBoolean(3, true)
            val cornerBottomLeft = array.getBoolean(2, true)
            // recycle returns the TypedArray for reuse, so every read must happen before this
            // call.
            array.recycle()

            val shapeAppearanceModel = ShapeAppearanceModel.Builder().apply {

                // A corner whose flag is false is not set and keeps the builder's default size.
                if (cornersRounded) {
                    setTopLeftCornerSize(cornerRadius)
                }
                if (extraRoundedCorners) {
                    setTopRightCornerSize(cornerRadius)
                }
                if (cornerTopRight) {
                    setBottomRightCornerSize(cornerRadius)
                }
                if (cornerBottomLeft) {
                    setBottomLeftCornerSize(cornerRadius)
                }
            }.build()

            val backgroundDrawable = MaterialShapeDrawable(shapeAppearanceModel)
            backgroundDrawable.fillColor = colorStateList(R.color.white)
            background = backgroundDrawable

            elevation = shadowElevation
            // The shadow colour setters exist only from API 28; below that level the platform's
            // default shadow colour is kept.
            if (Build.VERSION.SDK_INT >= 28) {
                outlineAmbientShadowColor = color(R.color.black_elevation)
                outlineSpotShadowColor = color(R.color.black_elevation)
            }
        }
    }
}
