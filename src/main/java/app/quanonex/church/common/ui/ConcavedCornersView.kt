/*
 * A ConstraintLayout that draws its own white background as a Material shape with concave rounded
 * corners, set up once from XML attributes at construction. Each corner can be turned off on its
 * own, and on Android Q and above an elevation and shadow colors are applied.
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
import app.quanonex.church.common.ui.material.ConcaveRoundedCornerTreatment
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel

class ConcavedCornersView @JvmOverloads constructor (
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        // Without attributes, no background or elevation is set, and the plain layout stays.
        attrs?.let {
            val typedArray = context.theme.obtainStyledAttributes(
                it,
                R.styleable.ConcavedCornersView,
                0,
                0
            )
            val elevation = typedArray.getDimensionPixelSize(
                0,
                0
            ).toFloat()
            val cornerSize = typedArray.getDimensionPixelSize(
                5,
                0
            ).toFloat()
            // Each corner flag defaults to true, so every corner is concave unless its attribute
            // sets it to false.
            val topLeftCorner = typedArray.getBoolean(
                3,
                true
            )
            val topRightCorner = typedArray.getBoolean(
                4,
                true
            )
            val bottomRightCorner = typedArray.getBoolean(
                2,
                true
            )
            val bottomLeftCorner = typedArray.getBoolean(
                1,
                true
            )
            // Every value is read out before this recycle, which matters because the array cannot
            // be read after it is released.
            typedArray.recycle()
            // The corner size applies to all four corners. A corner whose flag is false keeps the
            // builder's default treatment at that size instead of the concave one.
            val shapeAppearance = ShapeAppearanceModel.Builder()
                .setAllCornerSizes(cornerSize)
            if (topLeftCorner) {
                shapeAppearance.setTopLeftCorner(ConcaveRoundedCornerTreatment())
            }
            if (topRightCorner) {
                shapeAppearance.setTopRightCorner(ConcaveRoundedCornerTreatment())
            }
            if (bottomRightCorner) {
                shapeAppearance.setBottomRightCorner(ConcaveRoundedCornerTreatment())
            }
            if (bottomLeftCorner) {
                shapeAppearance.setBottomLeftCorner(ConcaveRoundedCornerTreatment())
            }
            val shapeDrawable = MaterialShapeDrawable(shapeAppearance.build())
            shapeDrawable.setFillColor(colorStateList(R.color.white))
            background = shapeDrawable
            // Elevation and shadow colors are set only from Q on; below Q, the elevation read
            // above has no effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                this.elevation = elevation
                outlineAmbientShadowColor = color(R.color.black_elevation)
                outlineSpotShadowColor = color(R.color.black_elevation)
            }
        }
    }
}
