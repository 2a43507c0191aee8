/*
 * Runs the screen that creates a new fundraiser or edits an existing one. The draft's name,
 * description, media, PDF and link preview are kept as controller state, and the view reads them
 * back through the DataSource overrides. Each setter stores its value and calls
 * view.notifyDataChanged, so the view redraws after every change. View events arrive through the
 * Delegate overrides, and link preview results come back from a LinkPreviewHandler through the
 * LinkPreviewHandler.Delegate overrides. On finish, local attachments are turned into files with
 * progress kept in uploadInfo, the total size is checked, and the result is sent to
 * GivingRepository before the screen navigates back with the fundraiser id.
 */
package app.quanonex.church.fundraiser.createoredit

import android.os.Parcelable

import app.quanonex.church.choosemedia.ChooseMediaParameters
import app.quanonex.church.choosemedia.toChooseMediaItems
import app.quanonex.church.common.BetterBundle
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.donkey.CacheType
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.donkey.ErrorMessageType
import app.quanonex.church.donkey.FileTooLargeException
import app.quanonex.church.donkey.FilesTooLargeException
import app.quanonex.church.fullscreenmediagallery.FullscreenMediaGalleryController
import app.quanonex.church.linkpreview.LinkPreviewHandler
import app.quanonex.church.linkpreview.LinkPreviewRepository
import app.quanonex.church.linkpreview.LinkPreviewResponse
import app.quanonex.church.linkpreview.LinkPreviewState
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.Fundraiser
import app.quanonex.church.model.Image
import app.quanonex.church.model.ImageOrVideo
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.LocalImageOrVideo
import app.quanonex.church.model.LocalPdf
import app.quanonex.church.model.LocalVideo
import app.quanonex.church.model.Media
import app.quanonex.church.model.Pdf
import app.quanonex.church.model.RemotePdf
import app.quanonex.church.model.UploadInfo
import app.quanonex.church.model.Video
import app.quanonex.church.model.toLinkPreview
import app.quanonex.church.model.toWebLinkPreviewResponse
import app.quanonex.church.repository.FileRepository
import app.quanonex.church.repository.GivingRepository
import app.quanonex.church.repository.SessionRepository

import com.bumptech.glide.load.model.GlideUrl

import kotlinx.coroutines.Dispatchers

/**
 * Serves as the view's data source and delegate and as the link preview delegate; init wires all
 * three before any parameters are applied.
 */
