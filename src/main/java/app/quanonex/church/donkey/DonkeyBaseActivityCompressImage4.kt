package app.quanonex.church.donkey

import android.graphics.Bitmap
import eb.a_2
import eb.d_2
import o2.f_2
import java.io.File

/**
 * Builds the block without running it. The file is resolved against cacheDir, so fileName must be
 * relative.
 */
internal fun compressImageSetup4(
    compressFormat: Bitmap.CompressFormat,

    cacheDir: File,

    fileName: String,
): a_2.() -> Unit = {
    // Mask 11 leaves every argument but the format at its default
    f_2.K(this, 0, 0, compressFormat, 0, 11)

    val file = File(cacheDir, fileName)
    a.add(d_2(file))
}
