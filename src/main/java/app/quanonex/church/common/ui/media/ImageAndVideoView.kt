/*
 * Shows a list of images or videos in a two-row grid of five media buttons, with a dimmed overlay
 * and a "+N" label when the list has more than four items. setImagesAndVideos stores the list,
 * hands the URL builder to every button and calls updateUI, which sets each button's content, size
 * type and visibility from the list size. Clicks from the buttons and the overlay are wired once
 * in init to the three callback properties, which callers can assign or replace at any time.
 * isEditable, showPlayButton and setClickable push their state to all five buttons.
 */
package app.quanonex.church.common.ui.media

import com.bumptech.glide.load.model.GlideUrl
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.drawable
import app.quanonex.church.common.extension.android.layoutHeight
import app.quanonex.church.common.ui.transition.ChangeBoundsTransition
import app.quanonex.church.model.ImageOrVideo
import com.google.android.material.textview.MaterialTextView

class ImageAndVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Resolved on first use, which happens in init after addSubview has inflated the layout that
     * holds these five buttons.
     */
    private val mediaButtons by lazy {
        listOf(
            findViewById<ImageOrVideoButton>(R.id.firstMediaButton),
            findViewById<ImageOrVideoButton>(R.id.secondMediaButton),
            findViewById<ImageOrVideoButton>(R.id.thirdMediaButton),
            findViewById<ImageOrVideoButton>(R.id.fourthMediaButton),
            findViewById<ImageOrVideoButton>(R.id.fifthMediaButton)
        )
    }

    private var imagesAndVideos = emptyList<ImageOrVideo>()

    private val numberOfAttachments get() = imagesAndVideos.count()

    /**
     * True from five items up; it shows the overlay and the remaining-count label and hides the
     * delete control on the fifth button.
     */
    private val hasExceededMaxNumberOfVisibleAttachments get() = numberOfAttachments > MAX_NUMBER_OF_VISIBLE_MEDIA

    /**
     * The item at index 3, or null when there are fewer than four items; it feeds the fifth button
     * and the overlay tap.
     */
    private val lastVisibleImageOrVideo get() = imagesAndVideos.getOrNull(MAX_NUMBER_OF_VISIBLE_MEDIA - 1)

    var onImageOrVideoButtonClicked: ((ImageOrVideo) -> Unit)? = null

    var onDeleteImageOrVideoButtonClicked: ((ImageOrVideo) -> Unit)? = null

    var onShowMoreImagesOrVideosButtonClicked: ((ImageOrVideo) -> Unit)? = null

    /**
     * The setter updates every button, but the next updateUI sets the fifth button's delete
     * control again from this value and the item count.
     */
    var isEditable = true
        set(value) {
            field = value
            mediaButtons.forEach {
                it.setDeleteButtonVisible(value)
            }
        }

    var showPlayButton = true
        set(value) {
            field = value
            mediaButtons.forEach {
                it.showPlayButton = value
            }
        }

    init {
        addSubview(R.layout.image_and_video_view)

        // Each listener reads the callback property when it fires, so setting the callback after
        // construction still takes effect.
        mediaButtons.forEach { button ->
            button.onImageOrVideoButtonClickedListener = {
                onImageOrVideoButtonClicked?.invoke(it)
            }
        }

        mediaButtons.forEach { button ->
            button.onDeleteImageOrVideoButtonClickedListener = {
                onDeleteImageOrVideoButtonClicked?.invoke(it)
            }
        }

        // The overlay is only VISIBLE when there are more than four items, so index 3 exists when
        // this tap arrives.
        findViewById<View>(R.id.lastImageOverlayView).setOnClickListener {
            onShowMoreImagesOrVideosButtonClicked?.invoke(lastVisibleImageOrVideo!!)
        }
    }

    /**
     * Worked cases: one item gives index 0 FULL; two give NORMAL for both; three give index 0
     * SQUARE, index 1 NORMAL and index 2 SMALL; every index above 1 is SMALL.
     */
    private fun imageSizeType(index: Int): ImageSizeType =
        when {
            index == 0 && numberOfAttachments == 1 -> ImageSizeType.FULL
            index == 0 && numberOfAttachments > 2 -> ImageSizeType.SQUARE
            index > 1 -> ImageSizeType.SMALL
            else -> ImageSizeType.NORMAL
        }

    /**
     * The ripple background is used only while the overlay is clickable, so the overlay shows no
     * touch feedback when it is not.
     */
    private fun updateLastImageOverlayView(clickable: Boolean) {
        val backgroundDrawableRes = if (clickable) R.drawable.shape_square_rounded_corner_16dp_black_transparent_with_ripple else R.drawable.shape_square_rounded_corner_16dp_black_transparent
        findViewById<View>(R.id.lastImageOverlayView).apply {
            isClickable = clickable
            background = this@ImageAndVideoView.drawable(backgroundDrawableRes)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateUI(animate: Boolean) {
        val noImagesOrVideos = imagesAndVideos.isEmpty()
        // An empty list hides the whole view with GONE, so it takes no space in its parent.
        visibility = if (noImagesOrVideos) GONE else VISIBLE

        // The transition starts before any change, so the visibility and size changes below are
        // animated together.
        if (animate) beginDelayedTransition(ChangeBoundsTransition())

        val firstMedia = imagesAndVideos.getOrNull(0)
        val secondMedia = imagesAndVideos.getOrNull(1)
        val thirdMedia = imagesAndVideos.getOrNull(2)

        findViewById<ImageOrVideoButton>(R.id.firstMediaButton).apply {
            updateUI(
                imageOrVideo = firstMedia,
                imageSizeType = imageSizeType(0),
                isVisible = true
            )
        }

        findViewById<ImageOrVideoButton>(R.id.secondMediaButton).apply {
            updateUI(
                imageOrVideo = secondMedia,
                imageSizeType = imageSizeType(1),
                isVisible = numberOfAttachments == 2
            )
        }

        val thirdButton = findViewById<ImageOrVideoButton>(R.id.thirdMediaButton).apply {
            updateUI(
                imageOrVideo = secondMedia,
                imageSizeType = imageSizeType(2),
                isVisible = (numberOfAttachments in listOf(3, MAX_NUMBER_OF_VISIBLE_MEDIA) || hasExceededMaxNumberOfVisibleAttachments)
            )
        }

        val fourthButton = findViewById<ImageOrVideoButton>(R.id.fourthMediaButton).apply {
            updateUI(
                imageOrVideo = thirdMedia,
                imageSizeType = imageSizeType(3),
                isVisible = (numberOfAttachments in listOf(3, MAX_NUMBER_OF_VISIBLE_MEDIA) || hasExceededMaxNumberOfVisibleAttachments)
            )
        }

        val fifthButton = findViewById<ImageOrVideoButton>(R.id.fifthMediaButton).apply {
            updateUI(
                imageOrVideo = lastVisibleImageOrVideo,
                imageSizeType = imageSizeType(4),
                isVisible = numberOfAttachments == MAX_NUMBER_OF_VISIBLE_MEDIA || hasExceededMaxNumberOfVisibleAttachments
            )

            // With more than four items the overlay covers the fifth button, so its delete control
            // stays hidden even when editable.
            setDeleteButtonVisible(isEditable && !hasExceededMaxNumberOfVisibleAttachments)
        }

        findViewById<ConstraintLayout>(R.id.secondRow).apply {
            visibility = if (thirdButton.isVisible || fourthButton.isVisible || fifthButton.isVisible) VISIBLE else GONE

            // A zero height keeps the collapsed row from taking space once it is GONE.
            layoutHeight = if (visibility == VISIBLE) ViewGroup.LayoutParams.WRAP_CONTENT else 0
        }

        findViewById<View>(R.id.lastImageOverlayView).apply {
            visibility = if (hasExceededMaxNumberOfVisibleAttachments) VISIBLE else GONE
        }

        findViewById<MaterialTextView>(R.id.numberOfRemainingImagesOrVideos).apply {
            visibility = if (hasExceededMaxNumberOfVisibleAttachments) VISIBLE else GONE
            // For example, seven items give "+3"; with four or fewer items the text would be zero
            // or negative, but the label is then GONE.
            text = "+${imagesAndVideos.size - MAX_NUMBER_OF_VISIBLE_MEDIA}"
        }

        // Asks the first row to lay out again, because the size types of its buttons may have
        // changed.
        findViewById<ConstraintLayout>(R.id.firstRow).requestLayout()
    }

    fun prepareForReuse() {
        mediaButtons.forEach { it.prepareForReuse() }
    }

    /**
     * Passes the flag to every button and to the overlay's click state and background.
     */
    override fun setClickable(clickable: Boolean) {
        super.setClickable(clickable)
        mediaButtons.forEach { it.isClickable = clickable }
        updateLastImageOverlayView(clickable = clickable)
    }

    fun setImagesAndVideos(
        imagesAndVideos: List<ImageOrVideo>,
        fileUrl: (String) -> GlideUrl?,
        animate: Boolean = false
    ) {
        // The list is stored before updateUI runs, because the computed properties above read it.
        this.imagesAndVideos = imagesAndVideos
        mediaButtons.forEach { it.fileUrl = fileUrl }
        updateUI(animate = animate)
    }

    @Keep
    companion object {
        /**
         * Also the index bound used by lastVisibleImageOrVideo and the threshold for the "+N"
         * overlay.
         */
        const val MAX_NUMBER_OF_VISIBLE_MEDIA = 4
    }
}
