// Stands in for the TouchImageView library (com.ortiz.touchview), which is not served here, for
// tests and tries here: a small pinch-zoomable, pannable ImageView with only what the app uses.
package com.ortiz.touchview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * Pinch-zooms the fitted image between 1x and 3x about the pinch focus, and pans it with one
 * finger while zoomed. It combines a fit-centre matrix with zoomMatrix and re-centres after each
 * change, so no empty edge shows while the image can cover the view. Unlike the library, this stub
 * has no double-tap zoom and no fling.
 */
open class TouchImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /** The zoom on top of the fit-centre scale: 1 is unzoomed. */
    private var currentZoom = 1f

    /**
     * A fixed cap in this stub, whereas the library lets callers set its maximum zoom.
     */
    private val maxZoom = 3f

    private val zoomMatrix = Matrix()
    private var constructed = false
    private val lastTouch = PointF()

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val factor = (currentZoom * detector.scaleFactor).coerceIn(1f, maxZoom) / currentZoom
            currentZoom *= factor
            zoomMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
            applyMatrix()
            return true
        }
    })

    init {
        constructed = true
    }

    /** The drawable's rectangle on screen with the fit-centre scale and the current zoom. */
    private fun displayedRect(): RectF? {
        val d = drawable ?: return null
        if (width == 0 || height == 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return null
        val fit = Matrix().apply {
            setRectToRect(
                RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                Matrix.ScaleToFit.CENTER
            )
            postConcat(zoomMatrix)
        }
        return RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()).also { fit.mapRect(it) }
    }

    /** Keeps the zoomed image over the view: no empty edge shows while it can still cover it. */
    private fun applyMatrix() {
        val d = drawable
        val rect = displayedRect()
        if (d == null || rect == null) return
        val dx = when {
            rect.width() <= width -> width / 2f - rect.centerX()
            rect.left > 0 -> -rect.left
            rect.right < width -> width - rect.right
            else -> 0f
        }
        val dy = when {
            rect.height() <= height -> height / 2f - rect.centerY()
            rect.top > 0 -> -rect.top
            rect.bottom < height -> height - rect.bottom
            else -> 0f
        }
        zoomMatrix.postTranslate(dx, dy)
        scaleType = ScaleType.MATRIX
        imageMatrix = Matrix().apply {
            setRectToRect(
                RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                Matrix.ScaleToFit.CENTER
            )
            postConcat(zoomMatrix)
        }
    }

    /** A new image starts unzoomed. */
    override fun setImageDrawable(drawable: android.graphics.drawable.Drawable?) {
        // ImageView's constructor may set a drawable before this class's fields exist.
        if (!constructed) return super.setImageDrawable(drawable)
        currentZoom = 1f
        zoomMatrix.reset()
        scaleType = ScaleType.FIT_CENTER
        super.setImageDrawable(drawable)
    }

    override fun canScrollHorizontally(direction: Int): Boolean {
        val rect = displayedRect() ?: return false
        if (currentZoom <= 1f) return false
        return if (direction < 0) rect.left < -0.5f else rect.right > width + 0.5f
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> lastTouch.set(event.x, event.y)
            MotionEvent.ACTION_MOVE -> if (!scaleDetector.isInProgress && event.pointerCount == 1 && currentZoom > 1f) {
                zoomMatrix.postTranslate(event.x - lastTouch.x, event.y - lastTouch.y)
                applyMatrix()
                lastTouch.set(event.x, event.y)
            } else {
                lastTouch.set(event.x, event.y)
            }
        }
        return true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (currentZoom > 1f) applyMatrix()
    }
}
