/*
 * Wraps an OkHttp response body so that reading it reports download progress as a whole-number
 * percentage to a callback, tagged with the caller's key. source() wraps the inner body's source
 * in a counting forwarding source and buffers it. Each read adds to a running byte total and
 * compares the new percentage with the last one. Length and content type come straight from the
 * wrapped body.
 */
package app.quanonex.church.api

import okhttp3.MediaType
import okhttp3.ResponseBody

import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer

class ProgressResponseBody(
    val responseBody: ResponseBody,
    val key: String,
    private val onDownloadProgressUpdatedListener: ((key: String, progress: Int) -> Unit)
) : ResponseBody() {

    inner class CountingSource(source: Source): ForwardingSource(source) {
        private var totalBytesRead = 0L
        private var previousProgress = 0

        // Reports the download progress as a percentage whenever it changes
        override fun read(sink: Buffer, byteCount: Long): Long {
            val bytesRead = super.read(sink, byteCount)
            // End of stream returns -1, which is counted as zero so the total never shrinks.
            totalBytesRead += if (bytesRead == -1L) 0 else bytesRead
            // For example, 512 of 2048 bytes read gives 25; an unknown (-1) or zero length
            // suppresses the callback below.
            val progress = ((totalBytesRead.toFloat() / this@ProgressResponseBody.contentLength()) * 100).toInt()
            if (progress != previousProgress && this@ProgressResponseBody.contentLength() > 0)
                onDownloadProgressUpdatedListener.invoke(key, progress)
            previousProgress = progress

            return bytesRead
        }
    }

    override fun source(): BufferedSource {
        return CountingSource(responseBody.source()).buffer()
    }

    override fun contentLength() = responseBody.contentLength()

    override fun contentType(): MediaType? = responseBody.contentType()
}
