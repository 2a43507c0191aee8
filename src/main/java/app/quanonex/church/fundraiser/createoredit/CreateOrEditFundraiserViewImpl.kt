/*
 * Runs the Android screen for creating or editing a fundraiser. It keeps no form state of its own:
 * every value it displays is read through the dataSource getters, and every click, text change or
 * file pick is passed to the delegate. onCreate sets up the toolbar, wires each child view's
 * callbacks to delegate methods, and then calls updateUI to draw the screen from dataSource.
 * updateUI is part of the view interface, so it can be called again, with or without animation,
 * whenever the state changes. navigateBack ends the screen and, when a fundraiser id is given,
 * returns it to the caller in the activity result.
 */
package app.quanonex.church.fundraiser.createoredit

import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.hideKeyboard
import app.quanonex.church.common.extension.android.requestFocusAndShowKeyboard
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.common.ui.BetterEditText
import app.quanonex.church.common.ui.UploadInfoView
import app.quanonex.church.common.ui.media.ImageAndVideoView
import app.quanonex.church.common.ui.media.PdfView
import app.quanonex.church.common.ui.transition.ModalPopActivityTransition
import app.quanonex.church.common.ui.transition.ModalPushActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.fullscreenmediagallery.FullscreenMediaGalleryViewImpl
import app.quanonex.church.linkpreview.LinkPreviewResponse
import app.quanonex.church.linkpreview.LinkPreviewState
import app.quanonex.church.linkpreview.LinkPreviewView
import app.quanonex.church.model.ImageOrVideo
import app.quanonex.church.model.LocalImageOrVideo
import app.quanonex.church.model.LocalPdf
import app.quanonex.church.model.RemotePdf
import app.quanonex.church.model.UploadInfo

/**
 * dataSource and delegate are lateinit and onCreate reads both, so they must be assigned before
 * onCreate runs, or Kotlin throws UninitializedPropertyAccessException.
 */
