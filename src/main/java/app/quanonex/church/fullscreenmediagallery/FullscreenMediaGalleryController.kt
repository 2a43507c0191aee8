/*
 * Drives the fullscreen media gallery by acting as both the data source and the delegate of its
 * view. The view pulls the media list, starting index, download flag and file URLs from here.
 * Callers fill the public vars before the view resumes, because an empty list on resume closes the
 * view. A back click likewise just closes it.
 */
package app.quanonex.church.fullscreenmediagallery

import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.model.Media
import app.quanonex.church.repository.FileRepository
import app.quanonex.church.repository.SessionRepositorySubject
import com.bumptech.glide.load.model.GlideUrl

class FullscreenMediaGalleryController(
    private val view: FullscreenMediaGalleryView,
    private val fileRepository: FileRepository,
    sessionRepositorySubject: SessionRepositorySubject,
) : DonkeyController(
    view = view,
    sessionRepositorySubject = sessionRepositorySubject,
),
    FullscreenMediaGalleryView.DataSource,
    FullscreenMediaGalleryView.Delegate {

    //region Data
    var mediaList: List<Media> = emptyList()
    //endregion

    //region Setup
    init {
        // Wiring happens in init, so the view's properties are set as soon as the controller is
        // built.
        view.dataSource = this
        view.delegate = this
    }
    //endregion

    //region Control
    override fun onViewResume() {
        super.onViewResume()
        when (mediaList.isEmpty()) {
            true -> view.navigateBack()
            false -> Unit
        }
    }
    //endregion

    //region Datasource
    var canDownload: Boolean = true
    override fun canDownload(): Boolean = canDownload

    var defaultActiveMediaIndex = 0
    override fun defaultActiveMediaIndex(): Int = defaultActiveMediaIndex

    /**
     * Resolves a media key through the file repository and may return null.
     */
    override fun fileUrl(key: String): GlideUrl? = fileRepository.fileUrl(key)

    override fun mediaList() = mediaList
    //endregion

    //region Delegate
    override fun onBackButtonClicked() {
        view.navigateBack()
    }
    //endregion
}
