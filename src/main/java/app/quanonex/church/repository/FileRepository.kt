/*
 * Forwards file downloads, image loads, URL building and cache clearing to fileApi, and clears
 * that cache when the session signs out.
 */
package app.quanonex.church.repository

import android.graphics.drawable.Drawable
import app.quanonex.church.api.file.FileApi
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import com.bumptech.glide.load.model.GlideUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import okhttp3.ResponseBody

class FileRepository(
    private val fileApi: FileApi
): SessionRepository.Observer, CoroutineScope by MainScope() {
    suspend fun clearCache() {
        fileApi.clearCache()
    }

    suspend fun downloadFile(
        key: String,
        downloadProgressUpdated: (fileName: String, progress: Int) -> Unit
    ): ResponseBody {
        return fileApi.downloadFile(key, downloadProgressUpdated)
    }

    fun fileUrl(key: String?): GlideUrl? {
        // A null key yields null without touching fileApi.
        return if (key == null) null else fileApi.fileUrl(key)
    }

    suspend fun loadImage(
        key: String
    ): Drawable? {
        return fileApi.loadImage(key)
    }

    override fun onSignedOut() {
        // Runs clearCache in a coroutine on this MainScope-backed scope, since onSignedOut is not
        // a suspend function.
        launchWithSupervisorScope { clearCache() }
    }
}
