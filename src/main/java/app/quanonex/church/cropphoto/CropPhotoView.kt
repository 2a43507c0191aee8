package app.quanonex.church.cropphoto

import android.net.Uri
import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.LocalImage

interface CropPhotoView : DonkeyView {

    interface DataSource {
        /**
         * The picture being cropped; null when the page was opened without one.
         */
        fun localImage(): LocalImage?
    }

    interface Delegate {
        fun onBackButtonClicked()

        /**
         * The crop is done; uri points at the cropped picture's file.
         */
        fun onDoneButtonClicked(uri: Uri)
    }

    var dataSource: DataSource

    var delegate: Delegate

    val parameters: CropPhotoParameters?

    /**
     * With an image and a uri the page returns them as its result; with either null it is
     * cancelled.
     */
    fun navigateBack(isModal: Boolean, image: LocalImage?, uri: Uri?)
}
