/*
 * Copies a picked video into a cache file, then passes that copy to VideoCompressor and returns
 * the file it yields.
 */
package app.quanonex.church.donkey

import app.quanonex.church.common.VideoCompressor
import app.quanonex.church.common.extension.java.io.copyTo
import app.quanonex.church.common.extension.java.io.createNewFile
import app.quanonex.church.model.LocalVideo
import java.io.File
import java.io.FileNotFoundException

internal suspend fun DonkeyBaseActivity.compressVideo(
    cacheDir: File,

    localVideo: LocalVideo,

    onProgressUpdated: (Int) -> Unit,
): File {
    val file = createNewFile(cacheDir, localVideo.name)

    // A null stream from the resolver becomes a FileNotFoundException, so callers get a failure
    // instead of a null.
    val inputStream = contentResolver.openInputStream(localVideo.uri) ?: throw FileNotFoundException("")
    inputStream.copyTo(file)

    // Progress values go straight to onProgressUpdated.
    return VideoCompressor.compress(cacheDir, file, onProgressUpdated)
}
