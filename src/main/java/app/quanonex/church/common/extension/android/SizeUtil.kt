package app.quanonex.church.common.extension.android

import android.util.Size

/**
 * The size as displayed: width and height swap when the media is stored rotated by 90 or 270
 * degrees.
 */
fun determineSize(width: Int, height: Int, rotationInDegrees: Int): Size =
    if (rotationInDegrees % 180 != 0) Size(height, width) else Size(width, height)
