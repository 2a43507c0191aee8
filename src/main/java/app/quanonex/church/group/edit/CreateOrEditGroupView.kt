package app.quanonex.church.group.edit

import android.net.Uri
import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.Group
import app.quanonex.church.model.Image
import app.quanonex.church.model.LocalImage
import com.bumptech.glide.load.model.GlideUrl

/**
 * View abstraction for creating or editing a group.
 */
interface CreateOrEditGroupView: DonkeyView {

    // STATE

    /**
     * The parameters for this view.
     */
    val parameters: CreateOrEditGroupParameters?

    /**
     * The data source manages the data displayed by this view.
     */
    var dataSource: DataSource

    /**
     * The delegate that interacts with this view based on user actions.
     */
    var delegate: Delegate

    // NAVIGATION

    /**
     * Navigates back from this view.
     *
     * @param group The modified group.
     * @param localImage The local image to upload.
     * @param croppedUri The uri of the cropped image.
     */
    fun navigateBack(group: Group? = null, localImage: LocalImage? = null, croppedUri: Uri? = null)

    /**
     * Navigates to the group admin settings page.
     *
     * @param callback The callback.
     */
    fun navigateToGroupAdminSettingsPage(callback: (Any) -> Unit)

    /**
     * Navigates to the add group members page.
     *
     * @param callback The callback.
     */
    fun navigateToAddGroupMemberPage(callback: (Any) -> Unit)

    // FUNCTIONS

    /**
     * A data source.
     */
    interface DataSource {

        /**
         * The name of the group.
         */
        fun name(): String?

        /**
         * The description of the group.
         */
        fun description(): String?

        /**
         * Checks if the group can continue.
         */
        fun canContinue(): Boolean

        /**
         * Checks if the group can be finished.
         */
        fun canFinish(): Boolean

        /**
         * Checks if the view is in edit mode.
         */
        fun isInEditMode(): Boolean

        /**
         * Checks if the group is updating.
         */
        fun isUpdating(): Boolean

        /**
         * The maximum length of the group description.
         */
        fun maxLengthDescription(): Int

        /**
         * The selected image.
         */
        fun selectedImage(): Uri?

        /**
         * Checks if the admin settings can be changed.
         */
        fun canEditAdminSettings(): Boolean

        /**
         * Gets an URL to a file with the specified file key.
         */
        fun fileUrl(fileKey: String): GlideUrl?

        /**
         * The existing image.
         */
        fun existingImage(): Image?
    }

    /**
     * A delegate that handles user interactions on this view.
     */
    interface Delegate {

        /**
         * Called when the back button is clicked.
         */
        fun onBackButtonClicked()

        /**
         * Called when the continue button is clicked.
         */
        fun onContinueButtonClicked()

        /**
         * Called when the finish button is clicked.
         */
        fun onFinishButtonClicked()

        /**
         * Called when the group name is changed.
         */
        fun onNameChanged(name: String)

        /**
         * Called when the group description is changed.
         */
        fun onDescriptionChanged(description: String)

        /**
         * Called when the choose group picture button is clicked.
         */
        fun onChooseGroupPictureButtonClicked()

        /**
         * Called when the group admin settings button is clicked.
         */
        fun onGroupAdminSettingsButtonClicked()

        /**
         * Called when the user selects and crops a new picture.
         */
        fun onPictureSelectedAndCropped(selected: LocalImage, cropped: Uri)

    }
}
