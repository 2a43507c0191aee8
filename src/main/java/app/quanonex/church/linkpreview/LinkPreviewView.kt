/*
 * Renders a link preview inside a FrameLayout in one of three visible states: loading, succeeded
 * or failed. Callers push the state and data through setStateAndResponse, which skips identical
 * updates and otherwise rebuilds every child view in updateUI. The preview image is loaded with
 * Glide, and a URL that fails to load is remembered so later refreshes keep it hidden. Taps on the
 * preview and on the delete button go to the two callback properties, and the whole view is GONE
 * in any other state.
 */
package app.quanonex.church.linkpreview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.extension.android.drawable
import app.quanonex.church.common.extension.android.getString
import app.quanonex.church.common.extension.core.isNotNullOrBlank
import app.quanonex.church.common.extension.glide.clear
import app.quanonex.church.common.extension.glide.loadImage
import app.quanonex.church.model.CornerRadius
import com.bumptech.glide.RequestManager
import com.google.android.material.textview.MaterialTextView
import app.quanonex.church.common.ui.media.ImageTransformation

class LinkPreviewView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr) {

    /**
     * The setter changes the delete button at once, and updateUI applies the value again on each
     * refresh.
     */
    var isEditable: Boolean = true
        set(value) {
            field = value
            findViewById<ImageButton>(R.id.linkPreviewDeleteButton).visibility = if (value) VISIBLE else GONE
        }
    /**
     * The container and image backgrounds are set in opposite shades: a white container gets a
     * grey image background, and a grey container gets a white one.
     */
    var hasWhiteBackground: Boolean = false
        set(value) {
            field = value
            findViewById<ConstraintLayout>(R.id.linkPreviewContainer).background = drawable(if (value) {
                R.drawable.shape_white_rounded_corner_16dp
            } else {
                R.drawable.shape_grey_3_rounded_corner_16dp
            })
            findViewById<AppCompatImageView>(R.id.linkPreviewImageView).background = drawable(if (value) {
                R.drawable.shape_web_link_preview_grey_3
            } else {
                R.drawable.shape_web_link_preview_white
            })
        }
    var onLinkPreviewButtonClicked: ((LinkPreviewResponse) -> Unit)? = null
    /**
     * Unlike the preview callback, this one is called even when no response is set, so it may
     * receive null.
     */
    var onDeleteWebLinkPreviewButtonClicked: ((LinkPreviewResponse?) -> Unit)? = null
    /**
     * This is the handle from the last loadImage call, so the next updateUI can clear that request
     * before starting another.
     */
    private var requestManager: RequestManager? = null
    private var linkPreviewResponse: LinkPreviewResponse? = null
    /**
     * The state starts as UNKNOWN, which updateVisibility treats as hidden, so the view stays GONE
     * until a state is set.
     */
    private var linkPreviewState = LinkPreviewState.UNKNOWN
    private val hasSucceeded get() = linkPreviewState == LinkPreviewState.SUCCEEDED
    private val hasFailed get() = linkPreviewState == LinkPreviewState.FAILED
    private val isLoading get() = linkPreviewState == LinkPreviewState.LOADING

    // Image URL whose load failed, so it is not shown again
    private var failedImageUrl: String? = null

    init {
        addSubview(R.layout.link_preview)
        findViewById<View>(R.id.linkPreviewButton).setOnClickListener {
            // Taps made before any response arrives are ignored.
            val linkPreviewResponse = linkPreviewResponse ?: return@setOnClickListener
            onLinkPreviewButtonClicked?.invoke(linkPreviewResponse)
        }
        findViewById<ImageButton>(R.id.linkPreviewDeleteButton).setOnClickListener {
            onDeleteWebLinkPreviewButtonClicked?.invoke(linkPreviewResponse)
        }
        updateVisibility()
    }

