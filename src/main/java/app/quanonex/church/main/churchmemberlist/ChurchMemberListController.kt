/*
 * Drives the church member list screen as the view's data source and delegate, turning taps into
 * repository calls and keeping derived lists of approved and unapproved members. Loading members
 * from SignedInUserRepository leads to grouping the approved ones alphabetically. That grouping
 * re-runs the search filter, and each step notifies the view so it re-reads the getters at the
 * bottom. The controller observes the repository between appear and disappear, regrouping on each
 * user update. While the query is non-empty, the getters return filtered copies instead of the
 * grouped map and the unapproved list.
 */
package app.quanonex.church.main.churchmemberlist

import android.content.res.Resources

import app.quanonex.church.R
import app.quanonex.church.api.ForbiddenException
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.deeplink.DeepLinkRepository
import app.quanonex.church.deeplink.UserRegisteredNotification
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.model.Church
import app.quanonex.church.model.ChurchMember
import app.quanonex.church.model.Denomination
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.SearchQueryFilter
import app.quanonex.church.model.SignedInUser
import app.quanonex.church.model.User
import app.quanonex.church.repository.FileRepository
import app.quanonex.church.repository.SessionRepositorySubject
import app.quanonex.church.repository.SignedInUserRepository
import app.quanonex.church.user.detail.UserDetailController

/**
 * The church is used only for its denomination, and init makes this instance both the view's data
 * source and its delegate.
 */
