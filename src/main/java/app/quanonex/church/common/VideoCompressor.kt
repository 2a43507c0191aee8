/*
 * Shrinks a video by transcoding it to a lower resolution and bitrate, or hands back the input
 * when it is already small. compress reads height, width and bitrate with MediaMetadataRetriever
 * and picks a Resizer and a target bitrate from them. It then starts an asynchronous Transcoder
 * run, and CompressCallback resumes the suspended call with the output file, a
 * CancellationException or the failure.
 */
package app.quanonex.church.common

import android.media.MediaMetadataRetriever

import app.quanonex.church.common.extension.java.io.createNewFile

import com.otaliastudios.transcoder.Transcoder
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy
import com.otaliastudios.transcoder.resize.AtMostResizer
import com.otaliastudios.transcoder.resize.FractionResizer
import com.otaliastudios.transcoder.resize.Resizer

import java.io.File

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object VideoCompressor {

    private const val MIN_BITRATE = 20000
    private const val MIN_HEIGHT = 640
    private const val MIN_WIDTH = 360

    /**
     * Compresses the given video into [directory]. Videos that are small enough are returned unchanged.
     *
     * @param onProgressUpdated Callback that receives the compression progress, from 0 - 100.
     */
    suspend fun compress(
        directory: File,
        inputFile: File,
        onProgressUpdated: (Int) -> Unit
    ): File = suspendCoroutine { continuation ->
        val retriever = MediaMetadataRetriever()
        val height: Int
        val width: Int
        val bitrate: Int
        try {
            retriever.setDataSource(inputFile.path)
            // Missing metadata becomes 0, which triggers the early return below; a non-numeric
            // value makes toInt throw after release has run.
            height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
            width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
            bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toInt() ?: 0
        } finally {
            retriever.release()
        }

        // Any one value at or below its limit keeps the file, e.g. a video 1000 wide and 600 high
        // stays unchanged because 600 <= 640.
        if (bitrate <= MIN_BITRATE || height <= MIN_HEIGHT || width <= MIN_WIDTH) {
            onProgressUpdated(100)
            continuation.resume(inputFile)
            return@suspendCoroutine
        }

        val videoResizer = resizer(width, height)
        // Videos that pass the check above but have both sides under 960, e.g. 900x700, are also
        // returned without transcoding.
        if (videoResizer == null) {
            onProgressUpdated(100)
            continuation.resume(inputFile)
            return@suspendCoroutine
        }

        val outputFile = createNewFile(
            directory,
            "${inputFile.nameWithoutExtension}_compressed.${inputFile.extension}"
        )
        val fastStartFile = createNewFile(
            directory,
            "${outputFile.nameWithoutExtension}_fs.${outputFile.extension}"
        )
        fastStartFile.createNewFile()

        val videoStrategy = defaultVideoStrategy(videoResizer, bitrate)

        // transcode returns at once; the suspended call resumes only when the listener reports
        // completion, cancellation or failure, and progress arrives rounded up to whole percent.
        Transcoder.into(outputFile.path)
            .addDataSource(inputFile.path)
            .setVideoTrackStrategy(videoStrategy)
            .setListener(CompressCallback(outputFile, fastStartFile, continuation, onProgressUpdated))
            .transcode()
    }

    private fun defaultVideoStrategy(resizer: Resizer, bitrate: Int): DefaultVideoStrategy {
        return DefaultVideoStrategy.Builder()
            .addResizer(resizer)
            .bitRate(bitrate(bitrate))
            .build()
    }

    // Target bitrate, chosen from the bitrate of the source video.
    private fun bitrate(bitrate: Int): Long {
        return when {
            // Example: a 10,000,000 bps source falls to the second case and is encoded at
            // 1,500,000; anything under 4,000,000 gets 750,000.
            bitrate >= 15000000 -> 2000000L
            bitrate >= 8000000 -> 1500000L
            bitrate >= 4000000 -> 1000000L
            else -> 750000L
        }
    }

    // Returns null when the video is small enough to keep its size.
    private fun resizer(width: Int, height: Int): Resizer? {
        return when {
            // Either side reaching a threshold selects the case, e.g. 1920x1080 is halved to
            // 960x540 and 720x1280 is scaled by 0.75 to 540x960.
            width >= 1920 || height >= 1920 -> FractionResizer(0.5F)
            width >= 1280 || height >= 1280 -> FractionResizer(0.75F)
            // The longest side is 960–1279 here, and the output fits within 360 by 640 while
            // keeping the input shape.
            width >= 960 || height >= 960 -> AtMostResizer(360, 640)
            else -> null
        }
    }
}
