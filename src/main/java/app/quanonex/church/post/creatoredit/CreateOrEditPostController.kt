/*
 * Runs the screen for writing a new post or editing an existing one. The draft's content lives in
 * the fields below, and most of their setters ask the view to redraw. The view reads state through
 * the DataSource getters and reports taps through the Delegate callbacks, which change those
 * fields. Derived flags decide which attachment kinds may still be added, so shared content,
 * media, a pdf, giving and a web link preview mostly exclude each other. Finishing needs a
 * selected group. An existing post is copied with the edits, otherwise a concept post is built for
 * the signed-in user. Either result is reported to the post repository before the main page opens.
 */
package app.quanonex.church.post.creatoredit

import com.bumptech.glide.load.model.GlideUrl
import android.content.res.Resources
import android.os.Parcelable
import app.quanonex.church.choosemedia.ChooseMediaParameters
import app.quanonex.church.choosemedia.toChooseMediaItems
import app.quanonex.church.common.BetterBundle
import app.quanonex.church.common.extension.core.isNotNullOrBlank
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.common.ui.android.IntentFlagType
import app.quanonex.church.common.ui.transition.TransactionType
import app.quanonex.church.deeplink.DeepLinkRepository
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.donkey.ErrorMessageType
import app.quanonex.church.fullscreenmediagallery.FullscreenMediaGalleryController
import app.quanonex.church.linkpreview.LinkPreviewHandler
import app.quanonex.church.linkpreview.LinkPreviewRepository
import app.quanonex.church.linkpreview.LinkPreviewResponse
import app.quanonex.church.linkpreview.LinkPreviewState
import app.quanonex.church.main.MainParameters
import app.quanonex.church.main.MainView
import app.quanonex.church.main.giving.selectaction.GivingAction
import app.quanonex.church.main.giving.selectaction.postMessage
import app.quanonex.church.model.Church
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.Group
import app.quanonex.church.model.Image
import app.quanonex.church.model.ImageOrVideo
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.LocalImageOrVideo
import app.quanonex.church.model.LocalPdf
import app.quanonex.church.model.LocalVideo
import app.quanonex.church.model.Pdf
import app.quanonex.church.model.Post
import app.quanonex.church.model.PostContentType
import app.quanonex.church.model.PostFundraiser
import app.quanonex.church.model.RemotePdf
import app.quanonex.church.model.Video
import app.quanonex.church.model.createConceptPost
import app.quanonex.church.model.getSharedPost
import app.quanonex.church.model.name
import app.quanonex.church.model.toDonkeyUser
import app.quanonex.church.model.toLinkPreview
import app.quanonex.church.model.toWebLinkPreviewResponse
import app.quanonex.church.post.SharedGroup
import app.quanonex.church.repository.FileRepository
import app.quanonex.church.repository.GroupRepository
import app.quanonex.church.repository.PostRepository
import app.quanonex.church.repository.SessionRepositorySubject
import app.quanonex.church.repository.SignedInUserRepository
import kotlinx.coroutines.Dispatchers

/**
 * Serves as both data source and delegate of its view and as the link preview handler's delegate,
 * so it is the only place the draft's state is changed.
 */
