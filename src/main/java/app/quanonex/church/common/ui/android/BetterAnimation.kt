package app.quanonex.church.common.ui.android

import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * An animation that hands each interpolated progress (0 to 1, past 1 with an overshoot) to a
 * callback, which applies it to the views (margins, sizes, ...).
 */
class BetterAnimation : Animation() {

    private var applyTransformations: ((Float) -> Unit)? = null

    fun setApplyTransformations(applyTransformations: ((Float) -> Unit)?) {
        this.applyTransformations = applyTransformations
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
        applyTransformations?.invoke(interpolatedTime)
    }

    override fun willChangeBounds(): Boolean = true
}
