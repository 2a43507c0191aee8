/*
 * Drives a screen where the user picks church members, either to add to an existing group or to
 * start a new group with. The view pulls all state through the DataSource methods and reports taps
 * and search text through the Delegate callbacks; each state setter calls notifyDataChanged so the
 * view reads the state again. On view creation it starts observing GroupRepository and loads
 * church members plus, when a group is set, that group's members, which are then left out of the
 * pickable list. Finishing either adds the selection to the group or creates a new group,
 * optionally uploads an image and opens the main page. The group, or the name in creation mode,
 * survives view recreation through the saved-state bundle.
 */
package app.quanonex.church.addgroupmember

import com.bumptech.glide.load.model.GlideUrl
import android.content.res.Resources
import android.net.Uri
import android.os.Parcelable
import app.quanonex.church.R
import app.quanonex.church.api.group.CreateGroupBody
import app.quanonex.church.common.BetterBundle
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.core.toggle
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.common.ui.android.IntentFlagType
import app.quanonex.church.common.ui.transition.TransactionType
import app.quanonex.church.deeplink.DeepLinkRepository
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.main.MainParameters
import app.quanonex.church.main.MainView
import app.quanonex.church.model.ChurchMember
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.Group
import app.quanonex.church.model.GroupMember
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.SearchQueryFilter
import app.quanonex.church.model.User
import app.quanonex.church.repository.FileRepository
import app.quanonex.church.repository.GroupRepository
import app.quanonex.church.repository.SessionRepositorySubject
import app.quanonex.church.repository.SignedInUserRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AddGroupMemberController(
    private val view: AddGroupMemberView,
    private val signedInUserRepository: SignedInUserRepository,
    private val fileRepository: FileRepository,
    private val groupRepository: GroupRepository,
    private val deepLinkRepository: DeepLinkRepository,
    private val resources: Resources,
    sessionRepositorySubject: SessionRepositorySubject,
) : DonkeyController(view, sessionRepositorySubject),
    AddGroupMemberView.DataSource,
    AddGroupMemberView.Delegate,
    GroupRepository.Observer {

    /**
     * Keys under which onViewSave writes the group and the name, and onViewRestore reads them
     * back.
     */
    companion object {
        private const val GROUP_KEY = "group"
        private const val NAME_KEY = "name"
    }

    /**
     * Assigning a non-null group also reads its approved members from the repository into
     * existingGroupMembers; assigning null leaves existingGroupMembers unchanged.
     */
    var group: Group? = null
        set(value) {
            field = value
            if (value != null) {
                existingGroupMembers = groupRepository.getApprovedGroupMembers(value._id)
            }
        }

    var description: String? = null
    var imageUri: Uri? = null
    /**
     * updateImageIfNeeded needs both localImage and imageUri; if either is null, the new group
     * gets no image.
     */
    var localImage: LocalImage? = null
    var name = ""
    var presentModally = false

    /**
     * Both flags go into CreateGroupBody. With no group set, isStart makes isNewStartGroup true,
     * which skips loading church members and lets the user finish with nothing selected.
     */
    var isRestricted = false
    var isStart = false

    /**
     * While true, toggling, back navigation, searching and a second finish are all blocked.
     */
    private var isCreatingGroupOrAddingGroupMembers = false
    private var isLoadingChurchMembers = false
    private var isMappingChurchMembers = false

    /**
     * Members already in the group, compared by _id against church members and left out of the
     * pickable map.
     */
    var existingGroupMembers = listOf<GroupMember>()
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    /**
     * Section key to members, built by signedInUserRepository; search flattens every section into
     * one list.
     */
    private var churchMembersByAlphabeticalKey = mapOf<String, List<ChurchMember>>()
    /**
     * Holds a single section keyed by the localized search_results string.
     */
    private var searchResults = mapOf<String, List<ChurchMember>>()
    /**
     * The current selection; only toggleGroupMemberIfPossible changes it.
     */
    private var groupMembers = listOf<ChurchMember>()

    private var usersFilter = SearchQueryFilter()

    init {
        view.dataSource = this
        view.delegate = this
    }

    /**
     * Exceptions are caught, so the flag is always cleared afterwards. On failure the screen stays
     * open with the selection intact.
     */
    private fun addGroupMembersAndNavigateBack(group: Group) = launchWithSupervisorScope(Dispatchers.IO) {
        setCreatingGroupOrAddingGroupMembers(true)

        try {
            groupRepository.addGroupMembers(group._id, groupMembers)
            view.navigateBack(animated = true)
        } catch (error: Exception) {
            onErrorOccurred(DonkeyError(error))
        }

        setCreatingGroupOrAddingGroupMembers(false)
    }

    /**
     * Only the selected members' ids are sent. The image is uploaded after the group exists,
     * because updateImage needs the created Group.
     */
    private fun createGroupAndNavigateBack() = launchWithSupervisorScope(Dispatchers.IO) {
        setCreatingGroupOrAddingGroupMembers(true)

        try {
            val body = CreateGroupBody(
                name,
                description,
                groupMembers.map { user -> user._id },
                isRestricted,
                isStart = isStart,
            )

            val group = groupRepository.createGroup(body)
            updateImageIfNeeded(group)
            navigateToMainPage(group)
        } catch (error: Exception) {
            onErrorOccurred(DonkeyError(error))
        }

        setCreatingGroupOrAddingGroupMembers(false)
    }

    /**
     * Captures the filter object at launch. On the main thread, results are applied only if
     * usersFilter is still that same object. For example, if the user types "a" and then "ab" and
     * the "a" job finishes last, its results are discarded.
     */
    private fun filterChurchMembers() = launchWithSupervisorScope(Dispatchers.IO) {
        val filter = usersFilter
        val searchResultKey = resources.getString(R.string.search_results)
        val filteredMembers = filter.applyTo(churchMembersByAlphabeticalKey.values.flatten())
        val searchResults = mapOf(Pair(searchResultKey, filteredMembers))

        withContext(Dispatchers.Main) {
            if (filter === usersFilter) setSearchResults(searchResults)
        }
    }

    /**
     * Does nothing in creation mode. Editors also request unapproved members.
     */
    private fun loadGroupMembers() = launchWithSupervisorScope(Dispatchers.IO) {
        val group = group ?: return@launchWithSupervisorScope

        try {
            // Editors pass null for isApprovedOnly and everyone else passes true.
            groupRepository.loadGroupMembers(group._id, isApprovedOnly = if (group.canEdit) null else true)
        } catch (error: Exception) {
            onErrorOccurred(DonkeyError(error))
        }
    }

    private fun loadUsersIfNeeded() = launchWithSupervisorScope(Dispatchers.IO) {
        // A new start group shows no member picker, so church members are never loaded for it.
        if (isNewStartGroup()) return@launchWithSupervisorScope

        setLoadingChurchMembers(true)

        try {
            signedInUserRepository.loadChurchMembersIfNeeded()
            mapUsersByAlphabeticKey()
        } catch (error: Exception) {
            onErrorOccurred(DonkeyError(error))
        }

        setLoadingChurchMembers(false)
    }

    /**
     * Rebuilt from the current existingGroupMembers, so onGroupMembersUpdated can call it again to
     * drop newly added members.
     */
    private suspend fun mapUsersByAlphabeticKey() {
        setMappingChurchMembers(true)

        churchMembersByAlphabeticalKey = signedInUserRepository.mapUsersByAlphabeticKey(
            getChurchMembersWithoutExistingGroupMembers()
        )

        setMappingChurchMembers(false)
    }

    private suspend fun updateImageIfNeeded(group: Group) {
        val localImage = localImage ?: return
        val imageUri = imageUri ?: return

        photoToFullSizeAndThumbnailFile(localImage, imageUri) { files ->
            groupRepository.updateImage(group, localImage, files.fullSize, files.thumbnail)
        }
    }

    /**
     * The flag is set synchronously here, before the coroutine starts, so a fast second tap
     * returns early instead of submitting twice.
     */
    private fun finishIfPossible() {
        if (isCreatingGroupOrAddingGroupMembers || !getCanFinish()) return
        setCreatingGroupOrAddingGroupMembers(true)

        val group = group

        if (group != null) {
            addGroupMembersAndNavigateBack(group)
        } else {
            createGroupAndNavigateBack()
        }
    }

    /**
     * A new start group may finish with zero selected members; any other case needs at least one.
     */
    private fun getCanFinish(): Boolean {
        return isNewStartGroup() || groupMembers.isNotEmpty()
    }

    /**
     * Search stays disabled until the sectioned map has content and while a submission runs.
     */
    private fun getCanSearch(): Boolean {
        return churchMembersByAlphabeticalKey.isNotEmpty() && !isCreatingGroupOrAddingGroupMembers
    }

    /**
     * The signed-in user and unapproved users are already left out by the repository property;
     * this removes existing members by _id.
     */
    private fun getChurchMembersWithoutExistingGroupMembers(): List<ChurchMember> {
        return signedInUserRepository.churchMembersWithoutSignedInAndUnapprovedUsers.filter { !isExistingGroupMember(it) }
    }

    private fun getHasAddedAllChurchMembers(): Boolean {
        // Compares sizes only. For example, 12 approved church members and 12 existing group
        // members give true.
        return signedInUserRepository.churchMembersWithoutUnapprovedUsers.size == existingGroupMembers.size
    }

    private fun getHasSearchQuery(): Boolean {
        return usersFilter.query.isNotEmpty()
    }

    private fun isExistingGroupMember(churchMember: ChurchMember): Boolean {
        return existingGroupMembers.any { it._id == churchMember._id }
    }

    private fun isGroupMember(user: User): Boolean {
        // Uses list equality on User, whereas isExistingGroupMember matches on _id.
        return groupMembers.contains(user)
    }

    /**
     * Reads the repository's loading state for this group; always false in creation mode.
     */
    private fun isLoadingGroupMembers(): Boolean {
        val group = group ?: return false
        val groupMembersInformation = groupRepository.getGroupMembersInformation(group._id)

        return groupMembersInformation.isLoading
    }

    private fun navigateBackIfPossible() {
        // Back is ignored during a submission. The animation is used only when the screen was
        // presented modally.
        if (!isCreatingGroupOrAddingGroupMembers) {
            view.navigateBack(animated = presentModally)
        }
    }

    private fun navigateToMainPage(group: Group) {
        // Stores the new group's id in the repository before opening the main page on the
        // MY_CHURCH tab with the CLEAR_TOP flag type.
        groupRepository.selectedMyChurchGroupId = group._id
        view.navigateToMainPage(MainParameters(activeTab = MainView.Tab.MY_CHURCH), TransactionType.MODAL_POP, IntentFlagType.CLEAR_TOP)
    }

    private fun setCreatingGroupOrAddingGroupMembers(value: Boolean) {
        isCreatingGroupOrAddingGroupMembers = value
        view.notifyDataChanged()
    }

    private fun setGroupMembers(value: List<ChurchMember>) {
        groupMembers = value
        view.notifyDataChanged()
    }

    private fun setLoadingChurchMembers(value: Boolean) {
        isLoadingChurchMembers = value
        view.notifyDataChanged()
    }

    private fun setMappingChurchMembers(value: Boolean) {
        isMappingChurchMembers = value
        view.notifyDataChanged()
    }
    private fun setSearchResults(value: Map<String, List<ChurchMember>>) {
        searchResults = value
        view.notifyDataChanged()
    }

    /**
     * Every query change replaces the filter and starts a new filtering job.
     */
    private fun setUsersFilter(value: SearchQueryFilter) {
        usersFilter = value
        filterChurchMembers()
    }

    /**
     * Both selecting a church member and deleting a chosen member route here, so one tap adds or
     * removes a member through toggle.
     */
    private fun toggleGroupMemberIfPossible(member: ChurchMember) {
        if (!isCreatingGroupOrAddingGroupMembers) {
            setGroupMembers(groupMembers.toggle(member))
        }
    }

    //region AddGroupMemberView.DataSource
    override fun canFinish(): Boolean {
        return getCanFinish()
    }

    override fun canSearch(): Boolean {
        return getCanSearch()
    }

    override fun churchMembersByAlphabeticKey(): Map<String, List<ChurchMember>> {
        // An empty query shows the full sections; any non-empty query shows only searchResults.
        return if (getHasSearchQuery()) searchResults else churchMembersByAlphabeticalKey
    }

    override fun fileUrl(key: String): GlideUrl? {
        return fileRepository.fileUrl(key)
    }

    override fun groupMembers(): List<ChurchMember> {
        return groupMembers
    }

    override fun hasAddedAllChurchMembers(): Boolean {
        return getHasAddedAllChurchMembers()
    }

    override fun isAddedGroupMember(user: User): Boolean {
        return isGroupMember(user)
    }

    override fun isCreatingGroupOrAddingGroupMembers(): Boolean {
        return isCreatingGroupOrAddingGroupMembers
    }

    override fun isLoading(): Boolean {
        // Shows loading while any of the three loads runs, including the repository's member load
        // for this group.
        return isLoadingChurchMembers || isLoadingGroupMembers() || isMappingChurchMembers
    }

    override fun isModal(): Boolean {
        return presentModally
    }

    override fun isNewStartGroup(): Boolean {
        return group == null && isStart
    }

    override fun isSearching(): Boolean {
        return getHasSearchQuery()
    }

    override fun usersFilter(): SearchQueryFilter {
        return usersFilter
    }
    //endregion

    //region AddGroupMemberView.Delegate
    override fun onBackButtonClicked() {
        navigateBackIfPossible()
    }

    override fun onChurchMemberSelected(churchMember: ChurchMember) {
        toggleGroupMemberIfPossible(churchMember)
    }

    override fun onDeleteGroupMemberSelected(churchMember: ChurchMember) {
        toggleGroupMemberIfPossible(churchMember)
    }

    override fun onFinishButtonClicked() {
        finishIfPossible()
    }

    override fun onSearchQueryChanged(query: String) {
        // A new SearchQueryFilter is created on each change; filterChurchMembers relies on this
        // identity to drop stale results.
        setUsersFilter(SearchQueryFilter(query))
    }
    //endregion

    //region DonkeyController
    override fun onViewCreate() {
        super.onViewCreate()

        // Registered before the loads start so that member updates from loadGroupMembers arrive
        // here; removed in onViewDestroy.
        groupRepository.addObserver(this)

        loadUsersIfNeeded()
        loadGroupMembers()
    }

    override fun onViewDestroy() {
        super.onViewDestroy()

        groupRepository.removeObserver(this)
    }

    override fun onViewRestore(savedState: BetterBundle) {
        super.onViewRestore(savedState)

        val bundle = savedState.bundle

        // The group is stored as JSON
        group = if (bundle.containsKey(GROUP_KEY)) {
            bundle.getString(GROUP_KEY, null)?.let { json ->
                try {
                    moshi.adapter(Group::class.java).fromJson(json)
                } catch (error: Exception) {
                    error.printStackTrace()
                    throw error
                }
            }
        } else {
            null
        }

        if (group == null) {
            // In creation mode the name is read back with a non-null cast, which assumes
            // onViewSave stored it.
            name = bundle.get(NAME_KEY) as String
        }
    }

    override fun onViewSave(state: BetterBundle) {
        super.onViewSave(state)

        val bundle = state.bundle

        // Typed as Any? so the Parcelable branch compiles. Otherwise the group is written as Moshi
        // JSON, the form onViewRestore parses.
        when (val group: Any? = group) {
            null -> bundle.remove(GROUP_KEY)
            is Parcelable -> bundle.putParcelable(GROUP_KEY, group)
            else -> bundle.putString(GROUP_KEY, moshi.adapter(Group::class.java).toJson(group as Group))
        }

        if (group == null) {
            // Only creation mode needs the name, matching the null-group check in onViewRestore.
            state.bundle.putCharSequence(NAME_KEY, name)
        }
    }
    //endregion

    //region GroupRepository.Observer
    override fun onGroupMembersUpdated(groupId: String, groupMembers: List<GroupMember>) {
        // Ignores updates for other groups, and all updates while no group is set.
        if (groupId != group?._id) return

        // Sets the existing members, which refreshes the view, and then rebuilds the map so newly
        // added members leave the picker.
        launchWithSupervisorScope {
            existingGroupMembers = groupMembers
            mapUsersByAlphabeticKey()
        }
    }

    override fun onIsLoadingGroupMembersUpdated(groupId: String, isLoading: Boolean) {
        // Refreshes for any group; isLoading then recomputes the state for this group only.
        view.notifyDataChanged()
    }
    //endregion
}
