package app.quanonex.church.api

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer

/**
 * Wraps an upload body (a multipart form) and reports its upload progress as a whole-number
 * percentage; the wire format is the wrapped body's own. The upload counterpart of
 * ProgressResponseBody.
 */
class ProgressRequestBody(
    val requestBody: RequestBody,
    private val progressUpdatedListener: ((progress: Int) -> Unit)?
) : RequestBody() {

    inner class CountingSink(sink: Sink) : ForwardingSink(sink) {
        private var totalBytesWritten = 0L
        private var previousProgress = 0

        override fun write(source: Buffer, byteCount: Long) {
            super.write(source, byteCount)
            totalBytesWritten += byteCount
            val progress = ((totalBytesWritten.toFloat() / this@ProgressRequestBody.contentLength()) * 100).toInt()
            if (progress != previousProgress)
                progressUpdatedListener?.invoke(progress)
            previousProgress = progress
        }
    }

    override fun contentType(): MediaType? = requestBody.contentType()

    override fun contentLength() = requestBody.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val countingSink = CountingSink(sink).buffer()
        requestBody.writeTo(countingSink)
        // The buffered wrapper must hand its last bytes on to the counting sink.
        countingSink.flush()
    }
}
