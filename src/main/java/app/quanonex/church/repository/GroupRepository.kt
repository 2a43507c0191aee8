package app.quanonex.church.repository

import android.content.SharedPreferences
import android.content.res.Resources
import app.quanonex.church.api.group.CreateGroupBody
import app.quanonex.church.api.group.GroupsApi
import app.quanonex.church.api.group.UpdateGroupBody
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.core.replaceElement
import app.quanonex.church.common.extension.donkey.myChurchGroup
import app.quanonex.church.common.extension.eventbus.postEvent
import app.quanonex.church.donkey.ErrorMessageType
import app.quanonex.church.model.Church
import app.quanonex.church.model.ChurchMember
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.Group
import app.quanonex.church.model.GroupMember
import app.quanonex.church.model.GroupMemberState
import app.quanonex.church.model.GroupMembersInformation
import app.quanonex.church.model.Image
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.Post
import app.quanonex.church.model.SignedInUser
import app.quanonex.church.model.User
import app.quanonex.church.model.approvedGroupMembers
import app.quanonex.church.model.createMyChurchGroup
import app.quanonex.church.model.isApprovedMember
import app.quanonex.church.model.isMyChurch
import app.quanonex.church.model.toApprovedGroupMember
import app.quanonex.church.model.unapprovedGroupMembers
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GroupRepository(
    private val groupsApi: GroupsApi,
    private val resources: Resources,
    private val church: Church,
    encryptedPreferences: SharedPreferences,
    private val session: Session
) : GroupRepositorySubject,
    NotificationRepository.Observer,
    SessionRepository.Observer,
    SignedInUserRepository.Observer,
    CoroutineScope by MainScope() {
    enum class GroupAction { ADDED, ACCESS_GRANTED, LEFT, DELETED, UPDATED }

    interface Observer {
        fun onGroupsUpdated(
            oldGroups: List<Group>,
            newGroups: List<Group>,
            action: GroupAction
        ) {}
        fun onNumberOfUnreadPostsUpdated() {}
        fun onIsLoadingGroupsUpdated(user: User, isLoading: Boolean) {}
        fun onGroupMembersUpdated(groupId: String, groupMembers: List<GroupMember>) {}
        fun onIsLoadingGroupMembersUpdated(groupId: String, isLoading: Boolean) {}
        fun onIsRequestingOrWithdrawingAccessUpdated(
            groupId: String,
            isRequestingOrWithdrawingAccess: Boolean,
            groupMemberState: GroupMemberState?,
        ) {}
    }

    var numberOfOpenGroupDetailViews = 0
        set(value) {
            field = max(value, 0)
        }

    var isLoadingGroups = false
        private set(value) {
            field = value

            val user = signedInUser ?: return
            observers.forEach {
                it.onIsLoadingGroupsUpdated(user, value)
            }
        }
    private var signedInUser: SignedInUser? = encryptedPreferences.signedInUser
    private var observers = setOf<Observer>()

    private val mutexGroups = Mutex()
    var groupsWithMyChurch = emptyList<Group>()
        private set

    private val mutexDiscoverGroups = Mutex()
    var groupsToDiscover = emptyList<Group>()
        private set
    private var isRequestingOrWithdrawingAccess = emptyMap<String, Boolean>()
    private var groupMemberInformationByGroupId = emptyMap<String, GroupMembersInformation>()
    var cachedPostsMarkedAsRead = emptyList<Post>()

    var selectedMyChurchGroupId: String? = null

    var selectedCalendarGroupId: String? = null

    suspend fun addGroupMembers(
        groupId: String,
        churchMembers: List<ChurchMember>
    ) = session.withAccessToken {
        val updatedGroupMembers = groupsApi.addGroupMembers(
            groupId,
            churchMembers.map { it._id }
        )

        updateGroupMembersAndNotifyObservers(groupId, updatedGroupMembers)
    }

    suspend fun createGroup(body: CreateGroupBody): Group = session.withAccessToken {
        val group = groupsApi.createGroup(body)
        val updatedGroups = groupsWithMyChurch + group

        updateGroupsAndNotifyObservers(updatedGroups, GroupAction.ADDED)

        return@withAccessToken group
    }

    suspend fun deleteGroup(groupId: String) = session.withAccessToken {
        groupsApi.deleteGroup(groupId)

        groupMemberInformationByGroupId -= groupId

        val updatedGroups = groupsWithMyChurch.filter { it._id != groupId }

        updateGroupsAndNotifyObservers(updatedGroups, GroupAction.DELETED)
    }

    suspend fun deleteGroupMember(
        groupId: String,
        groupMember: GroupMember
    ): Unit = session.withAccessToken {
        val oldGroupMembers = getGroupMembers(groupId)

        try {
            val updatedGroupMembers = oldGroupMembers - groupMember
            updateGroupMembersAndNotifyObservers(groupId, updatedGroupMembers)

            groupsApi.deleteGroupMember(groupId, groupMember._id)
        } catch (e: Exception) {
            updateGroupMembersAndNotifyObservers(groupId, oldGroupMembers)
            throw e
        }
    }

    suspend fun denyAccess(
        groupId: String,
        groupMember: GroupMember
    ) = session.withAccessToken {
        val oldGroupMembers = getGroupMembers(groupId)

        val updatedGroupMembers = oldGroupMembers - groupMember
        updateGroupMembersAndNotifyObservers(groupId, updatedGroupMembers)

        try {
            val updatedGroup = groupsApi.denyAccess(
                groupId,
                listOf(groupMember._id)
            )
            updateGroupInGroupsAndNotifyObservers(updatedGroup, GroupAction.UPDATED)
        } catch (e: Exception) {
            updateGroupMembersAndNotifyObservers(groupId, oldGroupMembers)
            throw e
        }
    }

    suspend fun getGroup(groupId: String): Group = session.withAccessToken {
        val group = groupsApi.getGroup(groupId)

        val groupIndex = groupsWithMyChurch.indexOfFirst { it._id == groupId }
        if (groupsWithoutMyChurch.isNotEmpty()) {
            when {
                group.isApprovedMember() && groupIndex <= -1 -> {
                    val updatedGroups = groupsWithMyChurch + group

                    updateGroupsAndNotifyObservers(updatedGroups, GroupAction.ADDED)
                }
                !group.isApprovedMember() && groupIndex > -1 -> {
                    val updatedGroups = groupsWithMyChurch.filter { it._id != group._id }
                    updateGroupsAndNotifyObservers(updatedGroups, GroupAction.LEFT)
                }
                groupIndex > -1 -> {
                    val updatedGroups =
                        groupsWithMyChurch.replaceElement(
                            groupIndex,
                            group
                        )
                    updateGroupsAndNotifyObservers(updatedGroups, GroupAction.UPDATED)
                }
            }
        }

        return@withAccessToken group
    }

    fun getApprovedGroupMembers(groupId: String): List<GroupMember> {
        return getGroupMembersInformation(groupId).approvedGroupMembers
    }

    val canSeeGroups: Boolean
        get() = signedInUser?.canSeeGroups == true

    fun getGroupMembers(groupId: String): List<GroupMember> {
        return getGroupMembersInformation(groupId).groupMembers
    }

    fun getGroupMembersInformation(groupId: String): GroupMembersInformation {
        return groupMemberInformationByGroupId[groupId] ?: GroupMembersInformation(groupId)
    }

    val groupsWithoutMyChurch: List<Group>
        get() = groupsWithMyChurch.filter { !it.isMyChurch() }

    fun getGroupsWithPermissionToCreatePosts(): List<Group> {
        return groupsWithoutMyChurch.filter { it.canCreatePosts }
    }

    fun getUnapprovedGroupMembers(groupId: String): List<GroupMember> {
        return getGroupMembersInformation(groupId).unapprovedGroupMembers
    }

    fun isRequestingOrWithdrawingAccess(group: Group): Boolean {
        return isRequestingOrWithdrawingAccess[group._id] ?: false
    }

    override fun onAccessTokenUpdated(accessToken: String?) {
        groupsApi.setAccessToken(accessToken)
    }

    override fun onAccountDeleted() {
        clearGroupsData()
    }

    override fun onAllPostsInGroupMarkedAsRead(group: Group) {
        val myChurchGroup = groupsWithMyChurch.myChurchGroup ?: return

        val updatedGroups = if (group.isMyChurch()) {
            val updatedNumberOfUnreadPosts = groupsWithoutMyChurch.sumOf {
                it.numberOfUnreadPosts
            }

            groupsWithMyChurch.replaceElement(
                myChurchGroup,
                updateGroup(myChurchGroup, updatedNumberOfUnreadPosts)
            )
        } else {
            groupsWithMyChurch
                .replaceElement(
                    myChurchGroup,
                    updateGroup(
                        myChurchGroup,
                        myChurchGroup.numberOfUnreadPosts - group.numberOfUnreadPosts
                    )
                )
                .replaceElement(group, updateGroup(group, 0))
        }

        updateGroupsAndNotifyObserversAsync(updatedGroups, GroupAction.UPDATED)
    }

    override fun onMarkFailedNotificationsAsRead(
        failedGroups: List<NotificationRepository.FailedGroup>,
        failedNotifications: List<NotificationRepository.FailedNotification>
    ) {
        var updatedGroups = groupsWithMyChurch
        val myChurchGroup = updatedGroups.myChurchGroup ?: return

        val groupIdsWithNumberOfPostsToIncrement = mutableMapOf<String, Int>()

        failedNotifications.forEach {
            groupIdsWithNumberOfPostsToIncrement[it.groupId] =
                (groupIdsWithNumberOfPostsToIncrement[it.groupId] ?: 0) + 1
        }

        failedGroups.forEach {
            groupIdsWithNumberOfPostsToIncrement[it.body.id] =
                (groupIdsWithNumberOfPostsToIncrement[it.body.id] ?: 0) + it.numberOfUnreadPosts
        }

        groupIdsWithNumberOfPostsToIncrement.forEach {
            updatedGroups.firstOrNull { group ->
                group._id == it.key
            }?.let { group ->
                updatedGroups = updatedGroups.replaceElement(
                    myChurchGroup,
                    updateGroup(myChurchGroup, myChurchGroup.numberOfUnreadPosts - it.value)
                ).replaceElement(
                    group,
                    updateGroup(group, group.numberOfUnreadPosts - it.value)
                )
            }
        }

        updateGroupsAndNotifyObserversAsync(
            updatedGroups,
            GroupAction.UPDATED,
            notifyObservers = false,
            isNumberOfUnreadPostsChanged = true
        )
    }

    override fun onPostMarkedAsRead(post: Post) {
        if (isLoadingGroups) {
            cachedPostsMarkedAsRead += post
            return
        }

        val group =  groupsWithMyChurch.firstOrNull { it._id == post.groupId } ?: return
        val myChurchGroup = groupsWithMyChurch.myChurchGroup ?: return
        val updatedGroups = groupsWithMyChurch.replaceElement(
            myChurchGroup,
            updateGroup(
                myChurchGroup,
                myChurchGroup.numberOfUnreadPosts - 1
            )
        ).replaceElement(group, updateGroup(group, group.numberOfUnreadPosts - 1))

        updateGroupsAndNotifyObserversAsync(
            updatedGroups,
            GroupAction.UPDATED,
            notifyObservers = false,
            isNumberOfUnreadPostsChanged = true
        )
    }

    override fun onSessionInvalidated() {
        clearGroupsData()
    }

    override fun onSignedIn(signedInUser: SignedInUser) {
        this.signedInUser = signedInUser
    }

    override fun onSignedInUserUpdated(user: SignedInUser) {
        signedInUser = user
        val myChurchGroup = groupsWithMyChurch.myChurchGroup ?: return

        updateGroupsAndNotifyObserversAsync(
            groupsWithMyChurch.replaceElement(myChurchGroup, myChurchGroup.copy(image = user.image)),
            GroupAction.UPDATED
        )
    }

    override fun onSignedOut() {
        clearGroupsData()
    }

    override fun addObserver(observer: Observer) {
        observers = observers + observer
    }

    private fun clearGroupsData() {
        selectedMyChurchGroupId = null
        groupsWithMyChurch = listOf()
        isRequestingOrWithdrawingAccess = emptyMap()
        groupMemberInformationByGroupId = emptyMap()
    }

    private fun getMyChurchGroup(): Group {
        return groupsWithMyChurch.myChurchGroup
            ?: createMyChurchGroup(church, signedInUser?.image, resources)
    }

    suspend fun loadGroupMembers(
        groupId: String,
        isApprovedOnly: Boolean?
    ) = session.withAccessToken {
        if (getGroupMembersInformation(groupId).isLoading) {
            return@withAccessToken
        }

        try {
            updateIsLoadingGroupMembersAndNotifyObservers(groupId, true)
            val updatedGroupMembers = groupsApi.getGroupMembers(groupId, isApprovedOnly)
            updateGroupMembersAndNotifyObservers(groupId, updatedGroupMembers)
        } finally {
            updateIsLoadingGroupMembersAndNotifyObservers(groupId, false)
        }
    }

    private suspend fun loadGroups() = session.withAccessToken {
        val user = signedInUser ?: return@withAccessToken

        val groups = groupsApi.getGroups(user._id, true)
        val myChurchGroup = getMyChurchGroup()

        val numberOfUnreadPosts = groups.fold(0) { sum, element ->
            sum + element.numberOfUnreadPosts
        }
        val myChurchGroupWithNumberOfUnreadPosts = myChurchGroup.copy(
            numberOfUnreadPosts = numberOfUnreadPosts,
            canCreatePosts = false
        )
        val groupsWithMyChurch = listOf(myChurchGroupWithNumberOfUnreadPosts) + groups
        var updatedGroups = groupsWithMyChurch

        cachedPostsMarkedAsRead.forEach {
            val group = updatedGroups.firstOrNull { g -> g._id == it.groupId }

            if (group != null) {
                updatedGroups = updatedGroups.replaceElement(
                    myChurchGroupWithNumberOfUnreadPosts,
                    updateGroup(
                        myChurchGroupWithNumberOfUnreadPosts,
                        myChurchGroupWithNumberOfUnreadPosts.numberOfUnreadPosts - 1
                    )
                ).replaceElement(group, updateGroup(group, group.numberOfUnreadPosts - 1))
            }
        }

        cachedPostsMarkedAsRead = listOf()

        updateGroupsAndNotifyObservers(updatedGroups, GroupAction.UPDATED)

        if (selectedMyChurchGroupId == null) {
            selectedMyChurchGroupId = updatedGroups.myChurchGroup?._id
        }

        if (selectedCalendarGroupId == null) {
            selectedCalendarGroupId = updatedGroups.myChurchGroup?._id
        }

        return@withAccessToken
    }

    suspend fun loadGroupsIfAllowed() {
        if (isLoadingGroups || !canSeeGroups) {
            return
        }

        isLoadingGroups = true

        try {
            loadGroups()
        } catch (e: Exception) {
            postEvent(DonkeyError(e, ErrorMessageType.LOADING_GROUPS_FAILED))
        }

        isLoadingGroups = false
    }

    suspend fun loadGroupsToDiscover() = session.withAccessToken {
        groupsToDiscover = groupsApi.getGroups(null, false)
        return@withAccessToken
    }

    suspend fun leaveGroup(groupId: String) = session.withAccessToken {
        groupsApi.leaveGroup(groupId)

        groupMemberInformationByGroupId -= groupId

        val updatedGroups = groupsWithMyChurch.filter { it._id != groupId }

        updateGroupsAndNotifyObservers(updatedGroups, GroupAction.LEFT)
    }

    suspend fun grantAccess(
        groupId: String,
        groupMember: GroupMember
    ) = session.withAccessToken {
        val oldGroupMembers = getGroupMembers(groupId)

        updateGroupMembersAndNotifyObservers(
            groupId,
            oldGroupMembers.replaceElement(groupMember, groupMember.copy(isApproved = true))
        )

        try {
            val updatedGroup = groupsApi.grantAccess(
                groupId,
                listOf(groupMember._id)
            )
            updateGroupInGroupsAndNotifyObservers(updatedGroup, GroupAction.UPDATED)
        } catch (e: Exception) {
            updateGroupMembersAndNotifyObservers(
                groupId,
                oldGroupMembers.replaceElement(groupMember, groupMember.copy(isApproved = false))
            )
            throw e
        }
    }

    suspend fun makeGroupAdmin(
        groupId: String,
        groupMember: GroupMember
    ): Unit = session.withAccessToken {
        val oldGroupMembers = getGroupMembers(groupId)

        updateGroupMembersAndNotifyObservers(
            groupId,
            oldGroupMembers.replaceElement(groupMember, groupMember.copy(isAdmin = true))
        )

        try {
            groupsApi.makeGroupAdmin(groupId, groupMember._id)
        } catch (e: Exception) {
            updateGroupMembersAndNotifyObservers(groupId, oldGroupMembers)
            throw e
        }
    }

    override fun removeObserver(observer: Observer) {
        observers = observers - observer
    }

    suspend fun updateGroup(
        groupId: String,
        body: UpdateGroupBody
    ): Group = session.withAccessToken {
        val group = groupsApi.updateGroup(groupId, body)

        updateGroupInGroupsAndNotifyObservers(group, GroupAction.UPDATED)

        return@withAccessToken group
    }

    suspend fun updateImage(
        group: Group,
        localImage: LocalImage,
        fullSizeImage: File,
        thumbnailImage: File
    ): Image = session.withAccessToken {
        val image = groupsApi.updateImage(group._id, localImage, fullSizeImage, thumbnailImage)
        val updatedGroup = group.copy(image = image)

        updateGroupInGroupsAndNotifyObservers(updatedGroup, GroupAction.UPDATED)

        return@withAccessToken image
    }

    private fun updateGroup(group: Group, numberOfUnreadPosts: Int): Group {
        return group.copy(
            numberOfUnreadPosts = max(numberOfUnreadPosts, 0),
            canCreatePosts = true
        )
    }

    private fun updateGroupsAndNotifyObserversAsync(
        groups: List<Group>,
        action: GroupAction,
        notifyObservers: Boolean = true,
        isNumberOfUnreadPostsChanged: Boolean = false
    ) {
        launchWithSupervisorScope {
            updateGroupsAndNotifyObservers(
                groups,
                action,
                notifyObservers,
                isNumberOfUnreadPostsChanged
            )
        }
    }

    private suspend fun updateGroupsAndNotifyObservers(
        groups: List<Group>,
        action: GroupAction,
        notifyObservers: Boolean = true,
        isNumberOfUnreadPostsChanged: Boolean = false
    ) = mutexGroups.withLock {
        val oldGroups = groupsWithMyChurch
        groupsWithMyChurch = groups

        if (notifyObservers) {
            observers.forEach {
                it.onGroupsUpdated(
                    oldGroups,
                    groups,
                    action
                )
            }
        }

        if (isNumberOfUnreadPostsChanged) {
            observers.forEach { it.onNumberOfUnreadPostsUpdated() }
        }
    }

    private suspend fun updateGroupInGroupsAndNotifyObservers(
        updatedGroup: Group,
        action: GroupAction
    ) {
        val groupIndex = groupsWithMyChurch.indexOfFirst {it._id == updatedGroup._id }

        if (groupIndex != -1) {
            val updatedGroups = groupsWithMyChurch.replaceElement(groupIndex, updatedGroup)
            updateGroupsAndNotifyObservers(updatedGroups, action)
        }
    }

    private suspend fun updateDiscoverGroups(updatedGroup: Group) = mutexDiscoverGroups.withLock {
        val groupIndex = groupsToDiscover.indexOfFirst { it._id == updatedGroup._id }

        if (groupIndex != -1) {
            val updatedGroups = groupsToDiscover.replaceElement(groupIndex, updatedGroup)
            groupsToDiscover = updatedGroups
        }
    }

    private suspend fun updateGroupMembersAndNotifyObservers(
        groupId: String,
        groupMembers: List<GroupMember>
    ) {
        val oldGroupMemberInformation = getGroupMembersInformation(groupId)
        val newGroupMemberInformation = oldGroupMemberInformation.copy(
            groupMembers = groupMembers,
            hasFetchedAtLeastOneTime = true
        )
        val group = groupsWithoutMyChurch.firstOrNull { it._id == groupId }
        val discoverGroup = groupsToDiscover.firstOrNull { it._id == groupId }

        if (group != null) {
            updateGroupInGroupsAndNotifyObservers(
                group.copy(
                    numberOfApprovedMembers = newGroupMemberInformation.approvedGroupMembers.size,
                    numberOfUnapprovedMembers = newGroupMemberInformation.unapprovedGroupMembers.size
                ),
                GroupAction.UPDATED
            )
        }

        if (discoverGroup != null) {
            updateDiscoverGroups(
                discoverGroup.copy(
                    numberOfApprovedMembers = newGroupMemberInformation.approvedGroupMembers.size,
                    numberOfUnapprovedMembers = newGroupMemberInformation.unapprovedGroupMembers.size
                )
            )
        }

        groupMemberInformationByGroupId += groupId to newGroupMemberInformation

        observers.forEach {
            it.onGroupMembersUpdated(groupId, groupMembers)
        }
    }

    private fun updateIsLoadingGroupMembersAndNotifyObservers(
        groupId: String,
        isLoading: Boolean,
    ) {
        val oldGroupMembersInformation = getGroupMembersInformation(groupId)
        // Only the loading flag changes: members fetched once stay fetched while a reload runs.
        val newGroupMembersInformation = oldGroupMembersInformation.copy(
            isLoading = isLoading
        )

        groupMemberInformationByGroupId += groupId to newGroupMembersInformation

        observers.forEach {
            it.onIsLoadingGroupMembersUpdated(groupId, isLoading)
        }
    }

    private fun updateIsRequestingOrWithdrawingAccessAndNotifyObservers(
        groupId: String,
        isRequestingOrWithdrawingAccess: Boolean,
        groupMemberState: GroupMemberState? = null
    ) {
        this.isRequestingOrWithdrawingAccess += groupId to isRequestingOrWithdrawingAccess

        observers.forEach {
            it.onIsRequestingOrWithdrawingAccessUpdated(
                groupId,
                isRequestingOrWithdrawingAccess,
                groupMemberState,
            )
        }
    }

    suspend fun requestAccess(groupId: String): Group = session.withAccessToken {
        try {
            updateIsRequestingOrWithdrawingAccessAndNotifyObservers(groupId, true)

            val oldGroupMembers = getApprovedGroupMembers(groupId)
            val group = groupsApi.requestAccess(groupId)
            val user = signedInUser

            if (group.isApprovedMember()) {
                val updatedGroups = groupsWithMyChurch + group
                updateGroupsAndNotifyObservers(updatedGroups, GroupAction.ACCESS_GRANTED)

                if (oldGroupMembers.isNotEmpty() && user != null) {
                    updateGroupMembersAndNotifyObservers(
                        group._id,
                        oldGroupMembers + user.toApprovedGroupMember(group.canEdit)
                    )
                }
            }

            updateDiscoverGroups(group)
            updateIsRequestingOrWithdrawingAccessAndNotifyObservers(
                groupId,
                false,
                group.groupMemberState
            )

            return@withAccessToken group
        } catch (e: Exception) {
            updateIsRequestingOrWithdrawingAccessAndNotifyObservers(groupId, false)
            throw e
        }
    }

    suspend fun withdrawAccessRequest(groupId: String): Group = session.withAccessToken {
        try {
            updateIsRequestingOrWithdrawingAccessAndNotifyObservers(groupId, true)

            val group = groupsApi.withdrawAccessRequest(groupId)

            updateDiscoverGroups(group)
            updateIsRequestingOrWithdrawingAccessAndNotifyObservers(
                groupId,
                false,
                group.groupMemberState
            )

            return@withAccessToken group
        } catch (e: Exception) {
            updateIsRequestingOrWithdrawingAccessAndNotifyObservers(groupId, false)
            throw e
        }
    }
}

/**
 * Observer registration for GroupRepository, kept apart as its own interface.
 */
interface GroupRepositorySubject {
    fun addObserver(observer: GroupRepository.Observer)
    fun removeObserver(observer: GroupRepository.Observer)
}
