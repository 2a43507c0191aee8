package app.quanonex.church.api.group

import androidx.annotation.Keep
import app.quanonex.church.model.Group
import app.quanonex.church.model.GroupMember
import app.quanonex.church.model.Image
import app.quanonex.church.model.LocalImage
import java.io.File

/**
 * Interface representing the Groups API of the backend.
 */
@Keep
interface GroupsApi {

    /**
     * Set the access token to be intercepted by the [AuthorizationInterceptor].
     * @param accessToken The access token.
     */
    fun setAccessToken(accessToken: String?)

    /**
     * Creates a group.
     * @param body [CreateGroupBody] The Group content.
     * @return [Group]
     */
    suspend fun createGroup(body: CreateGroupBody): Group


    suspend fun getGroups(userId: String?, isMember: Boolean?): List<Group>

    suspend fun getGroup(groupId: String): Group

    suspend fun updateGroup(groupId: String, body: UpdateGroupBody): Group

    suspend fun deleteGroup(groupId: String)

    /**
     * grantAccess and denyAccess return the updated Group, not a member list.
     */
    suspend fun grantAccess(groupId: String, userIds: List<String>): Group

    suspend fun denyAccess(groupId: String, userIds: List<String>): Group

    suspend fun leaveGroup(groupId: String)

    suspend fun requestAccess(groupId: String): Group

    suspend fun withdrawAccessRequest(groupId: String): Group

    /**
     * Both a full-size and a thumbnail file are sent, and the resulting Image is returned.
     */
    suspend fun updateImage(
            groupId: String,
            localImage: LocalImage,
            fullSizeImage: File,
            thumbnailImage: File,
    ): Image


    suspend fun getGroupMembers(groupId: String, isApproved: Boolean?): List<GroupMember>

    /**
     * Unlike grantAccess, this returns the resulting members rather than the Group.
     */
    suspend fun addGroupMembers(groupId: String, userIds: List<String>): List<GroupMember>

    suspend fun makeGroupAdmin(groupId: String, userId: String)

    suspend fun deleteGroupMember(groupId: String, userId: String)

}
