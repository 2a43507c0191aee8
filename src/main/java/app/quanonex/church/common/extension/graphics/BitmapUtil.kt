/*
 * Reads media dimensions and decodes bitmaps from content URIs. On API 28 and above, getBitmap
 * decodes at full size with ImageDecoder. Below that, it reads the stream twice: once for the
 * bounds, and once to decode with a sample size aimed at 1000×1000. The remaining helpers scale,
 * crop or compress bitmaps, either to a file or through an in-memory round trip.
 */
package app.quanonex.church.common.extension.graphics

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Size
import app.quanonex.church.common.extension.android.determineSize
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min
import kotlin.math.roundToInt

private fun calculateInSampleSize(
    options: BitmapFactory.Options,
    reqWidth: Int,
    reqHeight: Int,
): Int {
    // The dimensions come from an earlier bounds-only decode of the same image.
    val (height: Int, width: Int) = options.run { outHeight to outWidth }

    if (height <= reqHeight && width <= reqWidth) {
        return 1
    }

    // Use the smaller of both ratios, so the result stays at least the requested size
    val heightRatio = (height.toFloat() / reqHeight).roundToInt()
    // Example: a 4000×3000 image with 1000×1000 requested gives widthRatio 4 and heightRatio 3, so
    // 3 is returned. The decoder rounds a sample size down to a power of two, so 3 acts as 2 and
    // the image decodes at 2000×1500.
    val widthRatio = (width.toFloat() / reqWidth).roundToInt()

    return min(heightRatio, widthRatio)
}

fun getBitmap(
    contentResolver: ContentResolver,
    uri: Uri,
): Bitmap {
    // This branch does no downsampling, so large images are decoded at full resolution.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val source = ImageDecoder.createSource(contentResolver, uri)
        ImageDecoder.decodeBitmap(source)
    } else {
        contentResolver.getBitmap(uri, 1_000, 1_000)
    }
}

private fun ContentResolver.getBitmap(
    uri: Uri,
    reqWidth: Int,
    reqHeight: Int,
): Bitmap {
    val imageInputStream = openInputStream(uri)

    // Do not load the bitmap to get the bounds
    val options = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
    }
    // With inJustDecodeBounds, only outWidth and outHeight are filled and no pixels are allocated.
    // The stream is used up, so the second decode opens a new one.
    BitmapFactory.decodeStream(imageInputStream, null, options)
    imageInputStream?.close()

    val imageInputStream2 = openInputStream(uri)
    // Load the scaled bitmap, by providing the downsize factor
    val options2 = BitmapFactory.Options().apply {
        inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
    }

    val bitmap = BitmapFactory.decodeStream(imageInputStream2, null, options2)
    imageInputStream2?.close()

    // A failed decode, for example from unreadable data or a null stream, makes this throw a
    // NullPointerException.
    return bitmap!!
}

fun getBitmapSize(
    context: Context,
    uri: Uri,
    isVideo: Boolean = false,
): Size {
    if (isVideo) {
        val mediaMetadataRetriever = MediaMetadataRetriever()
        try {
            // The video branch reads width, height and rotation from metadata, with 0 for any
            // missing value, and passes all three to determineSize.
            mediaMetadataRetriever.setDataSource(context, uri)

            // eg. 1920
            val width =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    ?.toInt() ?: 0
            // eg. 1080
            val height =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    ?.toInt() ?: 0
            // eg. 90
            val rotationInDegrees =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                    ?.toInt() ?: 0

            return determineSize(width, height, rotationInDegrees)
        } finally {
            // Runs even when setDataSource or parsing throws, so the retriever's native resources
            // are always freed.
            mediaMetadataRetriever.release()
        }
    } else {
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }

        val contentResolver = context.contentResolver
        val inputStream = contentResolver.openInputStream(uri)
            ?: return Size(0, 0)
        inputStream.use {
            BitmapFactory.decodeStream(it, null, options)
        }

        // If the data cannot be decoded, BitmapFactory sets outWidth and outHeight to -1, so the
        // size can be negative.
        return Size(options.outWidth, options.outHeight)
    }
}

fun Bitmap.scale(
    desiredWidth: Int,
    desiredHeight: Int,
    useBilinearFilter: Boolean = true,
): Bitmap {
    return Bitmap.createScaledBitmap(this, desiredWidth, desiredHeight, useBilinearFilter)
}

fun Bitmap.subset(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
): Bitmap {
    // Return a new bitmap which is a subset from the provided image
    return Bitmap.createBitmap(this, x, y, width, height)
}

fun Bitmap.toFile(
    parent: File,
    fileName: String,
    compressFormat: Bitmap.CompressFormat,
    quality: Int = 100,
): File {
    val file = File(parent, fileName)
    // If the file already exists, createNewFile does nothing and the stream below overwrites its
    // contents.
    file.createNewFile()
    val outputStream = FileOutputStream(file)

    // Compress bitmap with the given format and quality (0..100)
    compress(compressFormat, quality, outputStream)

    outputStream.flush()
    outputStream.close()
    return file
}

/**
 * Returns a new bitmap that shows the effects of the given format and quality, for example lossy
 * artifacts at low JPEG quality.
 */
fun Bitmap.compress(
    compressFormat: Bitmap.CompressFormat,
    quality: Int,
): Bitmap {
    val outputStream = ByteArrayOutputStream()
    // Compress bitmap with the given format and quality (0..100)
    compress(compressFormat, quality, outputStream)
    val byteArray = outputStream.toByteArray()
    return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
}
