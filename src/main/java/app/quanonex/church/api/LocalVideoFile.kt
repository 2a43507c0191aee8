package app.quanonex.church.api

import androidx.annotation.Keep
import java.io.File

/**
 * Pairs a local video file with a thumbnail file; both are required.
 */
@Keep
data class LocalVideoFile(
    val file: File,
    val thumbnailFile: File,
)