    private fun updateUI() {
        val linkPreviewResponse = linkPreviewResponse
        val imageUrl = linkPreviewResponse?.imageUrl
        // A URL counts as new only if it differs from the one that last failed, so a retried
        // broken URL gives false here.
        val hasNewImageUrl = imageUrl != null && imageUrl != failedImageUrl
        val hasSomeDescriptionLines = linkPreviewResponse?.description.isNotNullOrBlank()
        findViewById<ProgressBar>(R.id.linkPreviewActivityIndicator).visibility = if (isLoading) VISIBLE else GONE
        findViewById<AppCompatImageView>(R.id.linkPreviewImageView).apply {
            // While loading, the image view is shown even without a new URL. In the failed state
            // it is always hidden. Otherwise it is shown only for a URL that has not failed
            // before.
            visibility = if ((!hasNewImageUrl && !isLoading) || hasFailed) {
                GONE
            } else {
                VISIBLE
            }
            // The earlier request is cleared first, so a slow old load cannot land on the view
            // after the response changes.
            clear(requestManager)
        }
        // The load still runs for a URL that failed before, even though its view stays hidden. A
        // repeated failure records the URL again and hides the view.
        if (imageUrl != null) {
            requestManager = findViewById<AppCompatImageView>(R.id.linkPreviewImageView).loadImage(
                uri = imageUrl,
                transformation = ImageTransformation(),
                radius = CornerRadius(
                    topLeft = dp(15F),
                    topRight = 0F,
                    bottomLeft = 0F,
                    bottomRight = dp(15F)
                ),
                crossFade = true,
                onFailure = {
                    failedImageUrl = imageUrl
                    findViewById<AppCompatImageView>(R.id.linkPreviewImageView).visibility = GONE
                }
            )
        }
        findViewById<MaterialTextView>(R.id.linkPreviewTitleTextView).apply {
            text = linkPreviewResponse?.title
            visibility = if (hasSucceeded) VISIBLE else GONE
            // With no description the title gets two lines, and with a description it gets one.
            // For example, a blank description gives maxLines = 2.
            maxLines = if (hasSomeDescriptionLines) 1 else 2
        }
        findViewById<MaterialTextView>(R.id.linkPreviewDescriptionTextView).apply {
            text = linkPreviewResponse?.description
            visibility = if (hasSucceeded && hasSomeDescriptionLines) VISIBLE else GONE
        }
        findViewById<MaterialTextView>(R.id.linkPreviewCanonicalUrlTextView).apply {
            text = linkPreviewResponse?.canonicalUrl
            visibility = if (hasSucceeded) VISIBLE else GONE
        }
        findViewById<MaterialTextView>(R.id.linkPreviewInfoTextView).apply {
            // This text appears only when loading or failed. It shows the failure message when
            // failed and the loading message otherwise.
            text = if (hasFailed) {
                this@LinkPreviewView.getString(R.string.loading_link_preview_failed)
            } else {
                this@LinkPreviewView.getString(R.string.loading_link_preview)
            }
            visibility = if (hasFailed || isLoading) VISIBLE else GONE
        }
        // isEditable is applied again here, so a refresh never leaves the delete button out of
        // step with it.
        findViewById<ImageButton>(R.id.linkPreviewDeleteButton).visibility = if (isEditable) VISIBLE else GONE
        updateVisibility()
    }

    private fun updateVisibility() {
        // Only UNKNOWN, or any state besides these three, collapses the whole view.
        visibility = if (isLoading || hasSucceeded || hasFailed) VISIBLE else GONE
    }

    /**
     * Clickability and focusability are copied to the inner button, because that button, not this
     * layout, has the click listener.
     */
    override fun setClickable(value: Boolean) {
        super.setClickable(value)
        findViewById<View>(R.id.linkPreviewButton).isClickable = value
        findViewById<View>(R.id.linkPreviewButton).isFocusable = value
    }

    fun setStateAndResponse(state: LinkPreviewState, linkPreviewResponse: LinkPreviewResponse?) {
        // The response is compared with equals, so an equal response with an unchanged state skips
        // the rebuild and does not retry a failed image.
        if (state == linkPreviewState && linkPreviewResponse == this.linkPreviewResponse) return
        this.linkPreviewState = state
        this.linkPreviewResponse = linkPreviewResponse
        updateUI()
    }
}
