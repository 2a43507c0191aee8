/*
 * Keeps a square frame centred in the view and a matrix that places the picture under it. setUri
 * decodes the picture and onSizeChanged recomputes the frame. Both then call fitImage, which needs
 * both a picture and a frame, so the picture starts out just covering the frame. Drags and pinches
 * change imageMatrix, and after each one keepFrameCovered pulls the picture back so the frame
 * never shows anything else. crop() runs the matrix backwards to turn the frame into bitmap pixels
 * and cuts them out.
 */
package app.quanonex.church.common.ui.crop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.FrameLayout
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Shows a picture under a square crop frame; the user drags and pinches the picture to choose the
 * part inside the frame, and crop() hands that part to the delegate as a bitmap.
 */
class CropLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    interface Delegate {
        fun onCroppingSucceeded(croppedBitmap: Bitmap)
        fun onCroppingFailed(exception: Exception)
    }

    private var delegate: Delegate? = null
    private var bitmap: Bitmap? = null
    private var compressFormat: Bitmap.CompressFormat? = null
    private val imageMatrix = Matrix()
    private val frame = RectF()
    /**
     * 16 dp between the frame and the nearer edges of the view; at density 2 this is 32 px.
     */
    private val framePadding = resources.displayMetrics.density * 16
    private var lastX = 0f
    private var lastY = 0f
    private var activePointerId = MotionEvent.INVALID_POINTER_ID

    /**
     * Translucent black (alpha 160 of 255) laid over everything outside the frame.
     */
    private val dimPaint = Paint().apply { color = Color.argb(160, 0, 0, 0) }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = resources.displayMetrics.density * 2
    }
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            imageMatrix.postScale(detector.scaleFactor, detector.scaleFactor, detector.focusX, detector.focusY)
            keepFrameCovered()
            invalidate()
            return true
        }
    })

    init {
        setWillNotDraw(false)
    }

    fun setDelegate(delegate: Delegate?) {
        this.delegate = delegate
    }

    /**
     * Loads the picture; a null URI clears it. The format is the one the picture is stored in.
     */
    fun setUri(uri: Uri?, compressFormat: Bitmap.CompressFormat?) {
        this.compressFormat = compressFormat
        // A failed read is reported to the delegate and leaves no picture. A null stream also
        // leaves no picture, but is not reported.
        bitmap = uri?.let { u ->
            try {
                context.contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                delegate?.onCroppingFailed(e)
                null
            }
        }
        fitImage()
        invalidate()
    }

    /**
     * Cuts the part of the picture inside the frame and hands it to the delegate.
     */
    fun crop() {
        try {
            val bitmap = bitmap ?: throw IllegalStateException("There is no picture to crop.")
            val inverse = Matrix()
            // The inverse maps view coordinates back to bitmap pixels. With scale 2 and
            // translation (10, 20), a frame left edge at 110 becomes pixel (110 − 10) / 2 = 50.
            imageMatrix.invert(inverse)
            val source = RectF(frame)
            inverse.mapRect(source)
            // The clamps keep the rectangle inside the bitmap and at least one pixel wide and
            // high, so rounding past an edge (right 100.4 on a 100-pixel bitmap) cannot make
            // createBitmap throw.
            val left = source.left.roundToInt().coerceIn(0, bitmap.width - 1)
            val top = source.top.roundToInt().coerceIn(0, bitmap.height - 1)
            val right = source.right.roundToInt().coerceIn(left + 1, bitmap.width)
            val bottom = source.bottom.roundToInt().coerceIn(top + 1, bitmap.height)
            val cropped = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
            delegate?.onCroppingSucceeded(cropped)
        } catch (e: Exception) {
            delegate?.onCroppingFailed(e)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // In a 1080×1920 view with 32 px padding, side = 1016 and the frame runs from (32, 452) to
        // (1048, 1468).
        val side = max(0f, min(w, h) - 2 * framePadding)
        frame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2)
        fitImage()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        bitmap?.let { canvas.drawBitmap(it, imageMatrix, bitmapPaint) }
        // Under even-odd filling the area inside both rectangles is left unfilled, so only the
        // part outside the frame is dimmed.
        val outside = Path().apply {
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            addRect(frame, Path.Direction.CW)
        }
        canvas.drawPath(outside, dimPaint)
        canvas.drawRect(frame, framePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without a picture the touch is not consumed and goes on to other views.
        if (bitmap == null) return false
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                activePointerId = event.getPointerId(0)
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                val index = event.findPointerIndex(activePointerId)
                // Dragging pauses while a pinch is in progress, but the last position keeps
                // updating so the picture does not jump when the pinch ends.
                if (index >= 0 && !scaleDetector.isInProgress) {
                    imageMatrix.postTranslate(event.getX(index) - lastX, event.getY(index) - lastY)
                    keepFrameCovered()
                    invalidate()
                }
                if (index >= 0) {
                    lastX = event.getX(index)
                    lastY = event.getY(index)
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                val index = event.actionIndex
                if (event.getPointerId(index) == activePointerId) {
                    // When the tracked finger lifts, the other of the first two fingers takes over
                    // the drag.
                    val newIndex = if (index == 0) 1 else 0
                    activePointerId = event.getPointerId(newIndex)
                    lastX = event.getX(newIndex)
                    lastY = event.getY(newIndex)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> activePointerId = MotionEvent.INVALID_POINTER_ID
        }
        return true
    }

    /** Scales the picture so it just covers the frame, centred on it. */
    private fun fitImage() {
        val bitmap = bitmap ?: return
        if (frame.isEmpty) return
        // The larger ratio makes the shorter side fill the frame. For a 1000 px frame and a
        // 2000×1000 picture, scale = max(0.5, 1) = 1, and the extra width hangs evenly over both
        // sides.
        val scale = max(frame.width() / bitmap.width, frame.height() / bitmap.height)
        imageMatrix.reset()
        imageMatrix.postScale(scale, scale)
        imageMatrix.postTranslate(
            frame.centerX() - bitmap.width * scale / 2,
            frame.centerY() - bitmap.height * scale / 2
        )
    }

    /** The picture may not be zoomed out or moved so far that the frame shows anything else. */
    private fun keepFrameCovered() {
        val bitmap = bitmap ?: return
        val bounds = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        imageMatrix.mapRect(bounds)
        if (bounds.width() < frame.width() || bounds.height() < frame.height()) {
            // Grows the picture about the frame centre until both sides are at least as large as
            // the frame.
            val grow = max(frame.width() / bounds.width(), frame.height() / bounds.height())
            imageMatrix.postScale(grow, grow, frame.centerX(), frame.centerY())
            bounds.set(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
            imageMatrix.mapRect(bounds)
        }
        var dx = 0f
        var dy = 0f
        // After growing, the picture is at least as large as the frame, so at most one of each
        // pair of edge checks applies; the shift closes any gap between a picture edge and the
        // matching frame edge.
        if (bounds.left > frame.left) dx = frame.left - bounds.left
        if (bounds.right < frame.right) dx = frame.right - bounds.right
        if (bounds.top > frame.top) dy = frame.top - bounds.top
        if (bounds.bottom < frame.bottom) dy = frame.bottom - bounds.bottom
        imageMatrix.postTranslate(dx, dy)
    }
}
