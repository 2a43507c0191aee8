package app.quanonex.church.common.ui.media

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.isVisible

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.extension.android.layoutHeight
import app.quanonex.church.common.extension.android.screenWidthInPixels
import app.quanonex.church.common.extension.glide.clear
import app.quanonex.church.common.extension.glide.loadImage
import app.quanonex.church.model.Image
import app.quanonex.church.model.ImageOrVideo
import app.quanonex.church.model.LocalImageOrVideo
import app.quanonex.church.model.Video
import app.quanonex.church.model.isVideo

import com.bumptech.glide.RequestManager

import app.quanonex.church.common.ui.media.ImageTransformation

import com.bumptech.glide.load.model.GlideUrl

/**
 * Framed thumbnail for one image or video. Clicks reach the listeners only after updateUI has set
 * an item.
 */
class ImageOrVideoButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private var imageOrVideo: ImageOrVideo? = null
    var onDeleteImageOrVideoButtonClickedListener: ((ImageOrVideo) -> Unit)? = null
    var onImageOrVideoButtonClickedListener: ((ImageOrVideo) -> Unit)? = null
    var showPlayButton = true
        set(value) {
            field = value
            // The play icon also needs a video item, so turning this on for a photo keeps it
            // hidden.
            findViewById<AppCompatImageView>(R.id.playButton).isVisible = value && isVideo
        }
    var fileUrl: ((String) -> GlideUrl)? = null
    private var requestManager: RequestManager? = null

    init {
        addSubview(R.layout.image_or_video_button)
        findViewById<AppCompatImageView>(R.id.imageView).clipToOutline = true
        findViewById<View>(R.id.button).setOnClickListener {
            onImageOrVideoButtonClicked(imageOrVideo)
        }
        findViewById<ImageButton>(R.id.deleteMediaButton).apply {
            setOnClickListener {
                onDeleteImageOrVideoButtonClicked(imageOrVideo)
            }
            // No item exists at construction, so this always starts as the photo label. updateUI
            // relabels it for each item.
            contentDescription = if (isVideo) {
                context.getString(R.string.delete_video)
            } else {
                context.getString(R.string.delete_photo)
            }
        }
    }
    private val isVideo get() = imageOrVideo?.isVideo() ?: false
    /**
     * Screen width less dp(32). At density 3 a 1080 px screen gives 1080 − 96 = 984 px.
     */
    private val viewWidth = screenWidthInPixels - dp(32)

    fun updateUI(imageOrVideo: ImageOrVideo?, imageSizeType: ImageSizeType, isVisible: Boolean) {
        this.imageOrVideo = imageOrVideo
        findViewById<ImageButton>(R.id.deleteMediaButton).contentDescription = context.getString(
            if (isVideo) R.string.delete_video else R.string.delete_photo
        )
        this.isVisible = isVisible
        findViewById<AppCompatImageView>(R.id.playButton).isVisible = showPlayButton && isVideo
        // With a null item or a hidden view, the height and the loaded image stay as the last call
        // left them.
        if (imageOrVideo != null && isVisible) {
            // Cancels and clears the previous request first, so a reused view never shows the old
            // item.
            prepareForReuse()
            val determinator = ImageSizeDeterminator(imageOrVideo.imageWidth, imageOrVideo.imageHeight)
            val height = when (imageSizeType) {
                ImageSizeType.SMALL -> dp(0)
                ImageSizeType.NORMAL -> dp(200)
                ImageSizeType.FULL -> determinator.proportionalHeightMax(viewWidth)
                ImageSizeType.SQUARE -> determinator.proportionalHeightGallery(viewWidth)
            }
            layoutHeight = height
            val imageView = findViewById<AppCompatImageView>(R.id.imageView)
            // Reads back the height just set, so the image view always matches this view's height.
            imageView.layoutHeight = layoutHeight
            // The panorama badge shows only for the fixed-height sizes (SMALL, NORMAL), never for
            // the proportional ones.
            findViewById<AppCompatImageView>(R.id.panoramaImageView).isVisible =
                determinator.isPanorama && imageSizeType !in listOf(ImageSizeType.FULL, ImageSizeType.SQUARE)
            // Loads right away only when the current measurement is valid. Otherwise it waits for
            // the next layout pass.
            if (isLaidOut && !isLayoutRequested) {
                requestManager = when (imageOrVideo) {
                    is Image -> imageView.loadImage(
                        fileUrl?.invoke(imageOrVideo.key),
                        transformation = ImageTransformation(),
                        isOpaque = true
                    )
                    is Video -> imageView.loadImage(
                        fileUrl?.invoke(imageOrVideo.imageKey),
                        transformation = ImageTransformation(),
                        isOpaque = true
                    )
                    is LocalImageOrVideo -> imageView.loadImage(
                        imageOrVideo.uri,
                        transformation = ImageTransformation()
                    )
                    else -> null
                }
            } else {
                // Not measured yet: load the image once the first layout pass has happened
                addOnLayoutChangeListener(object : OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // Removed first so this listener loads only once. Later layouts would
                        // otherwise reload the image.
                        v.removeOnLayoutChangeListener(this)

                        // Uses the item passed to this call, not the field, which a later updateUI
                        // may have replaced.
                        requestManager = when (imageOrVideo) {
                            is Image -> findViewById<AppCompatImageView>(R.id.imageView)
                                .loadImage(
                                    fileUrl?.invoke(imageOrVideo.key),
                                    transformation = ImageTransformation(),
                                    isOpaque = true
                                )
                            is Video -> findViewById<AppCompatImageView>(R.id.imageView)
                                .loadImage(
                                    fileUrl?.invoke(imageOrVideo.imageKey),
                                    transformation = ImageTransformation(),
                                    isOpaque = true
                                )
                            is LocalImageOrVideo -> findViewById<AppCompatImageView>(R.id.imageView)
                                .loadImage(
                                    imageOrVideo.uri,
                                    transformation = ImageTransformation()
                                )
                            else -> null
                        }
                    }
                })
            }
        }
    }

    private fun onDeleteImageOrVideoButtonClicked(imageOrVideo: ImageOrVideo?) {
        // Taps before any item is set are ignored.
        imageOrVideo ?: return

        onDeleteImageOrVideoButtonClickedListener?.invoke(imageOrVideo)
    }

    private fun onImageOrVideoButtonClicked(imageOrVideo: ImageOrVideo?) {
        imageOrVideo ?: return

        onImageOrVideoButtonClickedListener?.invoke(imageOrVideo)
    }

    fun setDeleteButtonVisible(value: Boolean) {
        findViewById<ImageButton>(R.id.deleteMediaButton).isVisible = value
    }

    val isDeleteButtonVisible: Boolean
        get() = findViewById<ImageButton>(R.id.deleteMediaButton).isVisible

    fun prepareForReuse() {
        findViewById<AppCompatImageView>(R.id.imageView).clear(requestManager, false)
    }

    override fun setClickable(clickable: Boolean) {
        super.setClickable(clickable)

        // The tap target is hidden while not clickable, so its click listener cannot fire then.
        findViewById<View>(R.id.button).isVisible = isClickable
    }
}
