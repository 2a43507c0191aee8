package app.quanonex.church.donkey

import android.net.Uri

import app.quanonex.church.model.AndroidPermission

import java.io.InputStream

/**
 * Saves a file to external storage.
 */
internal class DonkeyBaseActivitySaveFile(
    private val viewModel: DonkeyBaseActivity,
    private val key: String,
    private val inputStream: InputStream,

) {
    /**
     * Throws AndroidPermissionDenied if write permission is refused. If no output stream opens,
     * the uri is still returned with nothing written.
     */
    suspend operator fun invoke() : Uri {
        if (!viewModel.requestPermission(AndroidPermission.WRITE_EXTERNAL_STORAGE)) {
            throw AndroidPermissionDenied()
        }
        // Create the file entry to write into.
        val uri = viewModel.insertFile(key) ?: throw Exception("")
        // Copy the input stream into the new file.
        viewModel.contentResolver.openOutputStream(uri)?.use {
            // Only the output stream is closed; the caller still owns inputStream.
            inputStream.copyTo(it)
        }
        return uri
    }
}
