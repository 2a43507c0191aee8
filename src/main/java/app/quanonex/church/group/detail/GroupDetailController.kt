/*
 * Drives a group's detail screen: it answers the view's queries from the current group, the model
 * and the repository, and turns the view's clicks into model or repository calls and into
 * navigation. Network work runs in coroutines on Dispatchers.IO, and any exception is passed to
 * onErrorOccurred. The group property is the shared state: each write copies it into the model and
 * refreshes the view, and repository observer callbacks replace it when the same group changes
 * elsewhere. onViewCreate registers the observer, raises the open-view counter and loads data, and
 * onViewDestroy undoes the registration and the counter. The group and its id are written out in
 * onViewSave and read back in onViewRestore.
 */
package app.quanonex.church.group.detail

import android.net.Uri
import android.os.Parcelable
import app.quanonex.church.choosemedia.ChooseMediaParameters
import app.quanonex.church.common.BetterBundle
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.common.ui.android.IntentFlagType
import app.quanonex.church.common.ui.transition.TransactionType
import app.quanonex.church.deeplink.DeepLinkRepository
import app.quanonex.church.addgroupmember.AddGroupMemberController
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.group.memberlist.GroupMemberListController
import app.quanonex.church.post.creatoredit.CreateOrEditPostController
import app.quanonex.church.post.detail.PostDetailController
import app.quanonex.church.user.detail.UserDetailController
import app.quanonex.church.donkey.InformationMessageType
import app.quanonex.church.group.GroupModel
import app.quanonex.church.group.edit.CreateOrEditGroupParameters
import app.quanonex.church.main.MainParameters
import app.quanonex.church.main.MainView
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.Group
import app.quanonex.church.model.GroupMember
import app.quanonex.church.model.GroupMemberState
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.isApprovedMember
import app.quanonex.church.model.isPendingMember
import app.quanonex.church.model.isStart
import app.quanonex.church.post.toSharedGroup
import app.quanonex.church.repository.GroupRepository
import app.quanonex.church.repository.SessionRepositorySubject
import app.quanonex.church.share.ShareUrlBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * The init block registers the controller as the view's data source and delegate, and onViewCreate
 * registers it as a repository observer, so both the screen and repository changes call into it.
 */
