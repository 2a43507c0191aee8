package app.quanonex.church.api

import androidx.annotation.Keep
import java.io.File

/**
 * Pairs a local PDF file with a thumbnail file; both are required.
 */
@Keep
data class LocalPdfFile(
    val file: File,
    val thumbnailFile: File,
)
