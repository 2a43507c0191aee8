/*
 * Contract for fetching stored files by key: clearing caches, raw downloads with progress
 * callbacks, and Glide URLs or loaded images.
 */
package app.quanonex.church.api.file

import android.graphics.drawable.Drawable
import androidx.annotation.Keep
import com.bumptech.glide.load.model.GlideUrl
import okhttp3.ResponseBody

@Keep
interface FileApi {
  suspend fun clearCache()
  /**
   * The callback receives the requested key together with an integer progress value.
   */
  suspend fun downloadFile(key: String, onDownloadProgressUpdated: (key: String, progress: Int) -> Unit): ResponseBody
  fun fileUrl(key: String): GlideUrl
  suspend fun loadImage(key: String): Drawable
}
