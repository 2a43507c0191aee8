/*
 * A scroll view that can cap its height at a pixel value read from layout attributes, so it
 * shrinks to fit its content but grows no taller than the cap.
 */
package app.quanonex.church.common.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView
import app.quanonex.church.R

class BetterScrollView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0,
) : ScrollView(context, attributeSet, defStyle) {

    /**
     * Height cap in pixels; zero or less leaves the parent's height spec unchanged.
     */
    var maxHeight: Int = 0

    init {
        if (attributeSet != null) {
            val typedArray = context.obtainStyledAttributes(
                attributeSet,
                R.styleable.BetterScrollView,
                0,
                0
            )
            // Reads the first attribute of the styleable as a pixel size, and falls back to zero
            // when the attribute is absent.
            maxHeight = typedArray.getDimensionPixelSize(
                0,
                0,
            )
            typedArray.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // When maxHeight is set, the parent's height spec is ignored. Height is capped at maxHeight, not fixed to it.
        val maxHeightMeasureSpec = if (maxHeight > 0) MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST) else heightMeasureSpec
        super.onMeasure(widthMeasureSpec, maxHeightMeasureSpec)
    }

}
