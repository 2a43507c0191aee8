package app.quanonex.church.main.userprofile

import android.net.Uri
import app.quanonex.church.choosemedia.ChooseMediaParameters
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.group.detail.GroupDetailController
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.Group
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.SignedInUser
import app.quanonex.church.model.UpdateUserProperties
import app.quanonex.church.model.User
import app.quanonex.church.model.isHome
import app.quanonex.church.repository.FileRepository
import app.quanonex.church.repository.GroupRepository
import app.quanonex.church.repository.SessionRepositorySubject
import app.quanonex.church.repository.SignedInUserRepository
import app.quanonex.church.user.editprofile.EditProfileParameters
import com.bumptech.glide.load.model.GlideUrl
import kotlinx.coroutines.Dispatchers

/**
 * Backs the user profile page: edits the signed-in user, swaps the profile picture and lists the
 * visible groups.
 */
class UserProfileController(
    private val view: UserProfileView,
    private val signedInUserRepository: SignedInUserRepository,
    private val groupRepository: GroupRepository,
    private val fileRepository: FileRepository,
    sessionRepositorySubject: SessionRepositorySubject,
) : DonkeyController(view, sessionRepositorySubject),
    UserProfileView.DataSource,
    UserProfileView.Delegate,
    SignedInUserRepository.Observer,
    GroupRepository.Observer {

    // region Properties

    // The name 'edited' is a bit misleading here... it is a cached (optimistic) representation meant to
    // reflect updated information to the user before the repository has finished the update.
    private var editedUser: User? = null
        set(value) {
            // Every assignment refreshes the view, including the reset to null. This is what moves
            // user() between the optimistic copy and the repository value.
            field = value
            view.notifyDataChanged()
        }

    /**
     * False when nobody is signed in.
     */
    private val canSeeGroups get() = signedInUser?.canSeeGroups ?: false

    /**
     * Groups with isHome set are also removed, on top of what the repository call leaves out.
     */
    private val groups get() = groupRepository.groupsWithoutMyChurch
        .filter { !it.isHome() }

    private val signedInUser get() = signedInUserRepository.signedInUser

    @Volatile
    private var isViewVisible = false

    // endregion

    init {
        view.dataSource = this
        view.delegate = this
    }

    // region Functions

    private fun navigateToChangeProfilePicturePage() =
        view.navigateToChooseMediaPage(
            ChooseMediaParameters(
                false,
                true,
                true
            )
        )

    /**
     * Does nothing when nobody is signed in.
     */
    private fun navigateToEditProfilePage() =
        signedInUser?.let { view.navigateToEditProfilePage(EditProfileParameters(it)) }

    private fun navigateToGroupDetailsPage(group: Group) =
        view.navigateToGroupDetailsPage {
            (it as GroupDetailController).canGoToGroupOnTimeline = true
            it.group = group
        }

    /**
     * Runs on Dispatchers.IO, so editedUser is set and cleared from that coroutine.
     */
    private fun updateUser(properties: UpdateUserProperties) = launchWithSupervisorScope(Dispatchers.IO) {
        // Optimistically update user with the new properties and let the repo perform the actual update.
        editedUser = signedInUser?.copyProperties(properties)

        // A failure is reported but still reaches the reset below. The optimistic copy is dropped
        // either way, and user() falls back to the repository's value.
        try {
            signedInUserRepository.updateUser(properties)
        } catch (e: Exception) {
            onErrorOccurred(DonkeyError(e))
        }

        // After the update, reset the cached data and allow the UI to update.
        editedUser = null
    }

    private fun uploadProfilePicture(localImage: LocalImage, uri: Uri) {
        photoToFullSizeAndThumbnailFileAsync(
            localImage,
            uri,
            {
                // Shows the signed-in user's stored image in place of the local cropped preview.
                view.notifyImageChanged(signedInUser?.image)
            },
            { files ->
                signedInUserRepository.removeObserver(this)
                // The observer is detached only around this call, so this controller's own image
                // update does not trigger onSignedInUserUpdated and overwrite the preview.
                try {
                    signedInUserRepository.updateUserImage(localImage, files.fullSize, files.thumbnail)
                } finally {
                    if (isViewVisible) {
                        signedInUserRepository.removeObserver(this)
                        signedInUserRepository.addObserver(this)
                    }
                }
            }
        )
    }

    // endregion

    // region UserProfileView.DataSource

    override fun canSeeGroups(): Boolean = canSeeGroups

    override fun fileUrl(key: String?): GlideUrl? = fileRepository.fileUrl(key)

    override fun groups(): List<Group> = groups

    /**
     * While an update is in progress, the optimistic copy takes priority.
     */
    override fun user(): User? = editedUser ?: signedInUser

    // endregion

    // region UserProfileView.Delegate

    override fun onChangeProfilePictureButtonClicked() {
        navigateToChangeProfilePicturePage()
    }

    override fun onEditProfileButtonClicked() {
        navigateToEditProfilePage()
    }

    override fun onGroupSelected(group: Group) {
        navigateToGroupDetailsPage(group)
    }

    override fun onPictureSelectedAndCropped(localImage: LocalImage, croppedImage: Uri) {
        // Trigger a view update with the CroppedImage to show a local version to the user,
        // and trigger the upload to overwrite this image with the fetched one.
        view.notifyImageChanged(null, croppedImage)
        // The preview is shown before the upload starts, so the cropped picture appears at once.
        uploadProfilePicture(localImage, croppedImage)
    }

    override fun onProfileEdited(updateUserProperties: UpdateUserProperties) {
        updateUser(updateUserProperties)
    }

    override fun onSettingsButtonClicked() {
        view.navigateToSettingsPage()
    }

    // endregion

    // region SignedInUserRepository.Observer

    override fun onSignedInUserUpdated(user: SignedInUser) {
        // Only notify about the image when it differs from the current signed in user's image.
        if (user.image != signedInUser?.image) {
            view.notifyImageChanged(image = user.image)
        }

        view.notifyDataChanged()
    }

    // endregion

    // region GroupRepository.Observer

    override fun onGroupsUpdated(
        oldGroups: List<Group>,
        newGroups: List<Group>,
        action: GroupRepository.GroupAction
    ) = view.notifyDataChanged()

    // endregion

    // region LifeCycle

    override fun onViewAppear() {
        super.onViewAppear()

        // Observers are registered only while the view is visible. The refresh below picks up
        // changes made while it was hidden.
        isViewVisible = true
        signedInUserRepository.addObserver(this)
        groupRepository.addObserver(this)
        view.notifyDataChanged()
    }

    override fun onViewDisappear() {
        super.onViewDisappear()

        // This must mirror onViewAppear so the repositories stop calling back into a hidden view.
        isViewVisible = false
        signedInUserRepository.removeObserver(this)
        groupRepository.removeObserver(this)
    }

    // endregion
}
