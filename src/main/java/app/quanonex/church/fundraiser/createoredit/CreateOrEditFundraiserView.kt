/*
 * Sets out the contract between the create-or-edit fundraiser screen and its controller. The
 * screen reads everything it shows through DataSource and reports each user action through
 * Delegate. It also exposes the parameters it was opened with. Navigation calls go the other way,
 * from the controller to the screen, so the controller drives page changes while the screen only
 * renders and forwards events.
 */
package app.quanonex.church.fundraiser.createoredit

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.linkpreview.LinkPreviewResponse
import app.quanonex.church.linkpreview.LinkPreviewState
import app.quanonex.church.model.ImageOrVideo
import app.quanonex.church.model.LocalImageOrVideo
import app.quanonex.church.model.LocalPdf
import app.quanonex.church.model.Pdf
import app.quanonex.church.model.RemotePdf
import app.quanonex.church.model.UploadInfo

import com.bumptech.glide.load.model.GlideUrl

interface CreateOrEditFundraiserView: DonkeyView {

    var dataSource: DataSource
    var delegate: Delegate
    /**
     * The name page fills in only the name, so fundraiser is left null when the screen is opened
     * from there.
     */
    val parameters: CreateOrEditFundraiserParameters?

    fun navigateBack(animated: Boolean, message: String? = null)
    /**
     * The callback receives the gallery page's controller, typed as Any.
     */
    fun navigateToFullscreenMediaGalleryPage(callback: (Any) -> Unit)

    /**
     * Queried by the screen whenever it draws, so its answers should reflect the controller's
     * current state.
     */
    interface DataSource {
        fun canFinish(): Boolean
        fun canSelectMedia(): Boolean
        fun canSelectPdf(): Boolean
        fun description(): String
        // Maps a stored file key to a GlideUrl used to load that file.
        fun fileUrl(key: String): GlideUrl?
        fun imagesOrVideos(): List<ImageOrVideo>
        // Lets the screen tell editing an existing fundraiser apart from creating a new one.
        fun isEditing(): Boolean
        fun isLoading(): Boolean
        fun linkPreviewResponse(): LinkPreviewResponse?
        fun linkPreviewState(): LinkPreviewState
        fun localPdf(): LocalPdf?
        fun maxPdfSize(): Long
        fun name(): String?
        fun pdf(): RemotePdf?
        fun uploadInfo(): UploadInfo
    }

    /**
     * Each method is a user action; the screen passes the tapped item so the controller can act on
     * that exact image, video, PDF or preview.
     */
    interface Delegate {
        fun onBackButtonClicked()
        fun onChooseMediaButtonClicked()
        fun onDeleteImageOrVideoButtonClicked(imageOrVideo: ImageOrVideo)
        fun onDeletePdfButtonClicked(pdf: Pdf)
        /**
         * The response is nullable here, unlike onWebLinkPreviewButtonClicked, so the controller
         * must handle a missing preview.
         */
        fun onDeleteWebLinkPreviewButtonClicked(linkPreviewResponse: LinkPreviewResponse?)
        fun onDescriptionChanged(description: String)
        fun onFinishButtonClicked()
        fun onImageOrVideoButtonClicked(imageOrVideo: ImageOrVideo)
        fun onLocalPdfSelected(localPdf: LocalPdf)
        /**
         * Receives the whole selection at once, so the controller can add several items in one
         * step.
         */
        fun onLocalVideosOrImagesSelected(localImagesOrVideos: List<LocalImageOrVideo>)
        fun onPdfButtonClicked(pdf: Pdf)
        fun onSelectPdfButtonClicked()
        fun onShowMoreMediaButtonClicked()
        fun onWebLinkPreviewButtonClicked(linkPreviewResponse: LinkPreviewResponse)
    }
}
