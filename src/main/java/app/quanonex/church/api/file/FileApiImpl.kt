/*
 * Serves files addressed by key from one base URL, either as a Retrofit response body or through
 * Glide. Keys are URL-encoded before they are joined to the base URL, both for Glide URLs and for
 * Retrofit download paths. The progress interceptor instance is shared by the client and by
 * downloadFile, which sets its listener around each request. HTTP failures from downloads pass
 * through withExceptionHandler for conversion.
 */
package app.quanonex.church.api.file

import android.graphics.drawable.Drawable
import androidx.annotation.Keep
import app.quanonex.church.api.AppInfoInterceptor
import app.quanonex.church.api.DownloadProgressInterceptor
import app.quanonex.church.common.extension.glide.loadImage
import app.quanonex.church.common.extension.retrofit.toDonkeyApiException
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.model.GlideUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Path
import java.net.URLEncoder

@Keep
class FileApiImpl(
  internal val glide: Glide,
  private val glideRequestManager: RequestManager,
) : FileApi {

  private val downloadProgressInterceptor = DownloadProgressInterceptor()
  private val downloadMutex = Mutex()
  /**
   * Read once per instance from the church.baseUrl system property; the built-in default applies
   * only when that property is unset.
   */
  private val baseUrl = System.getProperty("church.baseUrl") ?: "https://cdn.files.example"

  /**
   * Built once at construction; every request from this client runs both interceptors, and the
   * progress interceptor is the same object downloadFile assigns listeners to.
   */
  private val api: Api = run {
    // Created and configured but not added to the client
    val interceptor = HttpLoggingInterceptor()
    interceptor.level = HttpLoggingInterceptor.Level.BASIC

    val builder = OkHttpClient.Builder()
    builder.interceptors().add(AppInfoInterceptor())
    builder.interceptors().add(downloadProgressInterceptor)

    val client = builder.build()
    val retrofit = Retrofit.Builder()
      .baseUrl(baseUrl)
      .client(client)
      .build()

    retrofit.create(Api::class.java)
  }

  private suspend fun <T> withExceptionHandler(request: suspend () -> T): T {
    try {
      return request.invoke()
    } catch (e: HttpException) {
      throw e.toDonkeyApiException() ?: e
    }
  }

  // Disk cache must be cleared off the main thread, memory cache on it
  override suspend fun clearCache() {
    withContext(Dispatchers.IO) {
      glide.clearDiskCache()
    }
    withContext(Dispatchers.Main) {
      glide.clearMemory()
    }
  }

  /**
   * For example, key "a b/c" becomes "a+b%2Fc", so a slash inside a key stays part of one path
   * segment.
   */
  private fun glideUrl(key: String) = GlideUrl("$baseUrl/${URLEncoder.encode(key, "utf-8")}")

  override suspend fun downloadFile(key: String, onDownloadProgressUpdated: (key: String, progress: Int) -> Unit): ResponseBody =
    withExceptionHandler {
      downloadMutex.withLock {
        try {
          // The interceptor holds one listener at a time, so downloads run one after another;
          // finally clears it even when the request throws.
          downloadProgressInterceptor.onDownloadProgressUpdatedListener = onDownloadProgressUpdated
          // Marked encoded on the path parameter, so Retrofit sends this already-encoded key as is
          // instead of encoding it again.
          api.getFile(URLEncoder.encode(key, "utf-8"))
        } finally {
          downloadProgressInterceptor.onDownloadProgressUpdatedListener = null
        }
      }
    }


  /**
   * Same encoded URL that loadImage uses, so callers can build their own Glide requests against
   * it.
   */
  override fun fileUrl(key: String): GlideUrl = glideUrl(key)

  override suspend fun loadImage(key: String): Drawable =
    glideRequestManager.loadImage(glideUrl(key))

  interface Api {

    // Relative path, resolved against baseUrl by Retrofit.
    @GET("{key}")
    suspend fun getFile(
      @Path("key", encoded = true) key: String
    ): ResponseBody

  }
}
