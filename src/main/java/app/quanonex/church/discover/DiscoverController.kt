/*
 * Drives a screen listing groups the user can discover and join, acting as its data source, its
 * delegate and a listener on the group repository. On every resume it loads the general and
 * discover group lists side by side. Search text re-filters the repository's discover list into
 * searchResults, and the setters of isLoading and searchResults trigger the view refresh. The
 * access button either opens the group on the timeline or requests or withdraws access. Repository
 * callbacks re-filter the list, or navigate when a group is added; the observer is registered only
 * between view create and destroy.
 */
package app.quanonex.church.discover

import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.donkey.InformationMessageType
import app.quanonex.church.group.detail.GroupDetailController
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.Group
import app.quanonex.church.model.GroupMemberState
import app.quanonex.church.model.PostContentType
import app.quanonex.church.model.SearchQueryFilter
import app.quanonex.church.model.isApprovedMember
import app.quanonex.church.model.isPendingMember
import app.quanonex.church.model.isStart
import app.quanonex.church.post.creatoredit.CreateOrEditPostController
import app.quanonex.church.repository.FileRepository
import app.quanonex.church.repository.GroupRepository
import app.quanonex.church.repository.SessionRepositorySubject
import app.quanonex.church.share.ShareUrlBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class DiscoverController(
    val view: DiscoverView,
    private val shareUrlBuilder: ShareUrlBuilder,
    val groupRepository: GroupRepository,
    private val fileRepository: FileRepository,
    sessionRepositorySubject: SessionRepositorySubject,
) : DonkeyController(view, sessionRepositorySubject), DiscoverView.DataSource, DiscoverView.Delegate, GroupRepository.Observer {

    // State

    private val groups: List<Group>
        get() = groupRepository.groupsToDiscover
    /**
     * Any non-empty query counts, including one made only of spaces.
     */
    private val hasSearchQuery: Boolean
        get() = groupsFilter.query.isNotEmpty()

    /**
     * Starts true only if the repository holds no discover groups when this controller is built;
     * each assignment refreshes the view.
     */
    private var isLoading: Boolean = groups.isEmpty()
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    /**
     * Each assignment re-filters, even when the query is unchanged, since the setter does not
     * compare values.
     */
    private var groupsFilter: SearchQueryFilter = SearchQueryFilter()
        set(value) {
            field = value
            filterGroups()
        }

    /**
     * Read by groupsToDiscover only while a query is present; an empty query shows the full list.
     */
    private var searchResults: List<Group> = listOf()
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    /**
     * Wired at construction so the view can ask for data and report clicks before any lifecycle
     * callback runs.
     */
    init {
        view.dataSource = this
        view.delegate = this
    }

    // Android

    override fun onViewCreate() {
        super.onViewCreate()
        // Registered here and removed in onViewDestroy, so repository updates reach this
        // controller only while its view exists.
        groupRepository.addObserver(this)
    }

    override fun onViewDestroy() {
        super.onViewDestroy()
        groupRepository.removeObserver(this)
    }

    override fun onViewResume() {
        super.onViewResume()
        // Reloads on every resume, not only the first, so returning to the screen refreshes the
        // lists.
        loadGroupsToDiscover()
    }

    // Business logic

    private fun filterGroups() = launchWithSupervisorScope(Dispatchers.Main) {
        // Filters the repository list as it stands when the coroutine runs, not when the query
        // changed.
        searchResults = groupsFilter.applyToGroups(groups)
    }

    suspend fun loadGroupsIfNeeded() {
        // Only an empty list triggers a load; the repository's own check decides whether that load
        // happens.
        if (groupRepository.groupsWithoutMyChurch.isEmpty()) {
            groupRepository.loadGroupsIfAllowed()
        }
    }

    private fun loadGroupsToDiscover() = launchWithSupervisorScope(Dispatchers.Main) {
        isLoading = true
        try {
            // Both loads run concurrently; any exception rethrown by await lands in the catch, and
            // isLoading is cleared afterwards either way.
            val deferredGroups = async { loadGroupsIfNeeded() }
            val deferredDiscoverGroups = async { groupRepository.loadGroupsToDiscover() }
            deferredGroups.await()
            deferredDiscoverGroups.await()
        } catch (exception: Exception) {
            onErrorOccurred(DonkeyError(exception))
        }
        isLoading = false
    }

    private fun requestAccessOrWithdrawAccessRequest(group: Group) = launchWithSupervisorScope(Dispatchers.Main) {
        try {
            if (group.isPendingMember()) {
                groupRepository.withdrawAccessRequest(group._id)
                view.notifyInformationMessage(InformationMessageType.GROUP_ACCESS_REQUEST_WITHDRAWN, group.name)
            } else {
                groupRepository.requestAccess(group._id)
                // A request to an isStart group is reported as joining it right away rather than
                // as a pending request.
                val type = if (group.isStart()) {
                    InformationMessageType.ADDED_TO_GROUP
                } else {
                    InformationMessageType.GROUP_ACCESS_REQUESTED
                }
                view.notifyInformationMessage(type, group.name)
            }
        } catch (exception: Exception) {
            onErrorOccurred(DonkeyError(exception))
        }
    }

    private fun accessButtonClicked(group: Group) {
        // An approved member goes to the group on the timeline. Every other case toggles the
        // access request.
        if (group.isApprovedMember()) {
            navigateToGroupOnTimeline(group._id)
        } else {
            requestAccessOrWithdrawAccessRequest(group)
        }
    }

    // Navigation

    private fun navigateToCreatePostPage(group: Group) {
        // The cast requires the page to supply a CreateOrEditPostController; the group and content
        // type are set in the callback that configures it.
        view.navigateToCreatePostPage { controller ->
            controller as CreateOrEditPostController
            controller.group = group
            controller.contentType = PostContentType.DISCOVER_GROUPS
        }
    }

    private fun navigateToGroupDetailsPage(group: Group) {
        view.navigateToGroupDetailsPage { controller ->
            controller as GroupDetailController
            // Lets the detail page offer the same jump to the timeline as the access button.
            controller.canGoToGroupOnTimeline = true
            controller.group = group
        }
    }

    private fun navigateToGroupOnTimeline(groupId: String) {
        // The selection is stored before leaving, so a screen that reads selectedMyChurchGroupId
        // after navigateBack sees this group.
        groupRepository.selectedMyChurchGroupId = groupId
        view.navigateBack()
    }

    // Data source

    override fun shareDiscoverGroupsUrl(): String {
        return shareUrlBuilder.discoverGroupsUrl()
    }

    override fun fileUrl(key: String) = fileRepository.fileUrl(key)

    override fun groupsToDiscover(): List<Group> {
        // For example, query "ab" returns the filtered searchResults, while an empty query returns
        // every discover group.
        return if (hasSearchQuery) searchResults else groups
    }

    override fun groupsWithPermissionToCreatePosts(): List<Group> {
        return groupRepository.getGroupsWithPermissionToCreatePosts()
    }

    override fun hasSearchQuery(): Boolean {
        return hasSearchQuery
    }

    override fun isAlreadyMemberOfAllGroups(): Boolean {
        // An empty discover list, including one not loaded yet, is read as membership in every
        // group.
        return groups.isEmpty()
    }

    override fun isLoading(): Boolean {
        return isLoading
    }

    override fun isUpdating(group: Group): Boolean {
        return groupRepository.isRequestingOrWithdrawingAccess(group)
    }

    // Delegate

    override fun onAccessButtonClicked(group: Group) {
        accessButtonClicked(group)
    }

    override fun onBackButtonClicked() {
        view.navigateBack()
    }

    override fun onCreateGroupButtonClicked() {
        view.navigateToCreateGroupPage()
    }

    override fun onGroupButtonClicked(group: Group) {
        navigateToGroupDetailsPage(group)
    }

    override fun onRefreshGroups() {
        loadGroupsToDiscover()
    }

    override fun onSearchQueryChanged(query: String) {
        groupsFilter = SearchQueryFilter(query)
    }

    override fun onShareDiscoverGroupsInGroupClicked(group: Group) {
        navigateToCreatePostPage(group)
    }

    // Observer

    override fun onGroupsUpdated(
        oldGroups: List<Group>,
        newGroups: List<Group>,
        action: GroupRepository.GroupAction
    ) {
        if (action == GroupRepository.GroupAction.ADDED) {
            (newGroups - oldGroups).firstOrNull()?._id?.let {
                navigateToGroupOnTimeline(it)
            }
        }
    }

    override fun onIsRequestingOrWithdrawingAccessUpdated(
        groupId: String,
        isRequesting: Boolean,
        state: GroupMemberState?
    ) {
        // Re-running the filter reassigns searchResults, which refreshes the view so rows show the
        // new updating state; the parameters are not needed for that.
        filterGroups()
    }

}
