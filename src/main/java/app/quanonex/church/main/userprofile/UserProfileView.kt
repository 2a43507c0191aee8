/*
 * This is the contract between the user profile screen and its controller. The controller installs
 * itself as dataSource, which the view reads for the user, groups and image URLs. It also installs
 * itself as delegate, which receives taps and edits. The controller pushes changes back through
 * the notify and navigate calls.
 */
package app.quanonex.church.main.userprofile

import android.net.Uri
import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.Group
import app.quanonex.church.model.Image
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.UpdateUserProperties
import app.quanonex.church.model.User
import app.quanonex.church.user.editprofile.EditProfileParameters
import com.bumptech.glide.load.model.GlideUrl

interface UserProfileView : DonkeyView {

    // region Properties

    var dataSource: DataSource
    var delegate: Delegate

    // endregion

    // region Interfaces

    interface DataSource {
        fun canSeeGroups(): Boolean

        fun fileUrl(key: String?): GlideUrl?

        fun groups(): List<Group>

        fun user(): User?
    }

    interface Delegate {
        fun onChangeProfilePictureButtonClicked()
        fun onEditProfileButtonClicked()
        fun onGroupSelected(group: Group)
        fun onPictureSelectedAndCropped(localImage: LocalImage, croppedImage: Uri)
        fun onProfileEdited(updateUserProperties: UpdateUserProperties)
        fun onSettingsButtonClicked()
    }

    // endregion

    // region Functions

    fun navigateToEditProfilePage(parameters: EditProfileParameters)
    /**
     * The lambda receives the destination's controller untyped, and callers cast it to the
     * expected type to configure it.
     */
    fun navigateToGroupDetailsPage(controllerConfig: (Any) -> Unit)
    fun navigateToSettingsPage()
    /**
     * The controller passes only a uri for a local cropped preview, and only an image after a user
     * update.
     */
    fun notifyImageChanged(image: Image? = null, uri: Uri? = null)

    // endregion
}
