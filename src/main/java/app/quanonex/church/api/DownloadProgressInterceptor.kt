/*
 * OkHttp interceptor that, while a listener is set, wraps each response body in a
 * ProgressResponseBody tagged with the URL's last path segment, so progress is reported per
 * filename as the body is read.
 */
package app.quanonex.church.api

import okhttp3.Interceptor
import okhttp3.Response

class DownloadProgressInterceptor : Interceptor {

    var onDownloadProgressUpdatedListener: ((filename: String, progress: Int) -> Unit)? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // For a URL ending in /files/a.pdf the filename is a.pdf.
        val filename = request.url.pathSegments.last()
        val originalResponse = chain.proceed(request)
        // Responses without a body, or made while no listener is set, are returned unchanged.
        originalResponse.body?.let { body ->
            return onDownloadProgressUpdatedListener?.let {
                originalResponse.newBuilder()
                    .body(ProgressResponseBody(body, filename, it))
                    .build()
            } ?: originalResponse
        }
        return originalResponse
    }
}
