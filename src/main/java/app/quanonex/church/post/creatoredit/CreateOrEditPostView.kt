/*
 * Defines the contract between a create-or-edit post screen and its controller. The screen pulls
 * everything it renders through DataSource and reports each user action through Delegate, while
 * the controller drives navigation and the group picker through the view's own methods. Both links
 * are nullable vars, so the view works with either one absent. PostStyle names the five layouts a
 * post can take, and DataSource reports which one applies.
 */
package app.quanonex.church.post.creatoredit

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.linkpreview.LinkPreviewResponse
import app.quanonex.church.linkpreview.LinkPreviewState
import app.quanonex.church.main.giving.selectaction.GivingAction
import app.quanonex.church.model.Church
import app.quanonex.church.model.Group
import app.quanonex.church.model.ImageOrVideo
import app.quanonex.church.model.LocalImageOrVideo
import app.quanonex.church.model.LocalPdf
import app.quanonex.church.model.Pdf
import app.quanonex.church.model.Post
import app.quanonex.church.model.PostContentType
import app.quanonex.church.model.PostFundraiser
import app.quanonex.church.model.RemotePdf
import app.quanonex.church.post.SharedGroup

import com.bumptech.glide.load.model.GlideUrl

interface CreateOrEditPostView : DonkeyView {

    /**
     * This is read-only to callers, so showSelectGroup and hideSelectGroup are this interface's
     * only means of changing the picker.
     */
    val isSelectGroupVisible: Boolean

    /**
     * Being nullable, every call through these links needs a safe call or a null check.
     */
    var delegate: Delegate?
    var dataSource: DataSource?

    fun navigateBack()
    /**
     * The callback is handed the gallery's controller to prepare before the page shows.
     */
    fun navigateToFullscreenMediaGalleryPage(controllerPreparationHandler: (Any) -> Unit)
    fun navigateToSelectGivingActionPage()
    fun showSelectGroup()
    fun hideSelectGroup()

    /**
     * This is a pull-style source: the view asks for each value when it needs it, so answers
     * reflect the controller's state at call time rather than a snapshot.
     */
    interface DataSource {

        fun canFinish(): Boolean
        fun canSelectGivingAction(): Boolean
        fun canSelectMedia(): Boolean
        fun canSelectPdf(): Boolean
        fun church(): Church
        fun contentType(): PostContentType
        // Returns null when a path has no loadable URL, so image loading must handle a missing
        // result.
        fun fileUrl(path: String): GlideUrl?
        fun fundraiser(): PostFundraiser?
        fun group(): Group?
        fun groups(): List<Group>
        fun imagesOrVideos(): List<ImageOrVideo>
        fun isEditing(): Boolean
        fun linkPreviewResponse(): LinkPreviewResponse?
        fun linkPreviewState(): LinkPreviewState
        fun localPdf(): LocalPdf?
        fun maxPdfSize(): Long
        fun message(): String?
        fun pdf(): RemotePdf?
        fun postStyle(): PostStyle
        fun sharedGroup(): SharedGroup?
        fun sharedGroupId(): String?
        fun sharedPost(): Post?
        fun sharedPostId(): String?

    }

    /**
     * Each user gesture arrives here as one event. Delete and open callbacks carry the item
     * concerned, so the controller can tell which entry of a list was hit.
     */
    interface Delegate {

        fun onBackButtonClicked()
        fun onChooseMediaButtonClicked()
        fun onDeleteGivingViewButtonClicked()
        fun onDeleteImageOrVideoButtonClicked(item: ImageOrVideo)
        /**
         * The argument is nullable here but not in onLinkPreviewButtonClicked, so a delete can be
         * reported before any preview response exists.
         */
        fun onDeleteLinkPreviewButtonClicked(linkPreviewResponse: LinkPreviewResponse?)
        fun onDeletePdfButtonClicked(item: Pdf)
        fun onDeleteSharedDiscoverGroupsButtonClicked()
        fun onDeleteSharedGroupButtonClicked()
        fun onDeleteSharedPostButtonClicked()
        fun onFinishButtonClicked()
        fun onGivingActionSelected(action: GivingAction)
        fun onGroupSelected(group: Group)
        fun onImageOrVideoButtonClicked(item: ImageOrVideo)
        fun onLinkPreviewButtonClicked(linkPreviewResponse: LinkPreviewResponse)
        fun onLocalPdfSelected(localPdf: LocalPdf)
        fun onLocalVideosOrImagesSelected(localImagesOrVideos: List<LocalImageOrVideo>)
        fun onMessageChanged(message: String)
        fun onPdfButtonClicked(item: Pdf)
        fun onSelectGivingActionButtonClicked()
        fun onSelectGroupButtonClicked()
        fun onSelectPdfButtonClicked()
        fun onShowMoreMediaButtonClicked()

    }

    enum class PostStyle {
        NORMAL,
        WITH_PDF,
        WITH_MEDIA,
        WITH_CHARITIES,
        WITH_FUNDRAISER
    }

}
