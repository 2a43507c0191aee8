/*
 * Renders a read-only fundraiser: title, description, media grid, the first PDF and the first link
 * preview, each in a child view of an inflated layout. `updateWith` is the single entry point and
 * calls one private setter per section. The listener properties keep no state of their own: each
 * get or set reaches into a child view by id. Because of this, they only work after `init` has
 * inflated the layout, and a value set here is the same one the child reports.
 */
package app.quanonex.church.fundraiser

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.core.view.isVisible

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.core.isNotNullOrBlank
import app.quanonex.church.linkpreview.LinkPreviewResponse
import app.quanonex.church.linkpreview.LinkPreviewState
import app.quanonex.church.model.Fundraiser
import app.quanonex.church.model.ImageOrVideo
import app.quanonex.church.model.LinkPreview
import app.quanonex.church.model.Pdf
import app.quanonex.church.model.toWebLinkPreviewResponse

import com.bumptech.glide.load.model.GlideUrl

import app.quanonex.church.common.ui.BetterTextView
import app.quanonex.church.common.ui.media.ImageAndVideoView
import app.quanonex.church.common.ui.media.PdfView
import app.quanonex.church.linkpreview.LinkPreviewView
import com.google.android.material.textview.MaterialTextView

class FundraiserContentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    // region Listeners
    var onImageOrVideoButtonClicked: ((ImageOrVideo) -> Unit)?
        get() = findViewById<ImageAndVideoView>(R.id.fundraiserContentViewImageOrVideoView).onImageOrVideoButtonClicked
        set(value) {
            findViewById<ImageAndVideoView>(R.id.fundraiserContentViewImageOrVideoView).onImageOrVideoButtonClicked = value
        }

    /**
     * Forwards to the media view's handler for its "show more" control.
     */
    var onShowMoreImagesOrVideosButtonClicked: ((ImageOrVideo) -> Unit)?
        get() = findViewById<ImageAndVideoView>(R.id.fundraiserContentViewImageOrVideoView).onShowMoreImagesOrVideosButtonClicked
        set(value) {
            findViewById<ImageAndVideoView>(R.id.fundraiserContentViewImageOrVideoView).onShowMoreImagesOrVideosButtonClicked = value
        }

    /**
     * Forwards to the PDF view, which only ever shows the fundraiser's first PDF.
     */
    var onPdfButtonClicked: ((Pdf) -> Unit)?
        get() = findViewById<PdfView>(R.id.fundraiserContentViewPdfView).onPdfButtonClicked
        set(value) {
            findViewById<PdfView>(R.id.fundraiserContentViewPdfView).onPdfButtonClicked = value
        }

    /**
     * Forwards to the link preview view; the callback receives the converted response, not the
     * `LinkPreview` model.
     */
    var onWebLinkPreviewButtonClicked: ((LinkPreviewResponse) -> Unit)?
        get() = findViewById<LinkPreviewView>(R.id.fundraiserContentViewWebLinkPreview).onLinkPreviewButtonClicked
        set(value) {
            findViewById<LinkPreviewView>(R.id.fundraiserContentViewWebLinkPreview).onLinkPreviewButtonClicked = value
        }
    // endregion

    // region Lifecycle
    init {
        // Inflate the layout
        addSubview(R.layout.fundraiser_content_view)
    }
    // endregion

    // region Private Methods
    private fun setImagesOrVideos(fundraiser: Fundraiser, fileUrl: (String) -> GlideUrl?) {
        // Videos are placed before images. For example, one video and two images give a list of
        // three with the video at index 0.
        val imagesOrVideos: List<ImageOrVideo> = fundraiser.videos + fundraiser.images

        // The media view is hidden for an empty list but still receives it, so earlier content is
        // replaced rather than left behind.
        findViewById<ImageAndVideoView>(R.id.fundraiserContentViewImageOrVideoView).isVisible = imagesOrVideos.isNotEmpty()
        findViewById<ImageAndVideoView>(R.id.fundraiserContentViewImageOrVideoView).isEditable = false
        findViewById<ImageAndVideoView>(R.id.fundraiserContentViewImageOrVideoView).showPlayButton = true
        findViewById<ImageAndVideoView>(R.id.fundraiserContentViewImageOrVideoView).setImagesAndVideos(imagesOrVideos, fileUrl)
    }

    private fun setMessage(fundraiser: Fundraiser) {
        val message = fundraiser.description

        // The text view is hidden when the description is null or blank, but its text is still
        // replaced.
        findViewById<BetterTextView>(R.id.fundraiserContentViewMessageTextView).isVisible = message.isNotNullOrBlank()
        findViewById<BetterTextView>(R.id.fundraiserContentViewMessageTextView).isLinkifyEnabled = true
        // Link taps are enabled only when the text view itself is clickable, as set by the layout
        // or elsewhere.
        findViewById<BetterTextView>(R.id.fundraiserContentViewMessageTextView).canClickLinks = findViewById<BetterTextView>(R.id.fundraiserContentViewMessageTextView).isClickable
        findViewById<BetterTextView>(R.id.fundraiserContentViewMessageTextView).text = message
    }

    private fun setPdf(fundraiser: Fundraiser, fileUrl: (String) -> GlideUrl?) {
        // Only the first PDF is shown and any others are ignored.
        val pdf = fundraiser.pdfs.firstOrNull()

        findViewById<PdfView>(R.id.fundraiserContentViewPdfView).isVisible = pdf != null
        findViewById<PdfView>(R.id.fundraiserContentViewPdfView).isEditable = false
        // With no PDF, `setPdf` is not called, so the hidden view keeps whatever it showed before.
        pdf?.run { findViewById<PdfView>(R.id.fundraiserContentViewPdfView).setPdf(pdf, fileUrl) }
    }

    private fun setTitle(fundraiser: Fundraiser) {
        findViewById<MaterialTextView>(R.id.fundraiserContentViewTitleTextView).text = fundraiser.name
    }

    private fun setWebLinkPreview(linkPreviews: List<LinkPreview>) {
        val linkPreview = linkPreviews.firstOrNull()
        val webLinkPreviewResponse = linkPreview?.toWebLinkPreviewResponse()
        // With no preview, the view gets `UNKNOWN` and a null response. Any converted response is
        // treated as already fetched, so no loading state is ever shown here.
        val webLinkPreviewState = when {
            webLinkPreviewResponse == null -> LinkPreviewState.UNKNOWN
            else -> LinkPreviewState.SUCCEEDED
        }

        // Visibility follows the presence of the `LinkPreview` model, not of the converted
        // response.
        findViewById<LinkPreviewView>(R.id.fundraiserContentViewWebLinkPreview).isVisible = linkPreview != null
        findViewById<LinkPreviewView>(R.id.fundraiserContentViewWebLinkPreview).setStateAndResponse(webLinkPreviewState, webLinkPreviewResponse)
        findViewById<LinkPreviewView>(R.id.fundraiserContentViewWebLinkPreview).isEditable = false
    }
    // endregion

    // region Public Methods
    fun updateWith(fundraiser: Fundraiser, fileUrl: (String) -> GlideUrl?) {
        // Every section is reset on each call, so a reused view does not keep the previous
        // fundraiser's title, text, media or preview.
        setTitle(fundraiser)
        setMessage(fundraiser)
        setImagesOrVideos(fundraiser, fileUrl)
        setPdf(fundraiser, fileUrl)
        setWebLinkPreview(fundraiser.linkPreviews)
    }
    // endregion
}
