package app.quanonex.church.donkey

import android.graphics.Bitmap
import id.zelory.compressor.constraint.Compression
import id.zelory.compressor.constraint.default
import id.zelory.compressor.constraint.destination
import java.io.File

/**
 * Builds the block without running it. The file is resolved against cacheDir, so fileName must be
 * relative.
 */
internal fun compressImageSetup4(
    compressFormat: Bitmap.CompressFormat,

    cacheDir: File,

    fileName: String,
): Compression.() -> Unit = {
    // Every argument but the format is left at its default
    default(format = compressFormat)

    val file = File(cacheDir, fileName)
    destination(file)
}
