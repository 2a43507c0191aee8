/*
 * Renders one PDF attachment as a card, inflated from pdf_view, showing its title, thumbnail,
 * formatted size and optional download and delete buttons. Callers bind it in one of two ways.
 * setLocalPdf takes a file on the device with an already decoded bitmap and an optional size
 * limit. setPdf takes a RemotePdf, whose thumbnail is loaded through Glide from a key-to-URL
 * function. Both paths store the model through the private setPdf, so the click handlers can pass
 * it to onPdfButtonClicked or onDeletePdfButtonClicked. When the card is reused, prepareForReuse
 * clears the previous Glide request, and the MainScope is cancelled when the view is detached.
 */
package app.quanonex.church.common.ui.media

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.drawable
import app.quanonex.church.common.extension.android.font
import app.quanonex.church.common.extension.core.formatFileSize
import app.quanonex.church.common.extension.core.formatShortFileSize
import app.quanonex.church.common.extension.glide.clear
import app.quanonex.church.common.extension.glide.loadImage
import app.quanonex.church.model.LocalPdf
import app.quanonex.church.model.Pdf
import app.quanonex.church.model.RemotePdf
import app.quanonex.church.model.isDownloading
import com.bumptech.glide.RequestManager
import com.google.android.material.textview.MaterialTextView
import com.bumptech.glide.load.model.GlideUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import app.quanonex.church.common.ui.media.ImageTransformation

class PdfView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), CoroutineScope by MainScope() {

    /* Private Properties */

    private var requestManager: RequestManager? = null
    
    /**
     * Last bound model; both click handlers return without calling back while it is null.
     */
    private var pdf: Pdf? = null

    /* Public Properties */

    var name: String? = null
        set(value) {
            field = value
            // Every assignment, including null, is written straight to the title view.
            findViewById<MaterialTextView>(R.id.titleTextView).text = value
        }

    var onDeletePdfButtonClicked: ((Pdf) -> Unit)? = null

    var onPdfButtonClicked: ((Pdf) -> Unit)? = null

    var hasWhiteBackground = false
        set(value) {
            field = value
            // The inner elements always take the opposite shade of the container, so a white card
            // gets grey image, button and progress backgrounds, and a grey card gets white ones.
            findViewById<ConstraintLayout>(R.id.pdfViewContainer).background = drawable(if (value) R.drawable.shape_white_rounded_corner_16dp else R.drawable.shape_grey_3_rounded_corner_16dp)
            findViewById<AppCompatImageView>(R.id.pdfImageView).background = drawable(if (value) R.drawable.shape_grey_3_rounded_corner_16dp else R.drawable.shape_white_rounded_corner_16dp)
            findViewById<AppCompatImageButton>(R.id.downloadPdfButton).background = drawable(if (value) R.drawable.shape_circle_grey_3_with_ripple else R.drawable.shape_circle_white_with_ripple)
            findViewById<ProgressBar>(R.id.downloadPdfProgressBar).progressDrawable = drawable(if (value) R.drawable.shape_activity_indicator_determinate_white else R.drawable.shape_activity_indicator_determinate_grey_2)
        }

    /**
     * The setter runs only on assignment, so until isEditable is set the delete button keeps the
     * visibility declared in pdf_view.
     */
    var isEditable = true
        set(value) {
            field = value
            findViewById<AppCompatImageButton>(R.id.deletePdfButton).visibility = if (value) View.VISIBLE else View.GONE
        }

    /* Init 'n Dispose */

    init {
        // Must run before anything else, because every findViewById in this class looks up views
        // inside this inflated layout.
        addSubview(R.layout.pdf_view)

        // Clips the thumbnail to the outline of its rounded background, so images get rounded
        // corners.
        findViewById<AppCompatImageView>(R.id.pdfImageView).clipToOutline = true

        findViewById<View>(R.id.button).setOnClickListener(::onPdfClicked)
        findViewById<AppCompatImageButton>(R.id.deletePdfButton).setOnClickListener(::onDeleteClicked)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels the coroutine scope delegated from MainScope, so work launched in it stops once
        // the view leaves the window.
        cancel()
    }

    /* Override Methods */

    override fun setClickable(clickable: Boolean) {
        super.setClickable(clickable)
        // The inner button owns the click listener, so clickability is forwarded to it; otherwise
        // disabling the card would not stop taps on the button.
        findViewById<View>(R.id.button).isClickable = clickable
        findViewById<View>(R.id.button).isFocusable = clickable
    }

    /* Private Methods */

    private fun loadThumbnailIfPossible(
        imageKey: String?,
        fileUrl: ((String) -> GlideUrl?)?
    ) {
        // Without a key nothing is loaded, and the image view keeps whatever it showed before.
        imageKey ?: return
        // The returned RequestManager is kept so prepareForReuse can cancel this load; if fileUrl
        // is null, loadImage gets a null model.
        findViewById<AppCompatImageView>(R.id.pdfImageView).let { imageView ->
            requestManager = imageView.loadImage(
                fileUrl?.invoke(imageKey),
                transformation = ImageTransformation(),
                centerCrop = true
            )
        }
    }