class GroupDetailController(
    private val model: GroupModel,
    private val view: GroupDetailView,
    private val shareUrlBuilder: ShareUrlBuilder,
    private val groupRepository: GroupRepository,
    private val deepLinkRepository: DeepLinkRepository,
    sessionRepositorySubject: SessionRepositorySubject,
) : DonkeyController(view, sessionRepositorySubject), GroupDetailView.DataSource, GroupDetailView.Delegate, GroupRepository.Observer {

    /**
     * The bodies are empty by default, so an implementer overrides only the events it needs.
     * onGroupLeft and onGroupDeleted fire only after the model call succeeds, just before
     * navigating back.
     */
    interface Delegate {

        fun onGroupUpdated(group: Group) {}
        fun onGroupLeft(group: Group) {}
        fun onGroupDeleted(group: Group) {}
    }

    /**
     * Set by whoever opens this screen and read by the view through the DataSource method of the
     * same name.
     */
    var canGoToGroupOnTimeline: Boolean = false
    var delegate: Delegate? = null
    /**
     * Each write keeps model.group in step and redraws the view, so later model calls work on the
     * same group the screen shows.
     */
    var group: Group? = null
        set(value) {
            val currentValue = field

            field = value
            model.group = value

            view.notifyDataChanged()

            // Only replacing one non-null group with a different one counts as an update. For
            // example, the first load (null to G) and clearing (G to null) stay silent, G to an
            // equal copy stays silent, and G to a renamed G' calls onGroupUpdated.
            if (currentValue != null && value != null && currentValue != value) {
                delegate?.onGroupUpdated(value)
            }
        }
    /**
     * Holds the locally cropped image so the view can show it while the upload runs. The first
     * callback passed to photoToFullSizeAndThumbnailFileAsync sets it back to null.
     */
    private var groupPicture: Uri? = null
        set(value) {
            field = value

            view.notifyDataChanged()
        }
    /**
     * While true, back navigation is ignored so a leave or delete can finish. The view also reads
     * it to show progress.
     */
    private var isLeavingOrDeletingGroup = false
        set(value) {
            field = value

            view.notifyDataChanged()
        }
    /**
     * True only while refreshGroupData runs with no group yet, so a group that is already shown
     * stays on screen during a background refresh.
     */
    private var isLoadingGroup = false
        set(value) {
            field = value

            view.notifyDataChanged()
        }

    /**
     * When non-null, the screen is in sharing mode. After joining a start group, the user is taken
     * to this post and the field is cleared so that happens only once.
     */
    var postId: String? = null
    /**
     * Fallback id used when no group object is available yet. If both this and group are null at
     * resume, the screen closes.
     */
    var groupId: String? = null

    init {
        // Registering here lets the view query the controller before onViewCreate runs.
        view.dataSource = this
        view.delegate = this

        // Clears any pending deep link so it is not handled again once this screen is open.
        deepLinkRepository.deepLink = null

        // When opened from an access-request payload, the controller takes over its group id and
        // preselects both the group and the My Church tab, so a later move to the main page lands
        // on that group.
        if (view.userRequestedAccessToGroupPayload != null) {
            this.groupId = view.userRequestedAccessToGroupPayload?.groupId
            this.groupRepository.selectedMyChurchGroupId = groupId
            this.deepLinkRepository.activeTab = MainView.Tab.MY_CHURCH
        }
    }

    private fun deleteGroupMemberIfPossible(groupMember: GroupMember) {
        launchWithSupervisorScope(Dispatchers.IO) {
            try {
                model.deleteGroupMemberIfPossible(groupMember)
            } catch (exception: Exception) {
                onErrorOccurred(DonkeyError(exception))
            }
        }
    }

    private fun denyAccessIfPossible(groupMember: GroupMember) {
        launchWithSupervisorScope(Dispatchers.IO) {
            // The confirmation is asked inside the coroutine, before the group is read. A cancel
            // returns without touching the repository.
            if (!view.confirmDenyAccess(groupMember)) return@launchWithSupervisorScope
            val group = this@GroupDetailController.group ?: return@launchWithSupervisorScope

            try {
                groupRepository.denyAccess(group._id, groupMember)
            } catch (exception: Exception) {
                onErrorOccurred(DonkeyError(exception))
            }
        }
    }

    private fun grantAccessIfPossible(groupMember: GroupMember) {
        launchWithSupervisorScope(Dispatchers.IO) {
            val group = this@GroupDetailController.group ?: return@launchWithSupervisorScope

            try {
                groupRepository.grantAccess(group._id, groupMember)
            } catch (exception: Exception) {
                onErrorOccurred(DonkeyError(exception))
            }
        }
    }

    private fun loadGroupMembers() {
        launchWithSupervisorScope(Dispatchers.IO) {
            try {
                model.loadGroupMembers()
            } catch (exception: Exception) {
                onErrorOccurred(DonkeyError(exception))
            }
        }
    }

    private suspend fun loadGroupsIfNeeded() {
        // Loads only when no groups outside My Church are present yet, so that groupsToShareIn has
        // data to filter.
        if (groupRepository.groupsWithoutMyChurch.isNotEmpty()) return

        groupRepository.loadGroupsIfAllowed()
    }

    private fun makeGroupAdminIfPossible(groupMember: GroupMember) {
        launchWithSupervisorScope(Dispatchers.IO) {
            try {
                model.makeGroupAdminIfPossible(groupMember)
            } catch (exception: Exception) {
                onErrorOccurred(DonkeyError(exception))
            }
        }
    }

    private fun refreshGroupData() {
        launchWithSupervisorScope(Dispatchers.IO) {
            // Uses the loaded group's id first, then groupId, and does nothing when both are null.
            val groupId = group?._id ?: groupId ?: return@launchWithSupervisorScope

            // Shows the full loading state only when there is nothing yet to display.
            isLoadingGroup = group == null

            try {
                // The group list and the single group load concurrently. The group is assigned as
                // soon as it arrives, and members load only after both succeed, by which point the
                // setter has already put the fetched group into the model.
                val deferredGroups = async { loadGroupsIfNeeded() }
                val deferredGroup = async { groupRepository.getGroup(groupId) }

                this@GroupDetailController.group = deferredGroup.await()

                deferredGroups.await()

                loadGroupMembers()
            } catch (exception: Exception) {
                onErrorOccurred(DonkeyError(exception))
            }

            // Reached after success or after the catch, so the loading flag never stays set after
            // a handled exception.
            isLoadingGroup = false
        }
    }

    /**
     * One button has three meanings that depend on membership: an approved member goes to the main
     * page, a pending member withdraws the request, and anyone else requests access.
     */
    private fun requestAccessOrWithdrawAccessRequest() {
        launchWithSupervisorScope(Dispatchers.IO) {
            val group = this@GroupDetailController.group ?: return@launchWithSupervisorScope

            try {
                when {
                    group.isApprovedMember() -> {
                        navigateToMainPage(group)
                    }
                    group.isPendingMember() -> {
                        // The repository returns the updated group, and assigning it redraws the
                        // view. The message uses the name from the snapshot taken before the call.
                        this@GroupDetailController.group = groupRepository.withdrawAccessRequest(group._id)
                        view.notifyInformationMessage(
                            InformationMessageType.GROUP_ACCESS_REQUEST_WITHDRAWN,
                            group.name,
                        )
                    }
                    else -> {
                        this@GroupDetailController.group = groupRepository.requestAccess(group._id)
                        val postId = this@GroupDetailController.postId

                        // isStart is read from the snapshot taken before the request. For example,
                        // joining a start group with postId "p1" opens post p1 and clears postId,
                        // while without a postId only a message is shown.
                        if (group.isStart() && postId != null) {
                            navigateToPostDetailPage(postId)
                            this@GroupDetailController.postId = null

                        } else {
                            // In a start group the request counts as joining at once, so the user
                            // sees ADDED_TO_GROUP. In any other group they see
                            // GROUP_ACCESS_REQUESTED.
                            val type = if (group.isStart()) {
                                InformationMessageType.ADDED_TO_GROUP
                            } else {
                                InformationMessageType.GROUP_ACCESS_REQUESTED
                            }
                            view.notifyInformationMessage(type, group.name)
                        }
                    }
                }
            } catch (exception: Exception) {
                onErrorOccurred(DonkeyError(exception))
            }
        }
    }

    private fun deleteGroupIfConfirmed() {
        // Unlike the member actions, this is launched without an explicit dispatcher.
        launchWithSupervisorScope {
            if (view.confirmDeleteGroup()) {
                // The group is captured before deletion so the delegate still receives it
                // afterwards.
                val group = this@GroupDetailController.group ?: return@launchWithSupervisorScope
                isLeavingOrDeletingGroup = true

                try {
                    model.deleteGroup()
                    delegate?.onGroupDeleted(group)
                    view.navigateBack()
                } catch (exception: Exception) {
                    onErrorOccurred(DonkeyError(exception))
                }

                // The flag is reset after either outcome. On success the view has already been
                // asked to navigate back.
                isLeavingOrDeletingGroup = false
            }
        }
    }

    private fun getApprovedGroupMembers(): List<GroupMember> {
        return model.sortedApprovedGroupMembers()
    }

    private fun getGroupMembers(): List<GroupMember> {
        return model.groupMembers()
    }

    private fun getGroupsToShareIn(): List<Group> {
        // Lists the groups where the user may post, minus the current group. When group is null,
        // the comparison is always true and every such group is kept.
        return groupRepository.getGroupsWithPermissionToCreatePosts().filter {
            it._id != group?._id
        }
    }

    private fun getUnapprovedGroupMembers(): List<GroupMember> {
        return model.unapprovedGroupMembers()
    }

    private fun isLoadingGroupMembers(): Boolean {
        // True only until the first fetch has completed. After that, later reloads no longer count
        // as loading, so a refresh does not show the spinner again.
        return !model.hasFetchedGroupMembersAtLeastOneTime() && (getGroupMembers().isEmpty() || model.isLoadingGroupMembers())
    }

    private fun isRequestingOrWithdrawingAccess(): Boolean {
        val group = this@GroupDetailController.group ?: return false
        // The repository tracks this per group, so the result follows requests made from any
        // screen.
        return groupRepository.isRequestingOrWithdrawingAccess(group)
    }

    private fun leaveGroupIfConfirmed() {
        launchWithSupervisorScope {
            if (view.confirmLeaveGroup()) {
                val group = this@GroupDetailController.group ?: return@launchWithSupervisorScope
                isLeavingOrDeletingGroup = true

                try {
                    model.leaveGroup()
                    delegate?.onGroupLeft(group)
                    view.navigateBack()
                } catch (exception: Exception) {
                    onErrorOccurred(DonkeyError(exception))
                }

                isLeavingOrDeletingGroup = false
            }
        }
    }

    private fun navigateBackIfPossible() {
        // Back is ignored while a leave or delete is running, so the screen cannot close before
        // the delegate is told.
        if (isLeavingOrDeletingGroup) return
        view.navigateBack()
    }

    private fun navigateToAddGroupMemberPage() {
        // Each navigation lambda configures the next screen's controller. The cast relies on the
        // view passing a controller of that exact type.
        view.navigateToAddGroupMemberPage { controller ->
            controller as AddGroupMemberController
            controller.group = this.group
            controller.presentModally = true
        }
    }

    private fun navigateToChooseMediaPage() {
        view.navigateToChooseMediaPage(ChooseMediaParameters(false, true, true))
    }

    private fun navigateToCreatePostPage(group: Group, sharedGroup: Group) {
        view.navigateToCreatePostPage {
            it as CreateOrEditPostController
            it.group = group
            it.sharedGroup = sharedGroup.toSharedGroup()
            // The new post's text is prefilled with the shared group's description.
            it.message = sharedGroup.description
        }
    }

    private fun navigateToEditGroupPage() {
        view.navigateToEditGroupPage(CreateOrEditGroupParameters(group))
    }

    private fun navigateToGroupMemberListPage() {
        view.navigateToGroupMemberListPage {
            it as GroupMemberListController
            it.group = group
            it.groupMembers = getApprovedGroupMembers()
        }
    }

    private fun navigateToMainPage(group: Group?) {
        // The group id is selected before navigating, so the My Church tab opens on this group. A
        // null group clears the selection.
        groupRepository.selectedMyChurchGroupId = group?._id
        view.navigateToMainPage(MainParameters(activeTab = MainView.Tab.MY_CHURCH), TransactionType.MODAL_POP, IntentFlagType.CLEAR_TOP)
    }

    private fun navigateToPostDetailPage(postId: String) {
        view.navigateToPostDetailPage {
            it as PostDetailController
            it.group = group
            it.postId = postId
        }
    }

    private fun navigateToUserDetailPage(member: GroupMember) {
        view.navigateToUserDetailPage {
            it as UserDetailController
            it.user = member
        }
    }

    private fun uploadProfilePicture(localImage: LocalImage, localImageUri: Uri) {
        // The first callback drops the local preview. The second builds the new image through the
        // model and swaps in a copy of the group, and the setter then updates the model, redraws
        // the view and notifies the delegate if the copy differs.
        photoToFullSizeAndThumbnailFileAsync(localImage, localImageUri, {
            groupPicture = null
        }, { file ->
            val group = group ?: return@photoToFullSizeAndThumbnailFileAsync
            val image = model.updateImage(localImage, file.fullSize, file.thumbnail)

            this.group = group.copy(image = image)
        })
    }

    // MARK: - GroupDetailView.DataSource

    override fun approvedGroupMembers(): List<GroupMember> {
        return getApprovedGroupMembers()
    }

    override fun canDeleteGroup(): Boolean {
        return model.canDeleteGroup()
    }

    override fun canDeleteGroupMember(): Boolean {
        return model.canDeleteMember()
    }

    override fun canGoToGroupOnTimeline(): Boolean {
        return canGoToGroupOnTimeline
    }

    override fun canMakeGroupAdmin(groupMember: GroupMember): Boolean {
        return model.canMakeAdmin(groupMember)
    }

    override fun fileUrl(key: String) = model.fileUrl(key)

    override fun group(): Group? {
        return group
    }

    override fun groupPicture(): Uri? {
        return groupPicture
    }

    override fun groupsToShareIn(): List<Group> {
        return getGroupsToShareIn()
    }

    override fun isLeavingOrDeletingGroup(): Boolean {
        return isLeavingOrDeletingGroup
    }

    override fun isLoadingGroup(): Boolean {
        // Covers both the group load and the first members fetch, so the view shows one combined
        // loading state.
        return isLoadingGroup || isLoadingGroupMembers()
    }

    override fun isSharingPost(): Boolean {
        // Stays true until the pending post is opened after joining a start group.
        return postId != null
    }

    override fun isSignedInUser(groupMember: GroupMember): Boolean {
        return model.isGroupMemberSignedInUser(groupMember)
    }

    override fun isUpdatingGroupAccess(): Boolean {
        return isRequestingOrWithdrawingAccess()
    }

    override fun shareGroupUrl(groupId: String): String {
        return shareUrlBuilder.groupUrl(groupId)
    }

    override fun unapprovedGroupMembers(): List<GroupMember> {
        return getUnapprovedGroupMembers()
    }

    // MARK: - GroupDetailView.Delegate

    override fun onAccessButtonClicked() {
        requestAccessOrWithdrawAccessRequest()
    }

    override fun onAddGroupMembersButtonClicked() {
        navigateToAddGroupMemberPage()
    }

    override fun onBackButtonClicked() {
        navigateBackIfPossible()
    }

    override fun onChangeGroupPictureButtonClicked() {
        navigateToChooseMediaPage()
    }

    override fun onDeleteGroupMemberButtonClicked(groupMember: GroupMember) {
        deleteGroupMemberIfPossible(groupMember)
    }

    override fun onDenyAccessButtonClicked(groupMember: GroupMember) {
        denyAccessIfPossible(groupMember)
    }

    override fun onEditGroupButtonClicked() {
        navigateToEditGroupPage()
    }

    override fun onGrantAccessButtonClicked(groupMember: GroupMember) {
        grantAccessIfPossible(groupMember)
    }

    override fun onGroupActionClicked(action: GroupDetailView.GroupAction) {
        // Leave and delete both ask for confirmation inside their coroutines before doing
        // anything.
        when (action) {
            GroupDetailView.GroupAction.DENY_ACCESS -> {}
            GroupDetailView.GroupAction.LEAVE_GROUP -> {
                leaveGroupIfConfirmed()
            }
            GroupDetailView.GroupAction.DELETE_GROUP -> {
                deleteGroupIfConfirmed()
            }
        }
    }

    override fun onGroupEdited(updatedGroup: Group) {
        // The edited group replaces the current one through the setter, and then the members are
        // reloaded for it.
        group = updatedGroup
        loadGroupMembers()
    }

    override fun onGroupMemberSelected(groupMember: GroupMember) {
        navigateToUserDetailPage(groupMember)
    }

    override fun onShowAllGroupMembersButtonClicked() {
        navigateToGroupMemberListPage()
    }

    override fun onMakeGroupAdminButtonClicked(groupMember: GroupMember) {
        makeGroupAdminIfPossible(groupMember)
    }

    override fun onNotificationSettingsButtonClicked() {
        view.navigateToNotificationSettingsPage()
    }

    override fun onPictureSelectedAndCropped(localImage: LocalImage, croppedImageUri: Uri) {
        // The cropped image is shown right away, before the upload has finished.
        groupPicture = croppedImageUri

        uploadProfilePicture(localImage, croppedImageUri)
    }

    override fun onShareGroupInGroupClicked(group: Group, sharedGroup: Group) {
        navigateToCreatePostPage(group, sharedGroup)
    }

    // MARK: - Observer

    override fun onGroupMembersUpdated(groupId: String, groupMembers: List<GroupMember>) {
        // The view is redrawn for any group's update without checking groupId, and it reads the
        // members back from the model.
        view.notifyDataChanged()
    }

    override fun onGroupsUpdated(oldGroups: List<Group>, newGroups: List<Group>, action: GroupRepository.GroupAction) {
        // The group is replaced only if it appears in the new list. A group missing from newGroups
        // leaves the current one unchanged.
        val group = group ?: return
        val newGroup = newGroups.find { it._id == group._id } ?: return
        this.group = newGroup
    }

    override fun onIsLoadingGroupMembersUpdated(groupId: String, isLoadingGroupMembers: Boolean) {
        view.notifyDataChanged()
    }

    override fun onIsRequestingOrWithdrawingAccessUpdated(groupId: String, isRequestingOrWithdrawingAccess: Boolean, state: GroupMemberState?) {
        // With no group loaded there is nothing to redraw, so even the refresh is skipped.
        val group = this.group ?: return

        // A new state for this group is copied into it, and the setter redraws. For another group,
        // or when the state is null, only a redraw happens, because isUpdatingGroupAccess may
        // still have changed.
        if (group._id == groupId && state != null) {
            this.group = group.copy(groupMemberState = state)
        } else {
            view.notifyDataChanged()
        }
    }

    // MARK: - ViewController

    override fun onViewCreate() {
        super.onViewCreate()

        groupRepository.addObserver(this)

        // This increment is paired with the decrement in onViewDestroy. The two must stay balanced
        // for the repository's count to be right.
        groupRepository.numberOfOpenGroupDetailViews += 1
        refreshGroupData()
    }

    override fun onViewDestroy() {
        super.onViewDestroy()

        groupRepository.removeObserver(this)

        groupRepository.numberOfOpenGroupDetailViews -= 1
    }

    override fun onViewRestore(savedState: BetterBundle) {
        super.onViewRestore(savedState)

        val bundle = savedState.bundle
        // The id is restored from the "groupId" key, and a missing key yields null.
        groupId = if (bundle.containsKey("groupId")) bundle.get("groupId") as String else null

        // The group is stored as JSON
        val groupBundle = savedState.bundle
        // The group is read back only as a JSON string. A missing key or a null string gives null,
        // and a parse error is printed and then rethrown, so the restore fails.
        group = if (groupBundle.containsKey("group")) {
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

        // With neither a group nor an id there is nothing to show or load, so the screen closes.
        if (group == null && groupId == null) {
            view.navigateBack()
        } else {
            view.notifyDataChanged()
        }
    }

    override fun onViewSave(state: BetterBundle) {
        super.onViewSave(state)

        val groupId = this.groupId
        val bundle = state.bundle
        // The key is removed rather than left stale, so a restore after a null id reads back null.
        if (groupId == null) {
            bundle.remove("groupId")
        } else {
            bundle.putCharSequence("groupId", groupId)
        }

        val group = this.group
        val groupValue: Any? = group
        val groupBundle = state.bundle
        // The Parcelable check happens at runtime through the Any? alias. Otherwise the group is
        // written as Moshi JSON, the same form that onViewRestore reads.
        when {
            group == null -> groupBundle.remove("group")
            groupValue is Parcelable -> groupBundle.putParcelable("group", groupValue)
            else -> groupBundle.putString("group", moshi.adapter(Group::class.java).toJson(group))
        }
    }
}
