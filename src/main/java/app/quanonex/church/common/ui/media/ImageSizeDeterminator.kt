package app.quanonex.church.common.ui.media

import kotlin.math.roundToInt

/**
 * Works out display heights for an image of the given size (pixels; 0 when unknown).
 */
class ImageSizeDeterminator(
    private val width: Int,
    private val height: Int,
) {

    private val aspectRatio: Float?
        get() = if (width > 0 && height > 0) height.toFloat() / width else null

    /** Wider than twice its height. */
    val isPanorama: Boolean
        get() = width > 0 && height > 0 && width > 2 * height

    /**
     * The height that keeps the proportions at [viewWidth], at most as tall as the view is wide
     * (square), and a 16:9 height for an unknown size.
     */
    fun proportionalHeightMax(viewWidth: Int): Int {
        val ratio = aspectRatio ?: (9f / 16f)
        return (viewWidth * ratio.coerceAtMost(1f)).roundToInt()
    }

    /**
     * The height of the first tile of a gallery: proportional, between 3:4 and square.
     */
    fun proportionalHeightGallery(viewWidth: Int): Int {
        val ratio = aspectRatio ?: 1f
        return (viewWidth * ratio.coerceIn(0.75f, 1f)).roundToInt()
    }
}