class CreateOrEditFundraiserViewImpl :
    DonkeyBaseActivity(R.layout.view_create_or_edit_fundraiser),
    CreateOrEditFundraiserView {

    /**
     * None of these private getters cache a value. Each read asks dataSource again, so every
     * updateUI call shows the current state.
     */
    private val canFinish: Boolean
        get() = dataSource.canFinish()

    private val canSelectMedia: Boolean
        get() = dataSource.canSelectMedia()

    private val canSelectPdf: Boolean
        get() = dataSource.canSelectPdf()

    private val description: String?
        get() = dataSource.description()

    private val imagesOrVideos: List<ImageOrVideo>
        get() = dataSource.imagesOrVideos()

    private val localPdf: LocalPdf?
        get() = dataSource.localPdf()

    private val maxPdfSize: Long
        get() = dataSource.maxPdfSize()

    private val name: String?
        get() = dataSource.name()

    private val pdf: RemotePdf?
        get() = dataSource.pdf()

    private val uploadInfo: UploadInfo
        get() = dataSource.uploadInfo()

    private val webLinkPreviewResponse: LinkPreviewResponse?
        get() = dataSource.linkPreviewResponse()

    private val webLinkPreviewState: LinkPreviewState
        get() = dataSource.linkPreviewState()

    private val isEditing: Boolean
        get() = dataSource.isEditing()

    private val isLoading: Boolean
        get() = dataSource.isLoading()

    /**
     * Supplies the bottom toolbar as the snackbar anchor view.
     */
    override fun getSnackBarAnchor(): View? = findViewById<ConstraintLayout>(R.id.createOrEditFundraiserBottomToolbar)

    override lateinit var dataSource: CreateOrEditFundraiserView.DataSource
    override lateinit var delegate: CreateOrEditFundraiserView.Delegate

    // Parsed once from the intent; the extra is removed after reading.
    override val parameters: CreateOrEditFundraiserParameters?
        get() {
            // Returns null when the activity has no intent.
            val intent = intent ?: return null
            val parametersJson = intent.extras?.getString("parameters")
            var parameters: CreateOrEditFundraiserParameters? = null
            if (parametersJson != null) {
                // Malformed JSON is caught, its stack trace is printed and the result is null.
                // Callers therefore see null both when the extra is missing and when it cannot be
                // parsed.
                parameters = try {
                    moshi.adapter(CreateOrEditFundraiserParameters::class.java).fromJson(parametersJson)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    null
                }
            }
            // The extra is removed even when parsing failed or nothing was there. Because this
            // getter runs on every access, a second read finds no extra and returns null.
            intent.removeExtra("parameters")
            return parameters
        }

    /**
     * Stays null until onCreateOptionsMenu inflates the menu, which is why updateUI uses a safe
     * call on it.
     */
    private var finishMenuItem: MenuItem? = null

    override fun navigateBack(isModal: Boolean, fundraiserId: String?) {
        // A result is set only when an id is given. Otherwise Android returns its default
        // cancelled result to the caller.
        if (fundraiserId != null) {
            val intent = Intent()
            intent.putExtra(FUNDRAISER_ID, fundraiserId)
            setResult(RESULT_OK, intent)
        }
        finish(transition = if (isModal) ModalPopActivityTransition else PopActivityTransition)
    }

    override fun navigateToFullscreenMediaGalleryPage(
        controllerPreparationHandler: (Any) -> Unit
    ) = startActivity(
        activityClass = FullscreenMediaGalleryViewImpl::class,
        transition = ModalPushActivityTransition,
        controllerPreparationHandler = controllerPreparationHandler,
    )

    /**
     * super is not called, so system back does not close the activity by itself. Closing depends
     * on the delegate, for example by calling navigateBack.
     */
    override fun onBackPressed() = delegate.onBackButtonClicked()

    override fun onCreate() {
        super.onCreate()
        // The navigation icon is a close icon when editing and a back arrow otherwise. A null name
        // becomes an empty title.
        initialiseToolbar(
            if (this.isEditing) R.drawable.ic_close else R.drawable.ic_arrow_back,
            this.name.orEmpty()
        )
        findViewById<LinkPreviewView>(R.id.createOrEditFundraiserWebLinkPreview).apply {
            onLinkPreviewButtonClicked = delegate::onWebLinkPreviewButtonClicked
            onDeleteWebLinkPreviewButtonClicked = delegate::onDeleteWebLinkPreviewButtonClicked
        }
        findViewById<PdfView>(R.id.createOrEditFundraiserPdfView).apply {
            onPdfButtonClicked = delegate::onPdfButtonClicked
            onDeletePdfButtonClicked = delegate::onDeletePdfButtonClicked
        }
        findViewById<ImageAndVideoView>(R.id.createOrEditFundraiserImageOrVideoView).apply {
            onImageOrVideoButtonClicked = delegate::onImageOrVideoButtonClicked
            onDeleteImageOrVideoButtonClicked = delegate::onDeleteImageOrVideoButtonClicked
            onShowMoreImagesOrVideosButtonClicked = { delegate.onShowMoreMediaButtonClicked() }
        }
        findViewById<BetterEditText>(R.id.createOrEditFundraiserDescriptionTextField).apply {
            onTextChangedListener = delegate::onDescriptionChanged
            isLinkifyEnabled = true
            canClickLinks = false
            // The description field takes focus and opens the keyboard as soon as the screen is
            // built.
            requestFocusAndShowKeyboard()
        }
        findViewById<AppCompatImageButton>(R.id.createOrEditFundraiserSelectPdfButton)
            .setOnClickListener { delegate.onSelectPdfButtonClicked() }
        findViewById<AppCompatImageButton>(R.id.createOrEditFundraiserSelectMediaButton)
            .setOnClickListener { delegate.onChooseMediaButtonClicked() }
        // The first draw is not animated. finishMenuItem is usually still null at this point, so
        // the finish item is not updated yet.
        updateUI(false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_create_or_edit_fundraiser, menu)
        finishMenuItem = menu.findItem(R.id.createOrEditFundraiserFinishMenuItem)
        // Runs updateUI again now that finishMenuItem exists, so the finish item gets its enabled
        // state from canFinish.
        updateUI(false)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar home button goes to the same delegate handler as the system back button.
            android.R.id.home -> delegate.onBackButtonClicked()
            R.id.createOrEditFundraiserFinishMenuItem -> {
                // The keyboard is hidden before the delegate handles finishing.
                hideKeyboard()
                delegate.onFinishButtonClicked()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        hideKeyboard()
    }

    override fun onPdfSelected(localPdf: LocalPdf) = delegate.onLocalPdfSelected(localPdf)

    override fun onPicturesOrVideosSelected(localImagesOrVideos: List<LocalImageOrVideo>) =
        delegate.onLocalVideosOrImagesSelected(localImagesOrVideos)

    /**
     * With animate true, changes in the layout are animated, but the description field and the PDF
     * or media container are excluded from the transition.
     */
    override fun updateUI(animate: Boolean) {
        if (animate) {
            beginDelayedTransition(
                ParallelAutoTransition()
                    .excludeTarget(
                        findViewById<BetterEditText>(R.id.createOrEditFundraiserDescriptionTextField),
                        true
                    )
                    .excludeTarget(
                        findViewById<FrameLayout>(R.id.createOrEditFundraiserPdfOrMediaContainer),
                        true
                    )
            )
        }
        this.finishMenuItem?.isEnabled = this.canFinish
        findViewById<ImageAndVideoView>(R.id.createOrEditFundraiserImageOrVideoView)
            .setImagesAndVideos(this.imagesOrVideos, dataSource::fileUrl, true)
        // Replaces the field's text with the description from dataSource on every call.
        findViewById<BetterEditText>(R.id.createOrEditFundraiserDescriptionTextField)
            .setText(this.description)
        findViewById<PdfView>(R.id.createOrEditFundraiserPdfView).apply {
            val localPdf = this@CreateOrEditFundraiserViewImpl.localPdf
            val pdf = this@CreateOrEditFundraiserViewImpl.pdf
            // The PDF view is visible if either a local or a remote PDF exists. When both exist,
            // the local one is shown with the maxPdfSize limit, so a local pick takes priority
            // over the remote one.
            this.isVisible = localPdf != null || pdf != null
            when {
                localPdf != null -> setLocalPdf(localPdf, this@CreateOrEditFundraiserViewImpl.maxPdfSize)
                pdf != null -> setPdf(pdf, this@CreateOrEditFundraiserViewImpl.dataSource::fileUrl, false)
            }
        }
        findViewById<AppCompatImageButton>(R.id.createOrEditFundraiserSelectPdfButton)
            .isEnabled = this.canSelectPdf
        findViewById<AppCompatImageButton>(R.id.createOrEditFundraiserSelectMediaButton)
            .isEnabled = this.canSelectMedia
        findViewById<LinkPreviewView>(R.id.createOrEditFundraiserWebLinkPreview).setStateAndResponse(
            webLinkPreviewState,
            webLinkPreviewResponse,
        )
        findViewById<UploadInfoView>(R.id.createOrEditFundraiserUploadView).apply {
            // INVISIBLE rather than GONE keeps the upload view's layout space while it is hidden,
            // so the layout does not shift when loading starts or stops.
            visibility = if (this@CreateOrEditFundraiserViewImpl.isLoading) View.VISIBLE else View.INVISIBLE
            uploadInfo = this@CreateOrEditFundraiserViewImpl.uploadInfo
        }
    }

    companion object {
        /**
         * The extra key that carries the fundraiser id in the result Intent from navigateBack.
         */
        const val FUNDRAISER_ID = "fundraiserId"
    }
}
