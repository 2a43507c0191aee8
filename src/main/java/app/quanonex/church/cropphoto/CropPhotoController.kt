package app.quanonex.church.cropphoto

import android.net.Uri
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.model.LocalImage
import app.quanonex.church.repository.SessionRepositorySubject

/**
 * Drives the crop page: it hands the picture from the parameters to the view and returns the
 * cropped result, or nothing on back.
 */
class CropPhotoController(
    private val view: CropPhotoView,
    sessionRepository: SessionRepositorySubject
) : DonkeyController(view, sessionRepository), CropPhotoView.DataSource, CropPhotoView.Delegate {

    private val localImage: LocalImage? = view.parameters?.cropImageItem?.toLocalImage()

    /**
     * The choose-media page pushes the crop page, so it leaves with the pop transition.
     */
    private val isModal = false

    init {
        view.dataSource = this
        view.delegate = this
    }

    // region CropPhotoView.DataSource

    override fun localImage(): LocalImage? = localImage

    // endregion

    // region CropPhotoView.Delegate

    override fun onBackButtonClicked() {
        view.navigateBack(isModal, null, null)
    }

    override fun onDoneButtonClicked(uri: Uri) {
        view.navigateBack(isModal, localImage, uri)
    }

    // endregion
}
