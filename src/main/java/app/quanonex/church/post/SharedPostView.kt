/*
 * Renders a quoted post inside a rounded container: a creator header, a delete button, the message
 * text, a "show original" label and at most one attachment view chosen in a fixed priority order.
 * updateWith drives each bind. A null post switches every part to a "deleted" placeholder instead.
 * The attachment lives in contentView and is reused when the next post needs the same view type;
 * otherwise getContentView swaps it out. Most callbacks are copied into child views during
 * updateWith, so they must be set before binding. The delete button and the container/label clicks
 * read their properties when tapped.
 */
package app.quanonex.church.post

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.extension.android.drawable
import app.quanonex.church.common.extension.android.getString
import app.quanonex.church.common.extension.android.setMarginTop
import app.quanonex.church.common.extension.android.setPaddingBottom
import app.quanonex.church.common.extension.core.isNotNullOrBlank
import app.quanonex.church.common.ui.BetterTextView
import app.quanonex.church.common.ui.GivingCharitiesView
import app.quanonex.church.common.ui.GivingFundraiserView
import app.quanonex.church.common.ui.media.ImageAndVideoView
import app.quanonex.church.common.ui.media.PdfView
import app.quanonex.church.linkpreview.LinkPreviewResponse
import app.quanonex.church.linkpreview.LinkPreviewState
import app.quanonex.church.linkpreview.LinkPreviewView
import app.quanonex.church.model.Church
import app.quanonex.church.model.ImageOrVideo
import app.quanonex.church.model.Pdf
import app.quanonex.church.model.Post
import app.quanonex.church.model.PostContentType
import app.quanonex.church.model.PostFundraiser
import app.quanonex.church.model.PostType
import app.quanonex.church.model.hasCharities
import app.quanonex.church.model.hasFundraiser
import app.quanonex.church.model.hasImagesAndVideos
import app.quanonex.church.model.hasLinkPreviews
import app.quanonex.church.model.hasPdfs
import app.quanonex.church.model.hasSharedGroup
import app.quanonex.church.model.imagesAndVideos
import app.quanonex.church.model.message
import app.quanonex.church.model.toWebLinkPreviewResponse

import com.bumptech.glide.load.model.GlideUrl


import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