class CreateOrEditPostController(
    private val view: CreateOrEditPostView,
    private val church: Church,
    private val signedInUserRepository: SignedInUserRepository,
    private val groupRepository: GroupRepository,
    private val postRepository: PostRepository,
    private val fileRepository: FileRepository,
    private val deepLinkRepository: DeepLinkRepository,
    linkPreviewRepository: LinkPreviewRepository,
    private val resources: Resources,
    sessionRepositorySubject: SessionRepositorySubject,
) : DonkeyController(view, sessionRepositorySubject), CreateOrEditPostView.DataSource,
    CreateOrEditPostView.Delegate, LinkPreviewHandler.Delegate {

    /**
     * The handler gets this controller as its delegate and reports back through
     * onLinkPreviewResponseUpdated and onLinkPreviewStateUpdated.
     */
    private val linkPreviewHandler = LinkPreviewHandler(linkPreviewRepository.linkPreviewApi, this)

    /**
     * Assigning a post loads its content into the draft fields, and each assignment redraws the
     * view. Only the first remote pdf, first local pdf and first link preview are kept. Assigning
     * null clears only this field and leaves the draft content as it was.
     */
    var post: Post? = null
        set(value) {
            field = value
            if (value != null) {
                contentType = value.contentType
                fundraiser = value.fundraiser
                sharedPost = value.getSharedPost()
                // This comes after sharedPost because that setter also writes sharedPostId from
                // the shared post's id. The post's own stored id must win, even when getSharedPost
                // finds no post.
                sharedPostId = value.sharedPostId
                sharedGroup = value.sharedGroup
                // The same ordering applies here: the sharedGroup setter writes sharedGroupId, and
                // this line replaces it with the post's stored id.
                sharedGroupId = value.sharedGroupId
                message = value.message
                remotePdf = value.pdfs.firstOrNull()
                localPdf = value.localPdfs.firstOrNull()
                videos = value.videos
                localVideos = value.localVideos
                images = value.images
                localImages = value.localImages
                linkPreviewResponse = value.linkPreviews.firstOrNull()?.toWebLinkPreviewResponse()
                // A post that already has a preview starts the handler in SUCCEEDED with that
                // response, so it is shown without being fetched again. Otherwise the handler
                // starts in UNKNOWN.
                linkPreviewHandler.initialise(
                    if (linkPreviewResponse != null) LinkPreviewState.SUCCEEDED else LinkPreviewState.UNKNOWN,
                    linkPreviewResponse,
                )
            }
        }
    var group: Group? = null
        set(value) {
            field = value
            view.notifyDataChanged()
        }
    /**
     * Has no redraw in its setter. Every place here that changes it also changes contentType,
     * which redraws.
     */
    var fundraiser: PostFundraiser? = null
    private var sharedPostId: String? = null
    /**
     * Keeps sharedPostId in step with the object. hasSharedPost reads the id, so a post restored
     * with only an id still counts as shared.
     */
    var sharedPost: Post? = null
        set(value) {
            field = value
            sharedPostId = value?._id
            view.notifyDataChanged()
        }
    private var sharedGroupId: String? = null
    var sharedGroup: SharedGroup? = null
        set(value) {
            field = value
            sharedGroupId = value?.id
            view.notifyDataChanged()
        }
    var contentType: PostContentType = PostContentType.NORMAL
        set(value) {
            field = value
            view.notifyDataChanged()
        }
    var message: String? = null
        set(value) {
            field = value
            view.notifyDataChanged()
        }
    private var remotePdf: RemotePdf? = null
        set(value) {
            field = value
            view.notifyDataChanged()
        }
    private var localPdf: LocalPdf? = null
        set(value) {
            field = value
            view.notifyDataChanged()
        }
    private var videos: List<Video> = listOf()
        set(value) {
            field = value
            view.notifyDataChanged()
        }
    private var localVideos: List<LocalVideo> = listOf()
        set(value) {
            field = value
            view.notifyDataChanged()
        }
    private var images: List<Image> = listOf()
        set(value) {
            field = value
            view.notifyDataChanged()
        }
    private var localImages: List<LocalImage> = listOf()
        set(value) {
            field = value
            view.notifyDataChanged()
        }
    private var linkPreviewResponse: LinkPreviewResponse? = null
        set(value) {
            field = value
            view.notifyDataChanged()
        }
    /**
     * Read in onViewCreate. It has to be set before the view is created for WITH_PDF or WITH_MEDIA
     * to open that picker straight away.
     */
    var postStyle = CreateOrEditPostView.PostStyle.NORMAL
    /**
     * Becomes true when a finish starts and is never cleared here, so extra taps on the finish
     * button do nothing.
     */
    private var isFinishing = false

    init {
        this.view.dataSource = this
        this.view.delegate = this
        linkPreviewHandler.delegate = this
    }

    /**
     * An open group picker is closed first, so back leaves the screen only when the picker is
     * hidden.
     */
    override fun onBackButtonClicked() {
        if (view.isSelectGroupVisible) {
            view.hideSelectGroup()
        } else {
            view.navigateBack()
        }
    }

    override fun onChooseMediaButtonClicked() {
        navigateToChoosePhotoPage()
    }

    override fun onDeleteGivingViewButtonClicked() {
        deleteGiving()
    }

    override fun onDeleteImageOrVideoButtonClicked(imageOrVideo: ImageOrVideo) {
        deleteImageOrVideo(imageOrVideo)
    }

    /**
     * The argument is ignored. The handler clears the preview itself and reports the change
     * through onLinkPreviewResponseUpdated.
     */
    override fun onDeleteLinkPreviewButtonClicked(linkPreviewResponse: LinkPreviewResponse?) {
        linkPreviewHandler.linkPreviewDeleted()
    }

    override fun onDeletePdfButtonClicked(pdf: Pdf) {
        pdfDeleted(pdf)
    }

    override fun onDeleteSharedDiscoverGroupsButtonClicked() {
        deleteSharedDiscoverGroups()
    }

    override fun onDeleteSharedGroupButtonClicked() {
        deleteSharedGroup()
    }

    override fun onDeleteSharedPostButtonClicked() {
        deleteSharedPost()
    }

    override fun onFinishButtonClicked() {
        notifyPostCreatedOrEditedAndNavigateBackIfPossible()
    }

    /**
     * Making the post GIVING turns off media, pdf and link preview selection through the can
     * flags. The giving action's text replaces any message already typed.
     */
    override fun onGivingActionSelected(givingAction: GivingAction) {
        fundraiser = givingAction.fundraiser
        contentType = PostContentType.GIVING
        message = givingAction.postMessage(resources)
    }

    override fun onGroupSelected(group: Group) {
        groupSelected(group)
    }

    override fun onImageOrVideoButtonClicked(imageOrVideo: ImageOrVideo) {
        navigateToFullscreenMediaGalleryPage(imageOrVideo)
    }

    override fun onLinkPreviewButtonClicked(linkPreviewResponse: LinkPreviewResponse) {
        view.openUrl(linkPreviewResponse.url)
    }

    override fun onLinkPreviewResponseUpdated(linkPreviewResponse: LinkPreviewResponse?) {
        this.linkPreviewResponse = linkPreviewResponse
    }

    override fun onLinkPreviewStateUpdated(linkPreviewState: LinkPreviewState) {
        view.notifyDataChanged()
    }

    override fun onLocalPdfSelected(localPdf: LocalPdf) {
        localPdfSelected(localPdf)
    }

    /**
     * Both local lists are replaced outright and remote media stay as they are. The picker is
     * seeded with the current local items, so its result is the full local selection.
     */
    override fun onLocalVideosOrImagesSelected(localImagesOrVideos: List<LocalImageOrVideo>) {
        localImages = localImagesOrVideos.filterIsInstance<LocalImage>()
        localVideos = localImagesOrVideos.filterIsInstance<LocalVideo>()
    }

    override fun onMessageChanged(message: String) {
        messageChanged(message)
    }

    override fun onPdfButtonClicked(pdf: Pdf) {
        pdfButtonClicked(pdf)
    }

    override fun onSelectGivingActionButtonClicked() {
        view.navigateToSelectGivingActionPage()
    }

    override fun onSelectGroupButtonClicked() {
        view.showSelectGroup()
    }

    override fun onSelectPdfButtonClicked() {
        view.navigateToSelectPdfPage()
    }

    override fun onShowMoreMediaButtonClicked() {
        navigateToChoosePhotoPage()
    }

    override fun onViewCreate() {
        super.onViewCreate()
        // When the post style has specified media or a pdf,
        // navigate directly to the media or pdf picker
        when (postStyle) {
            CreateOrEditPostView.PostStyle.WITH_PDF -> view.navigateToSelectPdfPage()
            CreateOrEditPostView.PostStyle.WITH_MEDIA -> navigateToChoosePhotoPage()
            else -> {}
        }
    }

    /**
     * The post is restored before the group. Assigning post rebuilds every draft field through its
     * setter. A missing key gives null, and a JSON parse error is printed and then thrown again.
     */
    override fun onViewRestore(savedState: BetterBundle) {
        super.onViewRestore(savedState)
        val postBundle = savedState.bundle
        this.post = if (postBundle.containsKey("post")) {
            postBundle.getString("post", null)?.let { json ->
                try {
                    moshi.adapter(Post::class.java).fromJson(json)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    throw exception
                }
            }
        } else {
            null
        }
        val groupBundle = savedState.bundle
        this.group = if (groupBundle.containsKey("group")) {
            groupBundle.getString("group", null)?.let { json ->
                try {
                    moshi.adapter(Group::class.java).fromJson(json)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    throw exception
                }
            }
        } else {
            null
        }
    }

    override fun onViewResume() {
        super.onViewResume()
        loadGroupsIfNeeded()
    }

    /**
     * Only the group and the post are saved. On restore the other draft fields come back from
     * post, so an edit that was never written into post is not saved here. A null value removes
     * its key, so a later restore yields null.
     */
    override fun onViewSave(state: BetterBundle) {
        super.onViewSave(state)
        val group = this.group
        val groupBundle = state.bundle
        when (group as Any?) {
            null -> groupBundle.remove("group")
            is CharSequence -> groupBundle.putCharSequence("group", group as CharSequence)
            is Parcelable -> groupBundle.putParcelable("group", group as Parcelable)
            else -> groupBundle.putString("group", moshi.adapter(Group::class.java).toJson(group))
        }
        val post = this.post
        val postBundle = state.bundle
        when (post as Any?) {
            null -> postBundle.remove("post")
            is CharSequence -> postBundle.putCharSequence("post", post as CharSequence)
            is Parcelable -> postBundle.putParcelable("post", post as Parcelable)
            else -> postBundle.putString("post", moshi.adapter(Post::class.java).toJson(post))
        }
    }

    override fun canFinish(): Boolean {
        return canFinish
    }

    override fun canSelectGivingAction(): Boolean {
        return canSelectGivingAction
    }

    override fun canSelectMedia(): Boolean {
        return canSelectImageAndVideo
    }

    override fun canSelectPdf(): Boolean {
        return canSelectPdf
    }

    override fun church(): Church {
        return church
    }

    override fun contentType(): PostContentType {
        return contentType
    }

    override fun fileUrl(key: String): GlideUrl? {
        return fileRepository.fileUrl(key)
    }

    override fun fundraiser(): PostFundraiser? {
        return fundraiser
    }

    override fun group(): Group? {
        return group
    }

    override fun groups(): List<Group> {
        return getGroupsWithPermissionToCreatePosts()
    }

    override fun imagesOrVideos(): List<ImageOrVideo> {
        return getAllImagesAndVideos()
    }

    /**
     * A published post is always an edit. A concept counts as one only when it is marked
     * isEditing. With no post, for example a new draft, this is false.
     */
    override fun isEditing(): Boolean {
        return post != null && (!post!!.isConcept || post!!.isEditing)
    }

    override fun linkPreviewResponse(): LinkPreviewResponse? {
        return linkPreviewResponse
    }

    override fun linkPreviewState(): LinkPreviewState {
        return linkPreviewHandler.state
    }

    override fun localPdf(): LocalPdf? {
        return localPdf
    }

    /**
     * Uses the same limit as localPdfSelected and hasValidLocalPdf.
     */
    override fun maxPdfSize(): Long {
        return 10_000_000L
    }

    override fun message(): String? {
        return message
    }

    override fun pdf(): RemotePdf? {
        return remotePdf
    }

    override fun postStyle(): CreateOrEditPostView.PostStyle {
        return postStyle
    }

    override fun sharedGroup(): SharedGroup? {
        return sharedGroup
    }

    override fun sharedGroupId(): String? {
        return sharedGroupId
    }

    override fun sharedPost(): Post? {
        return sharedPost
    }

    override fun sharedPostId(): String? {
        return sharedPostId
    }

    private fun deleteGiving() {
        contentType = PostContentType.NORMAL
        fundraiser = null
    }

    /**
     * Removes the first item equal to the argument from the matching list. Assigning the new list
     * redraws the view.
     */
    private fun deleteImageOrVideo(imageOrVideo: ImageOrVideo) {
        when (imageOrVideo) {
            is Video -> videos = videos - imageOrVideo
            is Image -> images = images - imageOrVideo
            is LocalVideo -> localVideos = localVideos - imageOrVideo
            is LocalImage -> localImages = localImages - imageOrVideo
        }
    }

    /**
     * Discover groups content is held only as the content type, so resetting the type to NORMAL
     * removes it.
     */
    private fun deleteSharedDiscoverGroups() {
        contentType = PostContentType.NORMAL
    }

    private fun deleteSharedGroup() {
        sharedGroup = null
    }

    private fun deleteSharedPost() {
        sharedPost = null
    }

    /**
     * Sets the order local videos, remote videos, local images, remote images. The gallery's start
     * index is looked up in this same order.
     */
    private fun getAllImagesAndVideos(): List<ImageOrVideo> {
        return localVideos + videos + localImages + images
    }

    /**
     * The current group is marked selected in a copy, so the picker can show it as chosen without
     * changing the repository's list.
     */
    private fun getGroupsWithPermissionToCreatePosts() = groupRepository.getGroupsWithPermissionToCreatePosts().map { group ->
        if (group._id == this.group?._id) {
            group.copy(isSelected = true)
        } else {
            group
        }
    }

    private val hasGivingInfo: Boolean
        get() = contentType == PostContentType.GIVING

    private val hasImagesOrVideos: Boolean
        get() =
            localVideos.isNotEmpty() ||
            localImages.isNotEmpty() ||
            videos.isNotEmpty() ||
            images.isNotEmpty()

    private val hasLocalPdf: Boolean
        get() = localPdf != null

    /**
     * A null message counts as having no message.
     */
    private val hasMessage: Boolean
        get() = message?.isNotNullOrBlank() ?: false

    private val hasRemotePdf: Boolean
        get() = remotePdf != null

    private val hasSharedDiscoverGroups: Boolean
        get() = contentType == PostContentType.DISCOVER_GROUPS

    private val hasSharedGroup: Boolean
        get() = sharedGroupId != null

    private val hasSharedPost: Boolean
        get() = sharedPostId != null

    /**
     * A local pdf is valid only if it is within the size limit and has a thumbnail bitmap. While
     * the thumbnail is loading or after it has failed, the pdf is not valid. For example, a
     * 12_000_000 pdf is never valid.
     */
    private val hasValidLocalPdf: Boolean
        get() = hasLocalPdf && (localPdf?.size ?: 0L) <= 10_000_000L && localPdf?.bitmap != null

    private val hasWebLinkPreview: Boolean
        get() = linkPreviewResponse != null

    /**
     * A message with a local pdf can finish only once that pdf is valid. For example, "Hi" with a
     * pdf whose thumbnail is still loading gives false unless other content exists. A web link
     * preview or giving alone never enables finishing, since both come with a message.
     */
    private val canFinish: Boolean
        get() =
            (hasMessage && (!hasLocalPdf || hasValidLocalPdf)) ||
            (!hasMessage && hasValidLocalPdf) ||
            hasRemotePdf ||
            hasImagesOrVideos ||
            hasSharedPost ||
            hasSharedGroup ||
            hasSharedDiscoverGroups

    /**
     * A preview is fetched only for a plain text post. Any shared item, media, pdf or giving stops
     * new text from reaching the handler.
     */
    private val canGetWebLinkPreview: Boolean
        get() =
            !hasSharedDiscoverGroups &&
            !hasSharedGroup &&
            !hasSharedPost &&
            !hasImagesOrVideos &&
            localPdf == null &&
            remotePdf == null &&
            !hasGivingInfo

    /**
     * Also excluded once a web link preview exists.
     */
    private val canSelectGivingAction: Boolean
        get() =
            !hasSharedDiscoverGroups &&
            !hasSharedGroup &&
            !hasSharedPost &&
            !hasImagesOrVideos &&
            localPdf == null &&
            remotePdf == null &&
            !hasWebLinkPreview

    /**
     * Existing media do not block this, so more media can be added. Any pdf, shared item, preview
     * or giving does.
     */
    private val canSelectImageAndVideo: Boolean
        get() =
            !hasSharedDiscoverGroups &&
            !hasSharedGroup &&
            !hasSharedPost &&
            localPdf == null &&
            remotePdf == null &&
            !hasWebLinkPreview &&
            !hasGivingInfo

    /**
     * An existing pdf does not block this, so choosing another one replaces it through
     * localPdfSelected.
     */
    private val canSelectPdf: Boolean
        get() =
            !hasSharedDiscoverGroups &&
            !hasSharedGroup &&
            !hasSharedPost &&
            !hasImagesOrVideos &&
            !hasWebLinkPreview &&
            !hasGivingInfo

    private fun groupSelected(group: Group) {
        this.group = group
    }

    /**
     * Runs on the IO dispatcher on every resume. It does nothing once the repository holds groups
     * other than my church. Load failures go to onErrorOccurred instead of being thrown.
     */
    private fun loadGroupsIfNeeded() {
        launchWithSupervisorScope(Dispatchers.IO) {
            if (groupRepository.groupsWithoutMyChurch.isNotEmpty()) {
                return@launchWithSupervisorScope
            }

            try {
                groupRepository.loadGroupsIfAllowed()
                view.notifyDataChanged()
            } catch (exception: Exception) {
                onErrorOccurred(DonkeyError(exception))
            }
        }
    }

    /**
     * The result is written only while the current localPdf is still the one being loaded, so if
     * the pdf was deleted or replaced while loading, the bitmap or error is dropped and no error
     * message is shown.
     */
    private fun loadPdfThumbnail(localPdf: LocalPdf) {
        launchWithSupervisorScope {
            try {
                val bitmap = view.loadThumbnail(localPdf)
                if (this@CreateOrEditPostController.localPdf !== localPdf) return@launchWithSupervisorScope
                this@CreateOrEditPostController.localPdf =
                    this@CreateOrEditPostController.localPdf?.copy(bitmap = bitmap)
            } catch (exception: Exception) {
                if (this@CreateOrEditPostController.localPdf !== localPdf) return@launchWithSupervisorScope
                this@CreateOrEditPostController.localPdf =
                    this@CreateOrEditPostController.localPdf?.copy(exception = exception)

                if (this@CreateOrEditPostController.localPdf != null) {
                    view.notifyErrorOccurred(ErrorMessageType.UNABLE_TO_OPEN_FILE)
                }
            }
        }
    }

    /**
     * A too-large pdf is still stored, so it shows and can be deleted, but hasValidLocalPdf stays
     * false and finishing stays blocked. A thumbnail is loaded only for a pdf within the limit
     * that has no bitmap yet.
     */
    private fun localPdfSelected(localPdf: LocalPdf) {
        this.localPdf = localPdf

        if (localPdf.size > 10_000_000L) {
            view.notifyErrorOccurred(ErrorMessageType.FILE_TOO_LARGE)
        } else if (localPdf.bitmap == null) {
            loadPdfThumbnail(localPdf)
        }
    }

    /**
     * The text is always stored. It goes to the link preview handler only while
     * canGetWebLinkPreview holds.
     */
    private fun messageChanged(message: String) {
        this.message = message

        if (canGetWebLinkPreview) {
            linkPreviewHandler.textChanged(message)
        }
    }

    /**
     * Only local media seed the picker, and remote images and videos stay on the post whatever is
     * picked.
     */
    private fun navigateToChoosePhotoPage() {
        view.navigateToChooseMediaPage(ChooseMediaParameters(
            chooseMediaItems = (localVideos + localImages).toChooseMediaItems()
        ))
    }

    /**
     * The gallery gets the same list and order as imagesOrVideos. indexOf gives -1 when no equal
     * item is in the list.
     */
    private fun navigateToFullscreenMediaGalleryPage(imageOrVideo: ImageOrVideo) {
        view.navigateToFullscreenMediaGalleryPage {
            it as FullscreenMediaGalleryController
            it.mediaList = getAllImagesAndVideos()
            it.defaultActiveMediaIndex = getAllImagesAndVideos().indexOf(imageOrVideo)
            it.canDownload = false
        }
    }

    /**
     * A group is passed only for a new post, so the main page opens on the group the post was made
     * for.
     */
    private fun navigateToMainPage(group: Group? = null) {
        if (group != null) {
            groupRepository.selectedMyChurchGroupId = group._id
        }

        view.navigateToMainPage(
            MainParameters(
                activeTab = MainView.Tab.MY_CHURCH
            ),
            TransactionType.MODAL_POP,
            IntentFlagType.CLEAR_TOP
        )
    }

    private fun notifyPostCreatedOrEditedAndNavigateBackIfPossible() {
        if (isFinishing) {
            return
        }

        // A group has to be selected before the post can be finished.
        val group = this.group

        // With no group the picker opens instead, and isFinishing stays false so a later tap can
        // finish.
        if (group == null) {
            view.showSelectGroup()
            return
        }

        // Set before anything is reported, so a second tap during this run is ignored.
        isFinishing = true
        val post = this.post
        val localPdfs = listOfNotNull(this.localPdf)
        val linkPreviewResponse = this.linkPreviewResponse
        val linkPreviews = listOfNotNull(linkPreviewResponse?.toLinkPreview())

        if (post != null) {
            // Every draft field replaces the matching field of the original. isEditing = true
            // marks it as an edit, which isEditing() also checks.
            val editedPost = post.copy(
                isEditing = true,
                contentType = contentType,
                fundraiser = fundraiser,
                linkPreviews = linkPreviews,
                localImages = localImages,
                localPdfs = localPdfs,
                localVideos = localVideos,
                images = images,
                message = message,
                pdfs = listOfNotNull(remotePdf),
                sharedGroup = sharedGroup,
                sharedGroupId = sharedGroupId,
                sharedPost = listOfNotNull(sharedPost),
                sharedPostId = sharedPostId,
                videos = videos
            )
            // A concept that is being edited goes back through the concept path. A published post
            // is reported as edited.
            if (editedPost.isConcept) {
                postRepository.notifyConceptPostCreatedOrEdited(editedPost)
            } else {
                postRepository.notifyPostEdited(editedPost)
            }
            navigateToMainPage()
        } else {
            // Without a signed-in user the method returns without creating a post or navigating.
            val signedInUser = signedInUserRepository.signedInUser?.toDonkeyUser() ?: return

            postRepository.notifyConceptPostCreatedOrEdited(
                createConceptPost(
                    group = group,
                    authorId = signedInUser._id,
                    authorName = signedInUser.name,
                    authorImage = signedInUser.image,
                    fundraiser = fundraiser,
                    sharedPost = sharedPost,
                    sharedGroup = sharedGroup,
                    contentType = contentType,
                    message = message,
                    linkPreviews = linkPreviews,
                    localVideos = localVideos,
                    localImages = localImages,
                    localPdfs = localPdfs
                )
            )
            navigateToMainPage(group)
        }
    }

    /**
     * Only local pdfs open a viewer, and taps on a remote pdf do nothing here.
     */
    private fun pdfButtonClicked(pdf: Pdf) {
        if (pdf is LocalPdf) {
            view.navigateToShowPdfPage(pdf)
        }
    }

    /**
     * Only the matching field is cleared, and its setter redraws the view.
     */
    private fun pdfDeleted(pdf: Pdf) {
        when (pdf) {
            is RemotePdf -> remotePdf = null
            is LocalPdf -> localPdf = null
        }
    }
}
