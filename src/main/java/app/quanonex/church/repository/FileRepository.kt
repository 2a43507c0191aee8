package app.quanonex.church.repository

import a9.b_2
import android.graphics.drawable.Drawable
import app.quanonex.church.api.file.FileApi
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import f2.f_2
import hf.f0_2
import kotlinx.coroutines.CoroutineScope

class FileRepository(
    private val fileApi: FileApi
): SessionRepository.Observer, CoroutineScope by b_2.f() {
    suspend fun clearCache() {
        fileApi.clearCache()
    }

    suspend fun downloadFile(
        key: String?,
        downloadProgressUpdated: (fileName: String, progress: Int) -> Unit
    ): f0_2 {
        return fileApi.downloadFile(key, downloadProgressUpdated)
    }

    fun fileUrl(key: String?): f_2? {
        // A null key gives a null URL without calling the API.
        return if (key == null) null else fileApi.fileUrl(key)
    }

    suspend fun loadImage(
        key: String?
    ): Drawable? {
        return fileApi.loadImage(key)
    }

    override fun onSignedOut() {
        // onSignedOut cannot suspend, so the cache is cleared in a coroutine on this repository's
        // scope.
        launchWithSupervisorScope { clearCache() }
    }
}