class SharedPostView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The one attachment currently added to sharedPostContainer, or null. Only getContentView and
     * removeContentViewIfNeeded assign it.
     */
    private var contentView: View? = null

    /**
     * Copied into PostCreatorView by setPostCreatorView, so a later change takes effect only on
     * the next updateWith.
     */
    var onCreatorInfoClicked: ((Post) -> Unit)? = null

    var onDeleteButtonClicked: (() -> Unit)? = null

    var onNavigateToGroupClicked: ((Post) -> Unit)? = null

    /**
     * Read when a tap happens, from both the container listener and the "show original" label
     * listener.
     */
    var onShowOriginalPostButtonClicked: ((Post) -> Unit)? = null

    var onLinkPreviewButtonClicked: ((LinkPreviewResponse) -> Unit)? = null

    var onPdfButtonClicked: ((Pdf) -> Unit)? = null

    var onImageOrVideoButtonClicked: ((ImageOrVideo) -> Unit)? = null

    var onShowMoreImagesOrVideosButtonClicked: ((ImageOrVideo) -> Unit)? = null

    var onGiveToCharitiesButtonClicked: (() -> Unit)? = null

    var onGiveToFundraiserButtonClicked: ((PostFundraiser) -> Unit)? = null

    /**
     * This and the next callback are copied into SharedGroupView on each setSharedGroupView call.
     */
    var onSharedGroupButtonClicked: ((SharedGroup) -> Unit)? = null
    var onSharedGroupActionButtonClicked: ((SharedGroup) -> Unit)? = null

    var onSharedDiscoverGroupsButtonClicked: (() -> Unit)? = null

    /**
     * Inflates the layout once and fixes the message text's link handling and ellipsis colour.
     * updateWith later adjusts the margins, padding and line limit per post.
     */
    init {
        addSubview(R.layout.shared_post_view)
        findViewById<BetterTextView>(R.id.sharedPostMessageTextView).canClickLinks = true
        findViewById<BetterTextView>(R.id.sharedPostMessageTextView).isLinkifyEnabled = true
        // Six lines is also the collapse threshold checked in setMessage and restored by
        // toggleMessageMaxLines.
        findViewById<BetterTextView>(R.id.sharedPostMessageTextView).setMaxLines(6)
        findViewById<BetterTextView>(R.id.sharedPostMessageTextView).ellipsisColor = color(R.color.grey_1)

        // The listener reads the property when tapped, so onDeleteButtonClicked can be assigned
        // before or after binding.
        findViewById<View>(R.id.sharedPostDeleteButton).setOnClickListener { onDeleteButtonClicked?.invoke() }
    }

    /**
     * Detaches the attachment so the next bind starts without one. If that post has no attachment
     * either, setBottomConstraint re-anchors the label to the parent.
     */
    fun prepareForReuse() {
        removeContentViewIfNeeded()
    }

    fun updateWith(
        church: Church,
        post: Post?,
        fileUrl: (String) -> GlideUrl?,
        showDeleteButton: Boolean,
        showOriginalPost: Boolean,
        interactive: Boolean,
    ) {
        // A null post is shown as a deleted shared post; nothing after this runs.
        if (post == null) {
            setPostDeletedView(showDeleteButton = showDeleteButton)
            return
        }

        val message = post.message(context, church)

        // The ripple background and container click listener appear only when interactive and
        // showOriginalPost are both true. Clickable and focusable follow interactive alone. For
        // example, interactive=true with showOriginalPost=false gives a plain background and no
        // listener.
        findViewById<ConstraintLayout>(R.id.sharedPostContainer).apply {
            setBackground(drawable(if (interactive && showOriginalPost) R.drawable.shape_grey_3_rounded_corner_24dp_with_ripple else R.drawable.shape_grey_3_rounded_corner_24dp))
            if (interactive && showOriginalPost) setOnClickListener { _ -> onShowOriginalPostButtonClicked?.invoke(post) } else setOnClickListener(null)
            isClickable = interactive
            isFocusable = interactive
        }

        setPostCreatorView(post, fileUrl, interactive = interactive)
        setDeleteButton(showDeleteButton)
        setMessage(message, post.type, interactive)

        // The label listener is set whatever the value of interactive; only its visibility depends
        // on showOriginalPost.
        findViewById<View>(R.id.sharedPostShowOriginalTextView).apply {
            isVisible = showOriginalPost
            setOnClickListener { _ -> onShowOriginalPostButtonClicked?.invoke(post) }
        }

        // Only the first matching attachment kind is shown. For example, a post with both PDFs and
        // link previews gets just the PDF view.
        if (post.hasImagesAndVideos) {
            setImagesAndVideosView(post, interactive, fileUrl)
        } else if (post.hasPdfs) {
            setPdfView(post, interactive, fileUrl)
        } else if (post.hasLinkPreviews) {
            setLinkPreview(post)
        } else if (post.hasCharities) {
            setCharitiesView()
        } else if (post.hasFundraiser) {
            setFundraiserView(post, fileUrl)
        } else if (post.hasSharedGroup) {
            setSharedGroupView(post, fileUrl)
        } else if (post.contentType == PostContentType.DISCOVER_GROUPS) {
            setSharedDiscoverGroupsView()
        } else {
            // With no attachment, the label becomes the bottom element of the container.
            setBottomConstraint()
        }
    }

    // Keeps the current content view if it already has the requested type; otherwise
    // replaces it with a new one placed below the "show original" text.
    private inline fun <reified T : View> getContentView(viewType: KClass<T>): T? {
        // Calls the type's primary constructor with (context, null, 0). A type without a primary
        // constructor makes this return null, and every caller handles that with safe calls.
        val view = viewType.primaryConstructor?.call(context, null, 0) ?: return null
        (contentView as? T)?.let { return it }

        removeContentViewIfNeeded()

        // Added without explicit params, so ConstraintLayout supplies default
        // ConstraintLayout.LayoutParams, which the cast below depends on.
        findViewById<ConstraintLayout>(R.id.sharedPostContainer).addView(view)
        contentView = view

        val params = view.layoutParams as ConstraintLayout.LayoutParams
        // A width of 0dp with start and end constrained to the parent makes the view stretch to
        // the container width.
        params.width = dp(0)
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        params.topToBottom = findViewById<View>(R.id.sharedPostShowOriginalTextView).id
        params.bottomMargin = dp(16)
        view.layoutParams = params

        // Chains the label's bottom to the attachment's top and unsets its parent-bottom
        // constraint. setBottomConstraint reverses this.
        val showOriginalParams = findViewById<View>(R.id.sharedPostShowOriginalTextView).layoutParams as ConstraintLayout.LayoutParams
        showOriginalParams.bottomToTop = view.id
        showOriginalParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
        findViewById<View>(R.id.sharedPostShowOriginalTextView).layoutParams = showOriginalParams

        return view
    }

    /**
     * Does nothing when no attachment is attached.
     */
    private fun removeContentViewIfNeeded() {
        contentView?.let {
            findViewById<ConstraintLayout>(R.id.sharedPostContainer).removeView(it)
            contentView = null
        }
    }

    /**
     * Undoes the chain made in getContentView, so the container wraps the label when there is no
     * attachment.
     */
    private fun setBottomConstraint() {
        findViewById<View>(R.id.sharedPostShowOriginalTextView).apply {
            setLayoutParams(
                (layoutParams as ConstraintLayout.LayoutParams).apply {
                    bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                    bottomToTop = ConstraintLayout.LayoutParams.UNSET
                }
            )
        }
    }

    private fun setCharitiesView() {
        val charitiesView = getContentView(GivingCharitiesView::class)

        charitiesView?.hasWhiteBackground = true
        charitiesView?.isEditable = false
        charitiesView?.onGiveButtonClicked = onGiveToCharitiesButtonClicked
    }

    private fun setDeleteButton(showDeleteButton: Boolean) {
        findViewById<View>(R.id.sharedPostDeleteButton).apply {
            // Resets the 4dp top margin that setPostDeletedView applies, because the view may be
            // reused.
            setMarginTop(0)
            isVisible = showDeleteButton
        }
    }

    private fun setFundraiserView(
        post: Post,
        fileUrl: (String) -> GlideUrl?,
    ) {
        // Without a fundraiser this returns before any content view is created or swapped.
        val fundraiser = post.fundraiser ?: return

        val giftsView = getContentView(GivingFundraiserView::class)

        giftsView?.hasWhiteBackground = true
        giftsView?.isEditable = false
        giftsView?.onGiveButtonClicked = onGiveToFundraiserButtonClicked
        // fileUrl must return non-null for every key the fundraiser view asks about; otherwise the
        // !! throws a NullPointerException.
        giftsView?.updateWith(fundraiser) { key -> fileUrl(key)!! }
    }

    private fun setImagesAndVideosView(
        post: Post,
        interactive: Boolean,
        fileUrl: (String) -> GlideUrl?,
    ) {
        val imagesAndVideosView = getContentView(ImageAndVideoView::class)

        imagesAndVideosView?.isEditable = false
        imagesAndVideosView?.isClickable = interactive
        imagesAndVideosView?.onImageOrVideoButtonClicked = onImageOrVideoButtonClicked
        imagesAndVideosView?.onShowMoreImagesOrVideosButtonClicked = onShowMoreImagesOrVideosButtonClicked
        // The same non-null requirement on fileUrl applies to every image or video key.
        imagesAndVideosView?.setImagesAndVideos(post.imagesAndVideos, { key -> fileUrl(key)!! })
    }

    private fun setLinkPreview(post: Post) {
        val linkPreviewView = getContentView(LinkPreviewView::class)

        // Only the first preview is used. None, or a failed conversion, gives a null response and
        // the UNKNOWN state; otherwise the state is SUCCEEDED.
        val linkPreviewResponse = post.linkPreviews.firstOrNull()?.toWebLinkPreviewResponse()
        val linkPreviewState = if (linkPreviewResponse == null) LinkPreviewState.UNKNOWN else LinkPreviewState.SUCCEEDED

        linkPreviewView?.hasWhiteBackground = true
        linkPreviewView?.isEditable = false
        // Unlike the PDF and media views, the preview is clickable even when interactive is false.
        linkPreviewView?.isClickable = true
        linkPreviewView?.onLinkPreviewButtonClicked = onLinkPreviewButtonClicked
        linkPreviewView?.setStateAndResponse(linkPreviewState, linkPreviewResponse)
    }

    private fun setMessage(
        message: String?,
        type: PostType,
        interactive: Boolean,
    ) {
        findViewById<BetterTextView>(R.id.sharedPostMessageTextView).apply {
            // Replaces the 24dp margin and padding that setPostDeletedView may have left on this
            // reused text view.
            setMarginTop(0)
            setPaddingBottom(dp(16))

            ellipsis = if (interactive) getString(R.string.read_more) else "..."
            setMaxLines(6)
            isVisible = message.isNotNullOrBlank()
            // The second argument is true only for FEED posts.
            setText(message, type == PostType.FEED)

            // A tap first plays the container ripple at the touch point. Text that is over six
            // lines or ellipsized toggles between collapsed and expanded. Short text forwards the
            // tap to the container, opening the original post when that listener is set. For
            // example, a three-line unellipsized message forwards the tap.
            if (interactive) this.setOnClickListener {
                triggerContainerRipple()

                // lineCount above six means the text is currently expanded, so the toggle
                // collapses it.
                if (this.lineCount > 6 || this.isEllipsized()) {
                    toggleMessageMaxLines(message, type)
                } else {
                    this@SharedPostView.findViewById<ConstraintLayout>(R.id.sharedPostContainer).callOnClick()
                }
            } else setOnClickListener(null)
        }
    }

    private fun setPdfView(
        post: Post,
        interactive: Boolean,
        fileUrl: (String) -> GlideUrl?,
    ) {
        val pdfView = getContentView(PdfView::class)

        // A concept post with a local PDF shows that file. Otherwise the first remote PDF is
        // shown. With neither, the view is added but left unbound.
        val postIsConcept = post.isConcept
        val localPdf = post.localPdfs.firstOrNull()
        val pdf = post.pdfs.firstOrNull()

        pdfView?.hasWhiteBackground = true
        pdfView?.isEditable = false
        pdfView?.isClickable = interactive
        pdfView?.onPdfButtonClicked = onPdfButtonClicked

        if (postIsConcept && localPdf != null) {
            pdfView?.setLocalPdf(localPdf)
        } else if (pdf != null) {
            pdfView?.setPdf(pdf, fileUrl, interactive)
        }
    }

    private fun setPostCreatorView(
        post: Post,
        fileUrl: (String) -> GlideUrl?,
        interactive: Boolean,
    ) {
        findViewById<PostCreatorView>(R.id.sharedPostCreatorView).apply {
            isVisible = true
            onCreatorInfoClicked = this@SharedPostView.onCreatorInfoClicked
            onNavigateToGroupClicked = this@SharedPostView.onNavigateToGroupClicked
            // PostCreatorView.updateWith takes its flags positionally; of them, only the fourth
            // varies here, following interactive.
            updateWith(post, true, true, interactive, true, fileUrl)
        }
    }

    /**
     * Removes the attachment and hides the creator and label. The message shows fixed text with
     * 24dp spacing. setDeleteButton and setMessage restore the normal spacing on the next bind
     * with a post.
     */
    private fun setPostDeletedView(showDeleteButton: Boolean) {
        removeContentViewIfNeeded()

        findViewById<ConstraintLayout>(R.id.sharedPostContainer).apply {
            setBackground(drawable(R.drawable.shape_grey_3_rounded_corner_24dp))
            isClickable = false
            isFocusable = false
        }

        findViewById<PostCreatorView>(R.id.sharedPostCreatorView).isVisible = false

        findViewById<View>(R.id.sharedPostDeleteButton).apply {
            isVisible = showDeleteButton
            setMarginTop(dp(4))
        }

        findViewById<BetterTextView>(R.id.sharedPostMessageTextView).apply {
            setMarginTop(dp(24))
            setPaddingBottom(dp(24))
            isVisible = true
            // A deleted placeholder never expands or forwards taps.
            setOnClickListener(null)

            setText(getString(R.string.shared_post_has_been_deleted))
        }

        findViewById<View>(R.id.sharedPostShowOriginalTextView).apply {
            isVisible = false
        }
    }

    private fun setSharedDiscoverGroupsView() {
        val sharedDiscoverGroupsView = getContentView(SharedDiscoverGroupsView::class)

        sharedDiscoverGroupsView?.hasWhiteBackground = true
        sharedDiscoverGroupsView?.isEditable = false
        sharedDiscoverGroupsView?.onActionButtonClicked = onSharedDiscoverGroupsButtonClicked
    }

    private fun setSharedGroupView(
        post: Post,
        fileUrl: (String) -> GlideUrl?,
    ) {
        val sharedGroupView = getContentView(SharedGroupView::class)

        sharedGroupView?.hasWhiteBackground = true
        sharedGroupView?.onButtonClicked = onSharedGroupButtonClicked
        sharedGroupView?.onActionButtonClicked = onSharedGroupActionButtonClicked
        // The group may be null here; how SharedGroupView handles that is decided inside it.
        sharedGroupView?.updateWith(post.sharedGroup, fileUrl, false)
    }

    private fun toggleMessageMaxLines(message: String?, type: PostType) {
        findViewById<BetterTextView>(R.id.sharedPostMessageTextView).apply {
            // Swaps the limit between 6 and Int.MAX_VALUE. For example, 6 becomes Int.MAX_VALUE
            // (expanded), and a second tap gives 6 again.
            setMaxLines(if (this.maxLines == Int.MAX_VALUE) 6 else Int.MAX_VALUE)
            setText(message, type == PostType.FEED)
        }
    }

    private fun triggerContainerRipple() {
        // The last touch-down point recorded by the message view is reused as the ripple origin.
        val emptyPosition = findViewById<BetterTextView>(R.id.sharedPostMessageTextView).lastTouchDownPosition

        findViewById<ConstraintLayout>(R.id.sharedPostContainer).apply {
            // Depends on the background set in updateWith. Pressing and releasing at once plays a
            // single ripple without leaving the container pressed.
            background.setHotspot(emptyPosition.x, emptyPosition.y)
            isPressed = true
            isPressed = false
        }
    }
}
