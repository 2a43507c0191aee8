/*
 * Drives a user detail screen by acting as its view's data source and delegate. It loads a user
 * and that user's groups on background coroutines, then answers the view's queries from its own
 * fields. Every change to the loading, deleting or edited-user state goes through a setter that
 * calls view.notifyDataChanged, so the view reads the new state back through the DataSource
 * methods. The user is identified by either a ready user object or a userId. The user is written
 * to the saved-state bundle and read back on restore.
 */
package app.quanonex.church.user.detail

import android.os.Parcelable
import app.quanonex.church.api.ForbiddenException
import app.quanonex.church.common.BetterBundle
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.group.detail.GroupDetailController
import app.quanonex.church.model.ChurchMember
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.Group
import app.quanonex.church.model.User
import app.quanonex.church.model.isHome
import app.quanonex.church.repository.ChurchMemberGroupRepository
import app.quanonex.church.repository.FileRepository
import app.quanonex.church.repository.GroupRepository
import app.quanonex.church.repository.SessionRepositorySubject
import app.quanonex.church.reportugc.ReportUGCController
import app.quanonex.church.repository.SignedInUserRepository
import kotlinx.coroutines.Dispatchers

class UserDetailController(
    private val view: UserDetailView,
    private val churchMemberGroupRepository: ChurchMemberGroupRepository,
    private val signedInUserRepository: SignedInUserRepository,
    private val groupRepository: GroupRepository,
    private val fileRepository: FileRepository,
    sessionRepositorySubject: SessionRepositorySubject
) : DonkeyController(view, sessionRepositorySubject),
    UserDetailView.DataSource,
    UserDetailView.Delegate
{
    init {
        // The view can query the controller as soon as it is built, before any user exists; the
        // DataSource methods then return null, false or an empty list.
        view.dataSource = this
        view.delegate = this
    }

    // View model
    private var isDeletingUser = false
    private var isLoading = false
    private var editedUser: User? = null
    var user: User? = null
    var userId: String? = null // Can be set from outside the controller to load the user from the network
    var closeAsModal = false

    // Helpers
    private fun deleteUser() {
        launchWithSupervisorScope(Dispatchers.IO) {
            // Only a ChurchMember can be deleted; any other user type ends the coroutine without
            // effect. The coroutine waits for the confirmation answer before changing anything.
            val user = user as? ChurchMember ?: return@launchWithSupervisorScope

            if (!view.confirmDeleteChurchMember(user)) {
                return@launchWithSupervisorScope
            }

            try {
                // On success the deleting flag stays true, so back-button presses are ignored
                // while the screen closes; on failure it is cleared so the back button works
                // again.
                setDeletingUser(true)
                signedInUserRepository.deleteChurchMember(user)
                view.navigateBack()
            }
            catch (error: Exception) {
                onErrorOccurred(DonkeyError(error))
                setDeletingUser(false)
            }
        }
    }

    private fun loadGroups() {
        launchWithSupervisorScope(Dispatchers.IO) {
            // Prefers the loaded user's id and falls back to userId. onViewCreate starts this
            // together with loadUserIfPossible, so the id often comes from userId before the user
            // has arrived.
            val id = user?._id ?: userId ?: return@launchWithSupervisorScope

            try {
                churchMemberGroupRepository.loadGroups(id)
                view.notifyDataChanged()
            }
            catch (error: Exception) {
                // A ForbiddenException is not reported; the view just refreshes with whatever
                // groups the repository already holds for this user.
                if (error !is ForbiddenException) {
                    onErrorOccurred(DonkeyError(error))
                }
            }
        }
    }

    private fun loadUserIfPossible() {
        launchWithSupervisorScope(Dispatchers.IO) {
            // A user passed in from outside or restored from saved state is never fetched again.
            if (user != null) {
                return@launchWithSupervisorScope
            }

            val id = user?._id ?: userId ?: return@launchWithSupervisorScope

            // The user is known to be null here, so this always turns the loading state on.
            setLoading(user == null)

            try {
                // If getUser throws, user stays null, the error is reported, and loading is still
                // switched off below.
                user = signedInUserRepository.getUser(id)
            }
            catch (error: Exception) {
                onErrorOccurred(DonkeyError(error))
            }

            setLoading(false)
        }
    }

    // Setters
    private fun setDeletingUser(value: Boolean) {
        isDeletingUser = value
        view.notifyDataChanged()
    }

    // Getters
    private fun getGroups(): List<Group> = user?.let {
        // Home groups are left out of the list shown on this screen.
        churchMemberGroupRepository.getGroups(it).filterNot { group -> group.isHome() }
    } ?: emptyList()

    private fun getSignedInUser() = signedInUserRepository.signedInUser

    // Navigation
    private fun navigateBackIfPossible() {
        if (isDeletingUser) {
            return
        }

        view.navigateBack()
    }

    private fun navigateToGroupDetailsPageIfPossible(group: Group) {
        // A positive count means a group detail page is already open, so a second one is not
        // pushed on top.
        if (groupRepository.numberOfOpenGroupDetailViews > 0) {
            return
        }

        // Use the group object from the repository when possible
        val groups =
            groupRepository.groupsWithoutMyChurch.filter { it._id == group._id } +
            groupRepository.groupsToDiscover.filter { it._id == group._id }

        // If the id appears in both lists, the copy from groupsWithoutMyChurch wins because that
        // list comes first. If it appears in neither, the new controller gets the id and a null
        // group.
        val navigateToGroup = groups.firstOrNull()

        view.navigateToGroupDetailPage { controller ->
            controller as GroupDetailController
            controller.canGoToGroupOnTimeline = true
            controller.groupId = group._id
            controller.group = navigateToGroup
        }
    }

    private fun navigateToReportUGCPage() {
        view.navigateToReportUGCPage { controller ->
            (controller as ReportUGCController).userId = user?._id
        }
    }

    private fun setEditedUser(value: User?) {
        editedUser = value
        view.notifyDataChanged()
    }

    // Loading
    private fun setLoading(value: Boolean) {
        isLoading = value
        view.notifyDataChanged()
    }

    // UserDetailView.DataSource
    override fun canEditOrDeleteUser() = (user as? ChurchMember)?.canEditOrDeleteUser == true
    override fun canReportUser() = getSignedInUser()?.canReportUGC == true
    override fun fileUrl(key: String) = fileRepository.fileUrl(key)
    override fun groups() = getGroups()
    override fun isDeletingUser() = isDeletingUser
    override fun isDisplayedModal() = closeAsModal
    override fun isLoading() = isLoading
    // An edited user, when set, is shown in place of the loaded one.
    override fun user() = editedUser ?: user

    // UserDetailView.Delegate
    override fun onBackButtonClicked() = navigateBackIfPossible()
    override fun onDeleteUserButtonClicked() = deleteUser()
    override fun onGroupSelected(group: Group) = navigateToGroupDetailsPageIfPossible(group)
    override fun onReportUserButtonClicked() = navigateToReportUGCPage()

    // Lifecycle
    override fun onViewCreate() {
        super.onViewCreate()

        loadUserIfPossible()
        loadGroups()
    }

    override fun onViewRestore(savedState: BetterBundle) {
        super.onViewRestore(savedState)

        val bundle = savedState.bundle
        // Only the string form is read back; a missing key gives a null user. A JSON parse failure
        // is printed and then rethrown, so restoring fails.
        user = if (bundle.containsKey("user")) {
            // The user is stored as JSON
            bundle.getString("user", null)?.let { json ->
                try {
                    moshi.adapter(User::class.java).fromJson(json)
                }
                catch (error: Exception) {
                    error.printStackTrace()
                    throw error
                }
            }
        } else null
    }

    override fun onViewResume() {
        super.onViewResume()

        // With nothing to show and nothing to load, the screen closes itself.
        if ((user == null) && (userId == null)) {
            view.navigateBack()
        }
    }

    override fun onViewSave(state: BetterBundle) {
        super.onViewSave(state)

        with (state.bundle) {
            when (val userItem = user) {
                // Removing the key stops a user from an earlier save from coming back on restore.
                null -> remove("user")
                is CharSequence -> putCharSequence("user", userItem)
                is Parcelable -> putParcelable("user", userItem)
                else -> putString("user", moshi.adapter(User::class.java).toJson(userItem))
            }
        }
    }
}
