/*
 * Defines the contract between a media-choosing screen and whatever drives it. The view exposes
 * its parameters and pulls its state through DataSource. It reports user actions through Delegate,
 * and the driver answers by calling the navigation methods. The companion names are compared
 * against LocalImage.name to tell the action rows apart from real media.
 */
package app.quanonex.church.choosemedia

import android.net.Uri
import androidx.annotation.Keep
import app.quanonex.church.cropphoto.CropPhotoParameters
import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.Album
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.LocalImageOrVideo
import app.quanonex.church.model.LocalVideo

interface ChooseMediaView : DonkeyView {
    val parameters: ChooseMediaParameters?
    var delegate: Delegate
    /**
     * Both delegate and dataSource are var, so they must be assigned before the view asks for data
     * or reports actions.
     */
    var dataSource: DataSource

    interface DataSource {
        fun albums(): List<Album>
        fun filterResult(): List<Album>
        fun selectedImagesOrVideos(): List<LocalImageOrVideo>
        fun isLoading(): Boolean
        fun canSelectMultiple(): Boolean
    }

    interface Delegate {
        fun onBackButtonClicked()
        fun onFinishButtonClicked()

        fun onFilterChanged(album: Album)
        fun onLocalImageOrVideoSelected(item: LocalImageOrVideo)

        fun onVideosSelected(videos: List<LocalVideo>)
        fun onPicturesSelected(images: List<LocalImage>)
        fun onPictureTaken(image: LocalImage)

        /**
         * Has the same image-and-Uri shape as navigateBack(image, uri).
         */
        fun onPictureCropped(image: LocalImage, uri: Uri)
    }

    // region Navigation
    fun navigateBack()
    /**
     * The list overload hands a selection back. The image-and-Uri overload hands back a crop
     * result.
     */
    fun navigateBack(images: List<LocalImageOrVideo>)
    fun navigateBack(image: LocalImage, uri: Uri)
    fun navigateToSelectPicturePageIfPossible(allowMultipleSelection: Boolean)
    fun navigateToSelectVideoPageIfPossible(allowMultipleSelection: Boolean)
    fun navigateToTakePicturePageIfPossible()
    fun navigateToCropPhotoPage(parameters: CropPhotoParameters)
    // endregion

    @Keep
    companion object {
        // These values are matched exactly against LocalImage.name by isTakePicture,
        // isSelectPicture and isSelectVideo.
        const val TAKE_PICTURE_NAME = "TAKE_PICTURE"
        const val SELECT_PICTURE_NAME = "SELECT_PICTURE"
        const val SELECT_VIDEO_NAME = "SELECT_VIDEO"
    }
}
