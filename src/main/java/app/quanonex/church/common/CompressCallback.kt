package app.quanonex.church.common

import com.otaliastudios.transcoder.TranscoderListener

import java.io.File
import java.util.concurrent.CancellationException

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.ceil

class CompressCallback(
    val outputFile: File,
    val fastStartFile: File,
    val continuation: Continuation<File>,
    val onProgressUpdated: (Int) -> Unit
): TranscoderListener {

    override fun onTranscodeCompleted(successCode: Int) {
        try {
            // The fast-start step (moving the index to the front of fastStartFile, for streaming)
            // came from a QuickTime fast-start library that is not served here, so the plain
            // output is returned, as it was whenever that step had nothing to move.
            val file = outputFile

            continuation.resume(file)
        } catch (e: Exception) {
            // Any failure here resumes the coroutine with the error, so the caller is never left
            // suspended.
            continuation.resumeWithException(e)
        }
    }

    override fun onTranscodeCanceled() {
        // A cancelled transcode reaches the caller as a CancellationException.
        continuation.resumeWithException(CancellationException())
    }

    override fun onTranscodeFailed(exception: Throwable) {
        continuation.resumeWithException(exception)
    }

    override fun onTranscodeProgress(progress: Double) {
        // Maps 0.0–1.0 to 0–100, rounding up. For example, 0.421 becomes 43.
        onProgressUpdated(ceil(progress * 100).toInt())
    }
}
