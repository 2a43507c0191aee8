/*
 * A Glide BitmapTransformation that rounds each of a bitmap's four corners by its own radius,
 * taken from a CornerRadius. transform passes the radii to Glide's TransformationUtils. equals,
 * hashCode and updateDiskCacheKey all derive from the same radii, so Glide's memory and disk
 * caches treat two instances with equal radii as the same transformation.
 */
package app.quanonex.church.common.ui

import android.graphics.Bitmap
import app.quanonex.church.model.CornerRadius
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.nio.ByteBuffer
import java.security.MessageDigest

class RoundedCorners(private val cornerRadius: CornerRadius) : BitmapTransformation() {

    companion object {
        private const val ID = "app.quanonex.church.common.ui.RoundedCorners"
        private val ID_BYTES = ID.toByteArray(Key.CHARSET)
    }

    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap {

        val topLeft = cornerRadius.topLeft
        val topRight = cornerRadius.topRight
        val bottomRight = cornerRadius.bottomRight
        val bottomLeft = cornerRadius.bottomLeft

        // outWidth and outHeight are not used; the bitmap is rounded at its incoming size, with
        // the radii passed clockwise from top-left.
        return TransformationUtils.roundedCorners(
            pool,
            toTransform,
            topLeft,
            topRight,
            bottomRight,
            bottomLeft
        )
    }

    override fun equals(other: Any?): Boolean {
        return if (other is RoundedCorners) {
            // Only the radii are compared; the class check is what tells this transformation apart
            // from other kinds.
            cornerRadius == other.cornerRadius
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        var result: Int = 17
        result = 31 * result + cornerRadius.hashCode()
        // ID is the same for every instance, so the hash still depends only on the radii and stays
        // consistent with equals.
        result = 31 * result + ID.hashCode()
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
        // The disk key writes each of the four radii, clockwise from top-left.
        // Sixteen bytes, big-endian by ByteBuffer's default.
        val data = ByteBuffer.allocate(16)
            .putFloat(cornerRadius.topLeft)
            .putFloat(cornerRadius.topRight)
            .putFloat(cornerRadius.bottomRight)
            .putFloat(cornerRadius.bottomLeft)
            .array()
        messageDigest.update(data)
    }

}
