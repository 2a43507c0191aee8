/*
 * Holds the currently selected group and sends member, image and deletion operations to the group
 * repository, keyed by that group's id. When no group is set, these operations return an empty
 * list, false or null, or do nothing. Permission checks read the group's canEdit flag, and the
 * guarded mutations return early when a check fails. The signed-in user comes from
 * SignedInUserRepository and is used to spot that user among the members and to put them first in
 * the sorted approved list. The group must be assigned before the group-based calls have any
 * effect.
 */
package app.quanonex.church.group

import app.quanonex.church.model.Group
import app.quanonex.church.model.GroupMember
import app.quanonex.church.model.Image
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.wordOfLastNameToSortOn
import app.quanonex.church.repository.FileRepository
import app.quanonex.church.repository.GroupRepository
import app.quanonex.church.repository.SignedInUserRepository
import java.io.File

class GroupModel(
    val signedInUserRepository: SignedInUserRepository,
    val groupRepository: GroupRepository,
    val fileRepository: FileRepository
) {

    /* Public vars */

    var group : Group? = null

    /* Private vars */

    private val canEdit get() = group?.canEdit ?: false

    /**
     * Force-unwraps the signed-in user, so it throws if nobody is signed in; only
     * isGroupMemberSignedInUser, and the sort that calls it, read it.
     */
    private val user get() = signedInUserRepository.signedInUser!!

    /* Public functions */

    suspend fun deleteGroup() {
        group?.let { group -> groupRepository.deleteGroup(group._id) }
    }

    suspend fun deleteGroupMemberIfPossible(groupMember: GroupMember) {
        // Returns silently without touching the repository when the group is not editable, which
        // includes the case where group is null.
        if (!canDeleteMember()) return
        group?.let { group -> groupRepository.deleteGroupMember(group._id, groupMember) }
    }

    suspend fun leaveGroup() {
        group?.let { group -> groupRepository.leaveGroup(group._id) }
    }

    suspend fun loadGroupMembers() {
        // Editable groups pass null as the second argument and all other groups pass true.
        group?.let { group -> groupRepository.loadGroupMembers(group._id, if (group.canEdit) null else true) }
    }

    suspend fun makeGroupAdminIfPossible(groupMember: GroupMember) {
        // Skips members who are already admins, as well as groups that are not editable.
        if (!canMakeAdmin(groupMember)) return
        group?.let { group -> groupRepository.makeGroupAdmin(group._id, groupMember) }
    }

    fun canDeleteGroup() = canEdit

    fun canDeleteMember() = canEdit

    fun canMakeAdmin(groupMember: GroupMember) = canEdit && !groupMember.isAdmin

    fun fileUrl(key: String) = fileRepository.fileUrl(key)

    fun groupMembers(): List<GroupMember> {
        return group?.let { group -> groupRepository.getGroupMembers(group._id) }.orEmpty()
    }

    fun hasFetchedGroupMembersAtLeastOneTime() : Boolean {
        return group?.let {
            group -> groupRepository.getGroupMembersInformation(group._id).hasFetchedAtLeastOneTime
        } ?: false
    }

    fun isGroupMemberSignedInUser(groupMember: GroupMember) = groupMember._id == user._id

    fun isLoadingGroupMembers() : Boolean {
        return group?.let {
            group -> groupRepository.getGroupMembersInformation(group._id).isLoading
        } ?: false
    }

    suspend fun mapGroupMembersByAlphabeticKey(groupMembers: List<GroupMember>) : Map<String, List<GroupMember>> {
        return signedInUserRepository.mapUsersByAlphabeticKey(groupMembers)
    }

    fun sortedApprovedGroupMembers(): List<GroupMember> {
        return group?.let { group ->
            val groupMembers = groupRepository.getApprovedGroupMembers(group._id)
            // Ordering: the signed-in user comes first, because true sorts before false under
            // descending order; then admins; then the first character of the last-name sort word,
            // with null words first. For example, [Brown, admin Smith, you] becomes you, Smith,
            // Brown. The sort is stable, so members whose names share a first letter keep the
            // repository's order.
            groupMembers.sortedWith(
                compareByDescending<GroupMember> {
                    isGroupMemberSignedInUser(it)
                }.thenByDescending {
                    it.isAdmin
                }.thenBy {
                    it.wordOfLastNameToSortOn?.first()
                }
            )
        }.orEmpty()
    }

    fun unapprovedGroupMembers(): List<GroupMember> {
        return group?.let { group -> groupRepository.getUnapprovedGroupMembers(group._id) }.orEmpty()
    }

    suspend fun updateImage(
        localImage: LocalImage,
        fullSizeImage: File,
        thumbnailImage: File
    ): Image? {
        // Returns null without calling the repository when no group is set.
        return group?.let { group ->
            groupRepository.updateImage(
                group, localImage, fullSizeImage, thumbnailImage
            )
        }
    }
}