    /**
     * Shared by both bind paths; assigning name also updates the title text.
     */
    private fun setPdf(value: Pdf?) {
        pdf = value
        name = value?.name
    }

    /* Public Methods */

    fun prepareForReuse() {
        findViewById<AppCompatImageView>(R.id.pdfImageView).run {
            clear(requestManager)
        }
    }

    fun setLocalPdf(localPdf: LocalPdf, maxSize: Long? = null) {
        // With maxSize 10_000_000 and a 12_000_000-byte file the limit counts as exceeded; with no
        // maxSize it never does.
        val isMaxSizeExceeded = maxSize?.let { localPdf.size > maxSize } ?: false
        val isImageLoaded = localPdf.bitmap != null
        val isImageLoadingFailed = localPdf.exception != null

        setPdf(localPdf)

        findViewById<AppCompatImageView>(R.id.pdfImageView).setImageBitmap(localPdf.bitmap)
        // The spinner shows only while no bitmap has arrived and neither the size limit nor a
        // decode error applies.
        findViewById<ProgressBar>(R.id.pdfImageActivityIndicator).visibility =
            if (isMaxSizeExceeded || isImageLoadingFailed || isImageLoaded) View.GONE else View.VISIBLE
        // The error icon appears for an oversized file or a failed load, so an oversized file with
        // a bitmap shows both.
        findViewById<AppCompatImageView>(R.id.pdfErrorImageView).visibility =
            if (!isMaxSizeExceeded && !isImageLoadingFailed) View.GONE else View.VISIBLE

        setSize(isMaxSizeExceeded, localPdf.size, maxSize)

        // Local files are already on the device, so the download controls are always hidden.
        findViewById<AppCompatImageButton>(R.id.downloadPdfButton).visibility = View.GONE
        findViewById<ProgressBar>(R.id.downloadPdfProgressBar).visibility = View.GONE
    }

    fun setPdf(
        remotePdf: RemotePdf,
        fileUrl: ((String) -> GlideUrl?)?,
        shouldDisplayDownloadButton: Boolean = true,
    ) {
        // For example, a file with no uri but progress 100 counts as on disk, and so does one with
        // a uri at any progress.
        val isAvailableOnDisk = remotePdf.uri != null || remotePdf.downloadProgress == 100

        loadThumbnailIfPossible(remotePdf.imageKey, fileUrl)

        setPdf(remotePdf)

        setSize(maxSizeExceeded = false, size = remotePdf.size)

        findViewById<AppCompatImageButton>(R.id.downloadPdfButton).run {
            // A file still downloading keeps the button even if it is on disk, while
            // shouldDisplayDownloadButton = false hides it in every case.
            visibility =
                if (shouldDisplayDownloadButton && (remotePdf.isDownloading || !isAvailableOnDisk)) View.VISIBLE else View.GONE
            setImageDrawable(
                if (visibility == View.VISIBLE) this@PdfView.drawable(R.drawable.ic_arrow_down) else null
            )
            // The listener is replaced on each bind, so it always reports the RemotePdf from the
            // latest call, through the same callback as the main button.
            setOnClickListener { onRemotePdfClicked(remotePdf, it) }
        }
        findViewById<ProgressBar>(R.id.downloadPdfProgressBar).run {
            // Mirrors the download button's visibility, so this block must run after the button's
            // visibility is set.
            visibility =
                if (this@PdfView.findViewById<AppCompatImageButton>(R.id.downloadPdfButton).visibility == View.VISIBLE) View.VISIBLE else View.GONE
            progress = remotePdf.downloadProgress
        }
    }

    fun setSize(
        maxSizeExceeded: Boolean,
        size: Long,
        maxSize: Long? = null
    ) {
        // Shadows the parameters with their formatted strings, which are used for display only.
        val size = size.formatFileSize(context)
        val maxSize = maxSize?.formatShortFileSize(context)
        
        findViewById<MaterialTextView>(R.id.sizeTextView).run {
            // When over the limit, the label reads "<size> (max. <limit>)" in bold error colour;
            // otherwise it is just the size in regular grey.
            text = if (maxSizeExceeded) "$size (max. $maxSize)" else size
            setTextColor(this@PdfView.color(if (maxSizeExceeded) R.color.error else R.color.grey_1))
            typeface = this@PdfView.font(if (maxSizeExceeded) R.font.lato_bold else R.font.lato_regular)
        }
    }

    /* Events */

    private fun onDeleteClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        // The callback is skipped when no PDF has been bound yet.
        onDeletePdfButtonClicked?.invoke(pdf ?: return)
    }

    private fun onPdfClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        onPdfButtonClicked?.invoke(pdf ?: return)
    }

    private fun onRemotePdfClicked(pdf: RemotePdf, @Suppress("UNUSED_PARAMETER") view: View) {
        onPdfButtonClicked?.invoke(pdf)
    }

}