class ChurchMemberListController(private val view: ChurchMemberListView,
                                 private val signedInUserRepository: SignedInUserRepository,
                                 private val fileRepository: FileRepository,
                                 private val deepLinkRepository: DeepLinkRepository,
                                 private val church: Church,
                                 private val resources: Resources,
                                 sessionRepositorySubject: SessionRepositorySubject) :
        DonkeyController(view, sessionRepositorySubject),
        ChurchMemberListView.DataSource,
        ChurchMemberListView.Delegate,
        SignedInUserRepository.Observer {

    /**
     * Throws if no user is signed in, so every permission check below assumes a signed-in user
     * exists when it runs.
     */
    private val signedInUser get() = signedInUserRepository.signedInUser!!
    private val churchMembers get() = signedInUserRepository.churchMembers

    /**
     * Each assignment notifies the view; loadChurchMembersIfAllowed sets it true before the
     * request and false afterwards, including when the request failed.
     */
    private var loading = false
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    private var activeTab = ChurchMemberListView.ChurchMemberTab.APPROVED_CHURCH_MEMBER_LIST
        set(value) {
            field = value
            view.notifyDataChanged()
        }
    private val canApproveOrDenyChurchMembers get() = signedInUser.canApproveOrDenyChurchMembers
    /**
     * Search stays usable during a reload once members are cached: loading true with 5 members
     * gives true, but loading true with none gives false.
     */
    private val canSearch get() = canSeeChurchMembers && (!loading || hasChurchMembers)
    private val canSeeChurchMembers get() = signedInUser.canSeeChurchMembers

    // Approved members
    private val approvedChurchMembers get() = churchMembers.filter(ChurchMember::isApproved)

    // Approved members grouped by alphabetical key
    private var approvedChurchMembersByAlphabeticalKey: Map<String, List<ChurchMember>> = emptyMap()
        set(value) {
            field = value
            view.notifyDataChanged()
        }
    // Approved member search results, grouped under a single search results key
    private var approvedChurchMemberSearchResults: Map<String, List<ChurchMember>> = emptyMap()

    // Unapproved members
    private val unapprovedChurchMembers get() = churchMembers.filterNot(ChurchMember::isApproved)
    // Unapproved member search results
    private var unapprovedChurchMemberSearchResults: List<ChurchMember> = emptyList()

    private val hasChurchMembers get() = churchMembers.isNotEmpty()
    /**
     * An empty query makes the getters return unfiltered data, and any non-empty string switches
     * them to search results.
     */
    private val hasSearchQuery get() = usersFilter.query.isNotEmpty()

    /**
     * Every assignment re-runs filterChurchMembers, even when the new query equals the previous
     * one.
     */
    private var usersFilter: SearchQueryFilter = SearchQueryFilter()
        set(value) {
            field = value
            filterChurchMembers()
        }

    init {
        view.dataSource = this
        view.delegate = this
    }

    override fun onTabSelected(churchMemberTab: ChurchMemberListView.ChurchMemberTab) {
        activeTab = churchMemberTab
    }

    override fun onRefreshChurchMembers() {
        loadChurchMembersIfAllowed()
    }

    override fun onApproveChurchMemberButtonClicked(churchMember: ChurchMember) {
        approveChurchMember(churchMember)
    }

    override fun onDenyChurchMemberButtonClicked(churchMember: ChurchMember) {
        denyChurchMemberIfConfirmed(churchMember)
    }

    override fun onChurchMemberSelected(churchMember: ChurchMember) {
        navigateToUserDetailPage(churchMember)
    }

    override fun onDeleteChurchMemberButtonClicked(churchMember: ChurchMember) {
        deleteChurchMember(churchMember)
    }

    override fun onSearchQueryChanged(query: String) {
        usersFilter = SearchQueryFilter(query)
    }

    override fun onViewResume() {
        super.onViewResume()

        // Loads only when nothing is cached, so resuming with members keeps the current list
        // without a new request.
        if (!hasChurchMembers) {
            loadChurchMembersIfAllowed()
        }

        view.notifyDataChanged()
    }

    override fun onViewAppear() {
        super.onViewAppear()

        signedInUserRepository.addObserver(this)

        // A user-registered deep link opens the pending-approval tab and is cleared, so it is
        // acted on once.
        if (deepLinkRepository.deepLink is UserRegisteredNotification) {
            activeTab = ChurchMemberListView.ChurchMemberTab.UNAPPROVED_CHURCH_MEMBER_LIST
            deepLinkRepository.deepLink = null
        }

        when {
            // Users who can approve or deny reload on every appear, and others reload only when
            // nothing is cached; a reload also regroups, so the second branch is needed only when
            // no reload happens.
            !hasChurchMembers || canApproveOrDenyChurchMembers -> loadChurchMembersIfAllowed()
            // Re-map the already loaded members without reloading them.
            hasChurchMembers -> launchWithSupervisorScope {
                mapUsersByAlphabeticKey()
            }
        }
    }

    override fun onViewDisappear() {
        super.onViewDisappear()

        signedInUserRepository.removeObserver(this)
    }

    override fun onSignedInUserUpdated(user: SignedInUser) {
        view.notifyDataChanged()

        // Covers a user update arriving while the list is empty: loading is retried, which matters
        // when the permission check failed earlier.
        if (churchMembers.isEmpty()) {
            loadChurchMembersIfAllowed()
        }
    }

    override fun onUsersUpdated(users: List<User>) {
        // The users argument is not read, and regrouping uses the repository's current church
        // members instead.
        launchWithSupervisorScope {
            mapUsersByAlphabeticKey()
        }
    }

    // IMPLEMENTATION

    private fun approveChurchMember(churchMember: ChurchMember) = launchWithSupervisorScope {
        try {
            signedInUserRepository.approveChurchMember(churchMember)
        } catch (exception: Exception) {
            onErrorOccurred(DonkeyError(exception))
        }
    }

    private fun deleteChurchMember(churchMember: ChurchMember) = launchWithSupervisorScope {
        // Returns without deleting when the confirmation is declined; errors from the delete call
        // are reported, not rethrown.
        if (!view.confirmDeleteChurchMember(churchMember)) return@launchWithSupervisorScope

        try {
            signedInUserRepository.deleteChurchMember(churchMember)
        } catch (exception: Exception) {
            onErrorOccurred(DonkeyError(exception))
        }
    }

    /**
     * Denial is confirmed like deletion, whereas approveChurchMember acts without asking.
     */
    private fun denyChurchMemberIfConfirmed(churchMember: ChurchMember) = launchWithSupervisorScope {
        if (!view.confirmDenyChurchMember()) return@launchWithSupervisorScope

        try {
            signedInUserRepository.denyChurchMember(churchMember)
        } catch (exception: Exception) {
            onErrorOccurred(DonkeyError(exception))
        }
    }

    private fun navigateToUserDetailPage(churchMember: ChurchMember) {
        // The callback casts the controller to UserDetailController and hands it the selected
        // member, so a different controller type would throw here.
        view.navigateToUserDetailPage { controller ->
            (controller as UserDetailController).user = churchMember
        }
    }

    private suspend fun mapUsersByAlphabeticKey() {
        // Storing the groups notifies the view, and filterChurchMembers then rebuilds search
        // results from the new groups, so the two always come from the same member list.
        val usersByAlphabeticKey = signedInUserRepository.mapUsersByAlphabeticKey(approvedChurchMembers)
        approvedChurchMembersByAlphabeticalKey = usersByAlphabeticKey
        filterChurchMembers()
    }

    /**
     * Without permission it only refreshes the view and never sets loading.
     */
    private fun loadChurchMembersIfAllowed() = launchWithSupervisorScope {
        if (!canSeeChurchMembers) {
            view.notifyDataChanged()
            return@launchWithSupervisorScope
        }

        loading = true
        try {
            signedInUserRepository.loadChurchMembers()
            mapUsersByAlphabeticKey()
        } catch (e: Exception) {
            // A ForbiddenException is dropped without reporting, and other failures go to
            // onErrorOccurred; in both cases loading is reset below.
            if (e !is ForbiddenException) {
                onErrorOccurred(DonkeyError(e))
            }
        }
        loading = false
    }

    private fun filterChurchMembers() = launchWithSupervisorScope {
        // The groups are flattened into one list under a single key titled by the search_results
        // string, e.g. groups A with two members and B with one become one list of three before
        // applyTo filters it.
        approvedChurchMemberSearchResults = mapOf(resources.getString(R.string.search_results) to usersFilter.applyTo(approvedChurchMembersByAlphabeticalKey.values.flatten()))
        // Unapproved results filter the live repository list, not a stored copy.
        unapprovedChurchMemberSearchResults = usersFilter.applyTo(unapprovedChurchMembers)
        view.notifyDataChanged()
    }

    // OVERRIDES

    override fun activeTab(): ChurchMemberListView.ChurchMemberTab = activeTab
    /**
     * Chooses by the current query, so clearing the search shows the stored groups again without
     * recomputing them.
     */
    override fun approvedChurchMembersByAlphabeticKey(): Map<String, List<ChurchMember>> = if (hasSearchQuery) approvedChurchMemberSearchResults else approvedChurchMembersByAlphabeticalKey
    override fun canApproveOrDenyChurchMembers(): Boolean = canApproveOrDenyChurchMembers
    override fun canSearch(): Boolean = canSearch
    override fun canSeeChurchMembers(): Boolean = canSeeChurchMembers
    override fun denomination(): Denomination = church.denomination
    override fun isLoading(): Boolean = loading
    /**
     * Outside a search this re-filters the repository list on each call, so it reflects the latest
     * approvals and deletions.
     */
    override fun unapprovedChurchMembers(): List<ChurchMember> = if (hasSearchQuery) unapprovedChurchMemberSearchResults else unapprovedChurchMembers
    override fun usersFilter(): SearchQueryFilter = usersFilter
    override fun fileUrl(key: String) = fileRepository.fileUrl(key)
}