class CreateOrEditFundraiserController(
    private val view: CreateOrEditFundraiserView,
    private val givingRepository: GivingRepository,
    private val fileRepository: FileRepository,
    linkPreviewRepository: LinkPreviewRepository,
    sessionRepository: SessionRepository
) : DonkeyController(view, sessionRepository),
    CreateOrEditFundraiserView.DataSource,
    CreateOrEditFundraiserView.Delegate,
    LinkPreviewHandler.Delegate {

    /**
     * Read once at construction; when null, name stays null unless a fundraiser or restored state
     * supplies one, and onViewCreate then closes the screen.
     */
    private val parameters: CreateOrEditFundraiserParameters? = view.parameters

    /**
     * Required to submit: createOrEditFundraiser stops before showing loading while this is null.
     */
    private var name: String? = null
    /**
     * Kept non-null so blank checks work directly; whitespace-only text counts as no description
     * in hasDescription.
     */
    private var description: String = ""
    /**
     * Non-null means edit mode: isEditing and the update branch of createOrEditFundraiser both key
     * on it.
     */
    private var fundraiser: Fundraiser? = null
    /**
     * Mixes new local picks (LocalImageOrVideo) with items the fundraiser already had; submit
     * splits them with localImagesOrVideos and nonLocalImagesOrVideos.
     */
    private var imagesOrVideos: List<ImageOrVideo> = listOf()
    /**
     * While true, back navigation is ignored.
     */
    private var isLoading: Boolean = false
    /**
     * A newly picked PDF, still to be converted and uploaded; it may carry a thumbnail bitmap or
     * the exception from loading one.
     */
    private var localPdf: LocalPdf? = null
    private var remotePdf: RemotePdf? = null
    private val linkPreviewHandler = LinkPreviewHandler(linkPreviewRepository.linkPreviewApi, this)
    private var linkPreviewResponse: LinkPreviewResponse? = null
    /**
     * Every assignment redraws the view, so each progress callback during submit causes a redraw.
     */
    internal var uploadInfo: UploadInfo = UploadInfo()
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    private val hasDescription: Boolean get() = !description.isBlank()
    private val hasFundraiser: Boolean get() = fundraiser != null
    private val hasImagesOrVideos: Boolean get() = imagesOrVideos.isNotEmpty()
    private val hasLocalPdf: Boolean get() = localPdf != null
    private val hasRemotePdf: Boolean get() = remotePdf != null
    /**
     * Valid only at 10_000_000 bytes or less and once a thumbnail is loaded, e.g. a
     * 12_000_000-byte file is never valid and a small one is not valid until loadPdfThumbnail
     * succeeds.
     */
    private val hasValidLocalPdf: Boolean
        get() = localPdf?.let {
            it.size <= 10_000_000L && it.bitmap != null
        } ?: false
    private val hasWebLinkPreview: Boolean get() = linkPreviewResponse != null
    /**
     * Previews are requested only with no media or PDF attached, while canSelectMedia and
     * canSelectPdf block attachments once a preview exists.
     */
    private val canGetWebLinkPreview: Boolean
        get() = imagesOrVideos.isEmpty()
            && localPdf == null
            && remotePdf == null
    private val localImagesOrVideos: List<LocalImageOrVideo>
        get() = imagesOrVideos.filterIsInstance<LocalImageOrVideo>()
    private val nonLocalImagesOrVideos: List<ImageOrVideo>
        get() = imagesOrVideos.filter { it !is LocalImageOrVideo }

    /**
     * The handler was already given this as delegate in its constructor; it is assigned again
     * here.
     */
    init {
        view.dataSource = this
        view.delegate = this
        linkPreviewHandler.delegate = this

        // Taken from parameters first; setFundraiser overwrites it with the fundraiser's own name
        // when one is passed.
        name = parameters?.name
        setFundraiser(parameters?.fundraiser)
    }

    private fun createOrEditFundraiser() {
        // The work is launched with Dispatchers.IO, so file conversion and repository calls run on
        // that dispatcher.
        launchWithSupervisorScope(Dispatchers.IO) {
            // Ends the job before loading starts, so nothing is shown or sent without a name.
            val name = name ?: return@launchWithSupervisorScope
            setLoading(true)
            try {
                // Counts 1 when a local PDF is attached, otherwise the number of local images and
                // videos, e.g. three local photos give 3.
                uploadInfo = uploadInfo.copy(
                    numberOfFilesToCompress = (if (hasLocalPdf) 1 else localImagesOrVideos.size)
                )

                // Keyed by media so repeated updates for one item overwrite its entry instead of
                // being counted twice.
                var compressProgressByMedia = mapOf<Media, Int>()
                // A progress of 100 marks that item as done and resets the bar for the next one.
                // For example, two items at 100 and a third at 40 give compressProgress 40 and
                // numberOfCompressedFiles 2.
                val onCompressProgressUpdated: (Media, Int) -> Unit = { media: Media, progress: Int ->
                    compressProgressByMedia += media to progress
                    uploadInfo = uploadInfo.copy(
                        compressProgress = if (progress == 100) 0 else progress,
                        numberOfCompressedFiles = compressProgressByMedia.count { it.value == 100 }
                    )
                }
                val onUploadProgressUpdated: (progress: Int) -> Unit = { progress: Int ->
                    uploadInfo = uploadInfo.copy(
                        uploadProgress = progress
                    )
                }

                val localImages = localImagesOrVideos.filterIsInstance<LocalImage>()
                val localVideos = localImagesOrVideos.filterIsInstance<LocalVideo>()
                val localPdfs = localPdf?.let { listOf(it) } ?: listOf()

                // Images, then videos, then PDFs are converted one after another, all reporting
                // through the same compress callback.
                val imageFiles = view.localImagesToFiles(
                    CacheType.FUNDRAISER_MEDIA,
                    localImages,
                    onCompressProgressUpdated
                )
                val videoFiles = view.localVideosToFiles(
                    CacheType.FUNDRAISER_MEDIA,
                    localVideos,
                    onCompressProgressUpdated
                )
                val pdfFiles = view.localPdfsToFiles(
                    CacheType.FUNDRAISER_MEDIA,
                    localPdfs,
                    onCompressProgressUpdated
                )

                // Thumbnails of videos and PDFs count toward the limit, e.g. a 30_000_000-byte
                // video with a 1_000_000-byte thumbnail plus a 20_000_000-byte image give
                // 51_000_000, over the limit.
                val totalSize =
                    imageFiles.sumOf { it.length() } +
                    videoFiles.sumOf { it.file.length() + it.thumbnailFile.length() } +
                    pdfFiles.sumOf { it.file.length() + it.thumbnailFile.length() }
                // Chooses the exception: FilesTooLargeException when any kind holds more than one
                // item or images and videos together exceed one, e.g. one image plus one video;
                // FileTooLargeException for a single item. Both fall into the catch below.
                if (totalSize > 50_000_000L) {
                    val hasMultiple =
                        localImages.size > 1 ||
                        localVideos.size > 1 ||
                        localPdfs.size > 1
                    if (hasMultiple) {
                        throw FilesTooLargeException()
                    } else {
                        val hasMultipleMedia = localImages.size + localVideos.size > 1
                        if (hasMultipleMedia) {
                            throw FilesTooLargeException()
                        } else {
                            throw FileTooLargeException()
                        }
                    }
                }

                // At most one preview is sent, converted from the current response.
                val linkPreviews = linkPreviewResponse?.let { listOf(it.toLinkPreview()) } ?: listOf()

                // Edit path: copies the fundraiser with the new description, the kept remote
                // media, the remote PDF and previews, while new local files go separately; the
                // name is not changed here.
                val id = if (fundraiser != null) {
                    val newFundraiser = fundraiser!!.copy(
                        description = description,
                        images = nonLocalImagesOrVideos.filterIsInstance<Image>(),
                        videos = nonLocalImagesOrVideos.filterIsInstance<Video>(),
                        pdfs = remotePdf?.let { listOf(it) } ?: listOf(),
                        linkPreviews = linkPreviews
                    )
                    givingRepository.updateFundraiser(
                        newFundraiser,
                        imageFiles,
                        videoFiles,
                        pdfFiles,
                        onUploadProgressUpdated
                    )
                    // The existing _id is returned, since the update call's result is not used.
                    newFundraiser._id
                } else {
                    // Create path: the id comes from the fundraiser the repository returns.
                    val newFundraiser = givingRepository.createFundraiser(
                        name,
                        description,
                        imageFiles,
                        videoFiles,
                        pdfFiles,
                        linkPreviews,
                        onUploadProgressUpdated
                    )
                    newFundraiser._id
                }

                // The cache is cleaned on both the success and the failure path.
                view.cleanMediaCache(CacheType.FUNDRAISER_MEDIA)
                view.navigateBack(true, id)
            } catch (e: Exception) {
                // Every exception, including the size errors above, is reported through
                // onErrorOccurred from DonkeyController.
                onErrorOccurred(DonkeyError(e))

                view.cleanMediaCache(CacheType.FUNDRAISER_MEDIA)
            }
            // Runs after both paths and also resets uploadInfo through setLoading.
            setLoading(false)
        }
    }

    private fun deleteImageOrVideo(video: ImageOrVideo) {
        // List minus removes only the first element equal to the given item.
        setImagesOrVideos(imagesOrVideos - video)
    }

    /**
     * On success the stored PDF gets the bitmap, which can make hasValidLocalPdf true; on failure
     * it keeps the exception and an error is shown.
     */
    private fun loadPdfThumbnail(pdf: LocalPdf) {
        launchWithSupervisorScope {
            try {
                val bitmap = view.loadThumbnail(pdf)
                setLocalPdf(pdf.copy(bitmap = bitmap))
            } catch (e: Exception) {
                setLocalPdf(pdf.copy(exception = e))

                view.notifyErrorOccurred(ErrorMessageType.UNABLE_TO_OPEN_FILE)
            }
        }
    }

    private fun localPdfSelected(pdf: LocalPdf) {
        // Stored first so the view shows the file even when too large; an oversized file skips
        // thumbnail loading, so it never becomes valid.
        setLocalPdf(pdf)

        when {
            pdf.size > 10_000_000L -> view.notifyErrorOccurred(ErrorMessageType.FILE_TOO_LARGE)
            pdf.bitmap == null -> loadPdfThumbnail(pdf)
            else -> Unit
        }
    }

    private fun messageChanged(message: String) {
    	setDescription(message)

    	// The description is always updated, but the handler sees the text only while no
    	// attachment exists.
    	if (canGetWebLinkPreview) {
    		linkPreviewHandler.textChanged(message)
    	}
    }

    private fun navigateBackIfPossible() {
        if (isLoading) return
        view.navigateBack(isEditing())
    }

    /**
     * Passes the current local picks as the chooser's items; both the choose and show-more buttons
     * lead here.
     */
    private fun navigateToChoosePhotoPage() {
        val parameters = ChooseMediaParameters(
            chooseMediaItems = localImagesOrVideos.toChooseMediaItems()
        )
        view.navigateToChooseMediaPage(parameters)
    }

    private fun navigateToFullscreenMediaGalleryPage(video: ImageOrVideo) {
        view.navigateToFullscreenMediaGalleryPage {
            // The cast throws if the gallery page builds another controller type; indexOf gives -1
            // when the item is not in the list.
            it as FullscreenMediaGalleryController
            it.mediaList = imagesOrVideos
            it.defaultActiveMediaIndex = imagesOrVideos.indexOf(video)
        }
    }

    private fun pdfDeleted(pdf: Pdf) {
        // Clears only the kind of PDF that was deleted.
        when (pdf) {
            is RemotePdf -> setRemotePdf(null)
            is LocalPdf -> setLocalPdf(null)
        }
    }

    private fun setDescription(value: String) {
    	description = value
    	view.notifyDataChanged()
    }

    private fun setFundraiser(value: Fundraiser?) {
        fundraiser = value

        // A null value only clears fundraiser and leaves the description, media and PDF as they
        // were.
        value?.let {
            name = it.name
            setDescription(it.description)
            setRemotePdf(it.pdfs.firstOrNull())
            // Videos are placed before images.
            setImagesOrVideos(it.videos + it.images)
            setLinkPreviewResponse(it.linkPreviews.firstOrNull()?.toWebLinkPreviewResponse())
            // Copied to a local so the null check can smart-cast the mutable field; the handler
            // starts SUCCEEDED with a stored preview, otherwise UNKNOWN.
            val linkPreviewResponse = linkPreviewResponse
            linkPreviewHandler.initialise(
                if (linkPreviewResponse != null) {
                    LinkPreviewState.SUCCEEDED
                } else {
                    LinkPreviewState.UNKNOWN
                },
                linkPreviewResponse
            )
        }
    }

    private fun setImagesOrVideos(value: List<ImageOrVideo>) {
    	imagesOrVideos = value
    	view.notifyDataChanged()
    }

    private fun setLinkPreviewResponse(value: LinkPreviewResponse?) {
        linkPreviewResponse = value
        view.notifyDataChanged()
    }

    private fun setLoading(value: Boolean) {
    	isLoading = value
    	// Each toggle starts from a fresh UploadInfo, so progress from an earlier attempt never
    	// carries over.
    	uploadInfo = UploadInfo()
    	view.notifyDataChanged()
    }

    private fun setLocalPdf(pdf: LocalPdf?) {
        localPdf = pdf
        view.notifyDataChanged()
    }

    private fun setRemotePdf(pdf: RemotePdf?) {
        remotePdf = pdf
        view.notifyDataChanged()
    }

    // CreateOrEditFundraiserView.DataSource

    override fun canFinish(): Boolean = (hasDescription && (!hasLocalPdf || hasValidLocalPdf))
        || (!hasDescription && hasValidLocalPdf)
        || hasRemotePdf
        || hasImagesOrVideos

    /**
     * Media, PDFs and a link preview exclude one another, matching canSelectPdf and
     * canGetWebLinkPreview.
     */
    override fun canSelectMedia(): Boolean = localPdf == null && remotePdf == null && !hasWebLinkPreview

    override fun canSelectPdf(): Boolean = imagesOrVideos.isEmpty() && !hasWebLinkPreview

    override fun description(): String = description

    override fun fileUrl(fileKey: String): GlideUrl? = fileRepository.fileUrl(fileKey)

    override fun imagesOrVideos(): List<ImageOrVideo> = imagesOrVideos

    override fun isEditing(): Boolean = hasFundraiser

    override fun isLoading(): Boolean = isLoading

    override fun linkPreviewResponse(): LinkPreviewResponse? = linkPreviewResponse

    override fun linkPreviewState(): LinkPreviewState = linkPreviewHandler.state

    override fun localPdf(): LocalPdf? = localPdf

    /**
     * Must match the 10_000_000L limit in hasValidLocalPdf and localPdfSelected, or the view would
     * show a different limit than the one enforced.
     */
    override fun maxPdfSize(): Long = 10_000_000L

    override fun name(): String? = name

    override fun pdf(): RemotePdf? = remotePdf

    override fun uploadInfo(): UploadInfo = uploadInfo
    
    // CreateOrEditFundraiserView.Delegate
    
    override fun onBackButtonClicked() {
        navigateBackIfPossible()
    }

    override fun onChooseMediaButtonClicked() {
        navigateToChoosePhotoPage()
    }

    override fun onDeleteImageOrVideoButtonClicked(imageOrVideo: ImageOrVideo) {
        deleteImageOrVideo(imageOrVideo)
    }

    override fun onDeletePdfButtonClicked(pdf: Pdf) {
        pdfDeleted(pdf)
    }

    override fun onDeleteWebLinkPreviewButtonClicked(linkPreviewResponse: LinkPreviewResponse?) {
        // The argument is ignored; the handler reports the change back through
        // onLinkPreviewResponseUpdated and onLinkPreviewStateUpdated.
        linkPreviewHandler.linkPreviewDeleted()
    }

    override fun onDescriptionChanged(message: String) {
    	messageChanged(message)
    }

    override fun onFinishButtonClicked() {
        createOrEditFundraiser()
    }

    override fun onImageOrVideoButtonClicked(imageOrVideo: ImageOrVideo) {
        navigateToFullscreenMediaGalleryPage(imageOrVideo)
    }

    override fun onLocalPdfSelected(localPdf: LocalPdf) {
        localPdfSelected(localPdf)
    }

    override fun onLocalVideosOrImagesSelected(localImagesOrVideos: List<LocalImageOrVideo>) {
        // The new selection replaces all earlier local picks and goes ahead of the existing remote
        // items.
        setImagesOrVideos(localImagesOrVideos + nonLocalImagesOrVideos)
    }

    override fun onPdfButtonClicked(pdf: Pdf) {
        // Only local PDFs open the viewer; taps on a remote PDF do nothing.
        if (pdf is LocalPdf) view.navigateToShowPdfPage(pdf)
    }

    override fun onSelectPdfButtonClicked() {
        view.navigateToSelectPdfPage()
    }

    override fun onShowMoreMediaButtonClicked() {
        navigateToChoosePhotoPage()
    }

    override fun onViewCreate() {
        super.onViewCreate()

        // Without a name the screen closes as soon as its view is created.
        if (name == null) {
            view.navigateBack(isEditing())
        }
    }

    override fun onViewRestore(savedInstanceState: BetterBundle) {
        super.onViewRestore(savedInstanceState)

        val nameBundle = savedInstanceState.bundle
        // An absent key gives a null name; the value was saved with putCharSequence.
        val restoredName = if (nameBundle.containsKey("name")) nameBundle.get("name") as String else null
        name = restoredName

        // Fundraiser is stored as JSON, see onViewSave
        val fundraiserBundle = savedInstanceState.bundle
        // A key whose JSON is null leaves this null; a parse error is printed and rethrown.
        var restoredFundraiser: Fundraiser? = null
        if (fundraiserBundle.containsKey("fundraiser")) {
            val json = fundraiserBundle.getString("fundraiser", null)
            if (json != null) {
                restoredFundraiser = try {
                    moshi.adapter(Fundraiser::class.java).fromJson(json)
                } catch (e: Exception) {
                    e.printStackTrace()
                    throw e
                }
            }
        }

        // A null result leaves description, media and PDF untouched, as in setFundraiser.
        setFundraiser(restoredFundraiser)
    }

    override fun onViewSave(saveTarget: BetterBundle) {
        super.onViewSave(saveTarget)

        val name = name
        val nameBundle = saveTarget.bundle
        // Removing the key keeps an earlier saved name from coming back on restore.
        if (name == null) {
            nameBundle.remove("name")
        } else {
            nameBundle.putCharSequence("name", name)
        }

        val fundraiser = fundraiser
        val fundraiserBundle = saveTarget.bundle
        if (fundraiser == null) {
            fundraiserBundle.remove("fundraiser")
        } else {
            // Parcelable fundraisers are stored as parcelables, others as Moshi JSON, both under
            // the same key.
            val value: Any = fundraiser
            if (value is Parcelable) {
                fundraiserBundle.putParcelable("fundraiser", value)
            } else {
                fundraiserBundle.putString("fundraiser", moshi.adapter(Fundraiser::class.java).toJson(fundraiser))
            }
        }
    }

    override fun onWebLinkPreviewButtonClicked(linkPreviewResponse: LinkPreviewResponse) {
        // Opens the preview's own URL through the view.
        view.openUrl(linkPreviewResponse.url)
    }

    // LinkPreviewHandler.Delegate

    override fun onLinkPreviewResponseUpdated(linkPreviewResponse: LinkPreviewResponse?) {
        setLinkPreviewResponse(linkPreviewResponse)
    }

    override fun onLinkPreviewStateUpdated(linkPreviewState: LinkPreviewState) {
        // Only a redraw is needed, since linkPreviewState reads the handler's state directly.
        view.notifyDataChanged()
    }
}
