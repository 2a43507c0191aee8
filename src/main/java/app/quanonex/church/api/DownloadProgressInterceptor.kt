package app.quanonex.church.api

import hf.e0_2
import hf.t_2
import lf.f_2

class DownloadProgressInterceptor : t_2 {

    var onDownloadProgressUpdatedListener: ((filename: String, progress: Int) -> Unit)? = null

    override fun intercept(chain: t_2.a_2): e0_2 {
        // Throws ClassCastException if chain is not f_2.
        chain as f_2
        val request = chain.e
        val filename = request.a.f.last()
        val originalResponse = chain.b(request, chain.b, chain.c)
        // The body is wrapped only when it exists and a listener is set; otherwise the original
        // response passes through.
        originalResponse.z?.let { body ->
            return onDownloadProgressUpdatedListener?.let {
                val builder = e0_2.a_2(originalResponse)
                builder.g = ProgressResponseBody(body, filename, it)
                builder.a()
            } ?: originalResponse
        }
        return originalResponse
    }
}
