/*
 * Shows one page of a fullscreen media pager: either a zoomable image or a video in an ExoPlayer
 * view. `updateWith` only picks which of the two views is visible and loads images. Video is
 * loaded and started only by `playVideo`, on a player passed in by the caller, and is detached
 * again by `stopVideo`. A touch listener decides whether drags go to the zoomable image or may be
 * taken by the parent pager.
 */
package app.quanonex.church.fullscreenmediagallery

import android.annotation.SuppressLint
import android.net.Uri
import android.view.MotionEvent
import android.view.View

import androidx.core.view.isVisible

import app.quanonex.church.R
import app.quanonex.church.common.extension.glide.loadImage
import app.quanonex.church.common.extension.widget.recyclerview.context
import app.quanonex.church.common.ui.EasyViewPager
import app.quanonex.church.model.Image
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.LocalVideo
import app.quanonex.church.model.Media
import app.quanonex.church.model.Video
import app.quanonex.church.model.isVideo

import com.bumptech.glide.load.model.GlideUrl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.drm.DefaultDrmSessionManagerProvider
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.util.Util
import com.ortiz.touchview.TouchImageView

@SuppressLint("ClickableViewAccessibility")
class FullscreenMediaPageViewHolder(val containerView: View) : EasyViewPager.ViewHolder(containerView) {

    /**
     * Built once in `init` and sent as the HTTP user agent by both `loadVideo` overloads.
     */
    private val userAgent: String

    /**
     * Has no backing field, so every access calls `findViewById` again; the same holds for
     * `playerView`.
     */
    private val imageView: TouchImageView
        get() = containerView.findViewById(R.id.imageView)

    private val playerView: PlayerView
        get() = containerView.findViewById(R.id.playerView)

    init {
        // Prepare user agent
        userAgent = Util.getUserAgent(context, "FullScreenPlayer")

        // Returning true means the event is consumed here and never reaches the `TouchImageView`'s
        // own zoom and pan handling; returning false passes it on.
        imageView.setOnTouchListener(fun (v, ev): Boolean {
            // `&&` binds tighter than `||`, so this holds for multi-touch or for an image that can
            // scroll both ways. For example, an image zoomed in but resting on its left edge fails
            // `canScrollHorizontally(-1)`, so a one-finger drag there is left to the pager.
            if (ev.pointerCount >= 2 || v.canScrollHorizontally(1) && imageView.canScrollHorizontally(-1)) {
                when (ev.action) {
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                        // Stops the parent pager from taking the gesture while the image pans or
                        // pinches.
                        containerView.parent.requestDisallowInterceptTouchEvent(true)
                        return false
                    }
                    // Gives interception back to the parent when the finger lifts; the event then
                    // falls through to return true.
                    MotionEvent.ACTION_UP ->
                        containerView.parent.requestDisallowInterceptTouchEvent(false)
                }
            }

            return true
        })
    }

    /**
     * Wraps the URI in a progressive (single-file) source built with default DRM and load-error
     * policies; both `loadVideo` overloads share it.
     */
    private fun getMediaSource(dataSourceFactory: DataSource.Factory, uri: Uri?): MediaSource {
        val mediaItem = MediaItem.Builder().setUri(uri).build()
        val drmSessionManagerProvider = DefaultDrmSessionManagerProvider()
        val loadErrorHandlingPolicy = DefaultLoadErrorHandlingPolicy()

        return ProgressiveMediaSource.Factory(dataSourceFactory, DefaultExtractorsFactory())
            .setDrmSessionManagerProvider(drmSessionManagerProvider)
            .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
            .createMediaSource(mediaItem)
    }

    private fun loadVideo(key: String, fileUrl: (String) -> GlideUrl?, player: ExoPlayer?) {
        // If no URL can be built for the key, the method returns before any source is set, so the
        // player stays empty after the stop in `playVideo`.
        val fileUrl = fileUrl(key)?: return
        val uri = Uri.parse(fileUrl.toStringUrl())
        val authorizationToken = fileUrl.headers["Authorization"]

        val dataSourceFactory = DefaultHttpDataSource.Factory().setUserAgent(userAgent)

        // Copies the `Authorization` header from the `GlideUrl` so the video request is authorised
        // like the image loads; an absent header falls back to an empty value.
        dataSourceFactory.setDefaultRequestProperties(mapOf("Authorization" to (authorizationToken ?: "")))

        val mediaSource = getMediaSource(dataSourceFactory, uri)

        player?.setMediaSource(mediaSource)
        player?.prepare()
    }

    private fun loadVideo(uri: Uri, player: ExoPlayer?) {
        // Local URIs go through `DefaultDataSourceFactory`, which can read content and file URIs
        // as well as HTTP.
        val dataSourceFactory = DefaultDataSourceFactory(context, userAgent)
        val mediaSource = getMediaSource(dataSourceFactory, uri)
        player?.setMediaSource(mediaSource)
        player?.prepare()
    }

    fun playVideo(media: Media, fileUrl: (String) -> GlideUrl?, player: ExoPlayer?) {
        // Play the video
        player?.stop(true)
        playerView.player = player
        player?.playWhenReady = true
        player?.repeatMode = Player.REPEAT_MODE_OFF

        // Any other media type leaves the player attached to this page with nothing loaded.
        when (media) {
            is Video -> loadVideo(media.key, fileUrl, player)
            is LocalVideo -> loadVideo(media.uri, player)
            else -> Unit
        }
    }

    /**
     * Detaches the player so another page can attach it to its own view.
     */
    fun stopVideo(player: ExoPlayer?) {
        player?.stop(true)
        playerView.player = null
    }

    fun updateWith(media: Media, fileUrl: (String) -> GlideUrl?) {
        val isVideo = media.isVideo()
        // Exactly one of the two views is visible. Videos are not loaded here; their view stays
        // empty until `playVideo` is called.
        imageView.isVisible = !isVideo
        playerView.isVisible = isVideo

        when (media) {
            is Image -> imageView.loadImage(fileUrl(media.key))
            is LocalImage -> imageView.loadImage(media.uri)
            else -> Unit
        }
    }
}
