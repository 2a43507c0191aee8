package app.quanonex.church.group.detail

import android.net.Uri
import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.group.edit.CreateOrEditGroupParameters
import app.quanonex.church.model.Group
import app.quanonex.church.model.GroupMember
import app.quanonex.church.model.LocalImage
import app.quanonex.church.notifications.payloads.UserRequestedAccessToGroupPayload
import com.bumptech.glide.load.model.GlideUrl

/**
 * View abstraction for managing group details.
 */
interface GroupDetailView: DonkeyView {

    // STATE

    /**
     * The data source manages the information that is displayed by this view.
     */
    var dataSource: DataSource

    /**
     * The delegate interacts with this view based on user actions.
     */
    var delegate: Delegate

    /**
     * The payload that contains the possible pending access request.
     */
    val userRequestedAccessToGroupPayload: UserRequestedAccessToGroupPayload?

    // NAVIGATION

    /**
     * Navigates back.
     */
    fun navigateBack()

    /**
     * Navigates to the add group member page.
     *
     * @param callback Callback after returning from this page.
     */
    fun navigateToAddGroupMemberPage(callback: (Any?) -> Unit)

    /**
     * Navigates to the edit group page.
     *
     * @param parameters Parameters for editing.
     */
    fun navigateToEditGroupPage(parameters: CreateOrEditGroupParameters)

    /**
     * Navigates to the group member list page.
     *
     * @param callback Callback after returning from this page.
     */
    fun navigateToGroupMemberListPage(callback: (Any?) -> Unit)

    /**
     * Navigates to the create post page.
     *
     * @param callback Callback after returning from this page.
     */
    fun navigateToCreatePostPage(callback: (Any?) -> Unit)

    /**
     * Navigates to the post detail page.
     *
     * @param callback Callback after returning from this page.
     */
    fun navigateToPostDetailPage(callback: (Any?) -> Unit)

    /**
     * Navigates to the user detail page.
     *
     * @param callback Callback after returning from this page.
     */
    fun navigateToUserDetailPage(callback: (Any?) -> Unit)

    /**
     * Navigates to the notification settings page.
     */
    fun navigateToNotificationSettingsPage()

    // USER INTERACTION

    /**
     * Shows a confirmation to leave a group.
     *
     * @return `true` if the user wants to leave the group, else `false`.
     */
    suspend fun confirmLeaveGroup(): Boolean

    /**
     * Shows a confirmation to delete a group.
     *
     * @return `true` if the user wants to delete the group, else `false`.
     */
    suspend fun confirmDeleteGroup(): Boolean

    /**
     * Shows a confirmation to deny a group member access.
     *
     * @param groupMember The group member.
     *
     * @return `true` if the user wants to deny the group member access, else `false`.
     */
    suspend fun confirmDenyAccess(groupMember: GroupMember): Boolean

    // FUNCTIONS

    /**
     * A data source.
     */
    interface DataSource {

        /**
         * The group to display.
         */
        fun group(): Group?

        /**
         * The picture of the group to display.
         */
        fun groupPicture(): Uri?

        /**
         * The approved member of the group to display.
         */
        fun approvedGroupMembers(): List<GroupMember>

        /**
         * The unapproved member of the group to display.
         */
        fun unapprovedGroupMembers(): List<GroupMember>

        /**
         * Checks if the group member is the signed in user.
         */
        fun isSignedInUser(groupMember: GroupMember): Boolean

        /**
         * Checks if the signed in user can make a group member admin.
         */
        fun canMakeGroupAdmin(groupMember: GroupMember): Boolean

        /**
         * Checks if the signed in user can go to the group on the timeline.
         */
        fun canGoToGroupOnTimeline(): Boolean

        /**
         * Checks if the signed in user can delete the group.
         */
        fun canDeleteGroup(): Boolean

        /**
         * Checks if the signed in user can delete a group member.
         */
        fun canDeleteGroupMember(): Boolean

        /**
         * Checks if a post is being shared.
         */
        fun isSharingPost(): Boolean

        /**
         * Checks if the group is being loaded.
         */
        fun isLoadingGroup(): Boolean

        /**
         * Checks if the access to the group is being updated.
         */
        fun isUpdatingGroupAccess(): Boolean

        /**
         * Checks if the group is being left or deleted.
         */
        fun isLeavingOrDeletingGroup(): Boolean

        /**
         * Retrieves the URL for a file corresponding with the specified file key.
         */
        fun fileUrl(key: String): GlideUrl?

        /**
         * The groups that can be shared in.
         */
        fun groupsToShareIn(): List<Group>

        /**
         * Gets an URL to share the specified group.
         */
        fun shareGroupUrl(groupId: String): String?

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
         * Called when the edit group button is clicked.
         */
        fun onEditGroupButtonClicked()

        /**
         * Called when the group is edited.
         *
         * @param group The edited group.
         */
        fun onGroupEdited(group: Group)

        /**
         * Called when the show all group members button is clicked.
         */
        fun onShowAllGroupMembersButtonClicked()

        /**
         * Called when the add group members button is clicked.
         */
        fun onAddGroupMembersButtonClicked()

        /**
         * Called when the notidication settings button is clicked.
         */
        fun onNotificationSettingsButtonClicked()

        /**
         * Called when a group member is clicked.
         */
        fun onGroupMemberSelected(groupMember: GroupMember)

        /**
         * Called when the grant access button is clicked.
         *
         * @param groupMember The selected group member.
         */
        fun onGrantAccessButtonClicked(groupMember: GroupMember)

        /**
         * Called when the deny access button is clicked.
         *
         * @param groupMember The selected group member.
         */
        fun onDenyAccessButtonClicked(groupMember: GroupMember)

        /**
         * Called when the access button is clicked.
         */
        fun onAccessButtonClicked()

        /**
         * Called when the change group picture button is clicked.
         */
        fun onChangeGroupPictureButtonClicked()

        /**
         * Called when the make group admin button is clicked.
         *
         * @param groupMember The selected group member.
         */
        fun onMakeGroupAdminButtonClicked(groupMember: GroupMember)

        /**
         * Called when a group action is clicked.
         */
        fun onGroupActionClicked(action: GroupAction)

        /**
         * Called when delete group member button is clicked.
         *
         * @param groupMember Group member to delete.
         */
        fun onDeleteGroupMemberButtonClicked(groupMember: GroupMember)

        /**
         * Called when a group is selected to share the group in.
         */
        fun onShareGroupInGroupClicked(group: Group, groupMember: Group)

        /**
         * Called when the user selects and crops a new picture.
         */
        fun onPictureSelectedAndCropped(selected: LocalImage, cropped: Uri)
    }

    // ENUMERATOS

    /**
     * The available actions for a group.
     */
    enum class GroupAction {
        /**
         * Constant order fixes ordinal() and values() order, and names fix valueOf(), so
         * reordering or renaming changes what any stored or compared form of an action maps to.
         * Any exhaustive when over GroupAction must handle every constant, so a new constant needs
         * a branch in each such when. Unlike onDenyAccessButtonClicked, this action reaches the
         * delegate through onGroupActionClicked with no group member attached, so any member it
         * applies to must come from other state. The view's confirmDenyAccess prompt does take a
         * GroupMember and returns false when the user declines.
         */
        DENY_ACCESS,
        /**
         * confirmLeaveGroup takes no argument and returns true only when the user chooses to
         * leave. The data source reports leaving and deleting through the single
         * isLeavingOrDeletingGroup flag, so that flag alone cannot tell which of the two is in
         * progress. While either is running, both this action and DELETE_GROUP fall under the same
         * busy state.
         */
        LEAVE_GROUP,
        /**
         * DataSource exposes canDeleteGroup for this action, while LEAVE_GROUP and DENY_ACCESS
         * have no matching permission check there. confirmDeleteGroup is the matching prompt and
         * returns true only when the user agrees to delete.
         */
        DELETE_GROUP
    }

}
