/*
 * Drives a calendar screen by serving groups, the selected group and per-group event data to the
 * view, and by turning its clicks into navigation to the create-or-edit, event detail and group
 * detail pages. The selected group's id lives in groupRepository.selectedCalendarGroupId. It is
 * checked against the current group list each time the view appears or resumes and each time
 * groups change, and replaced by a default if it is missing. Repository observers are registered
 * on appear and removed on disappear. Event and group loads run on Dispatchers.IO, and event-load
 * errors go to onErrorOccurred.
 */
package app.quanonex.church.main.calendar

import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.datetime.toEventDetailStyleString
import app.quanonex.church.common.extension.donkey.homeGroup
import app.quanonex.church.common.extension.donkey.myChurchGroup
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.donkey.InformationMessageType
import app.quanonex.church.group.detail.GroupDetailController
import app.quanonex.church.main.calendar.createoredit.CreateOrEditEventController
import app.quanonex.church.main.calendar.detail.EventDetailController
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.Event
import app.quanonex.church.model.EventsInformation
import app.quanonex.church.model.Group
import app.quanonex.church.model.GroupMember
import app.quanonex.church.model.GroupMemberState
import app.quanonex.church.model.SignedInUser
import app.quanonex.church.model.User
import app.quanonex.church.model.isHome
import app.quanonex.church.model.isMyChurch
import app.quanonex.church.repository.EventRepository
import app.quanonex.church.repository.FileRepository
import app.quanonex.church.repository.GroupRepository
import app.quanonex.church.repository.SessionRepositorySubject
import app.quanonex.church.repository.SignedInUserRepository
import kotlinx.coroutines.Dispatchers

class CalendarController(
    val view: CalendarView,
    private val signedInUserRepository: SignedInUserRepository,
    private val groupRepository: GroupRepository,
    private val eventRepository: EventRepository,
    private val fileRepository: FileRepository,
    sessionRepositorySubject: SessionRepositorySubject
) : DonkeyController(view, sessionRepositorySubject),
    CalendarView.DataSource,
    CalendarView.Delegate,
    CreateOrEditEventController.Delegate,
    GroupDetailController.Delegate,
    EventDetailController.Delegate,
    SignedInUserRepository.Observer,
    GroupRepository.Observer,
    EventRepository.Observer {

    /// Internal
    private var forceRefreshData = false

    /// Setup
    init {
        // Wired in init so the view can query and notify this controller before any appear
        // callback runs.
        view.dataSource = this
        view.delegate = this
    }

    /// Private
    private fun loadEvents(group: Group, refresh: Boolean = false) {
        // Any exception from the repository is wrapped in a DonkeyError rather than escaping the
        // coroutine, and the pdfUri callback is passed straight through to the view.
        launchWithSupervisorScope(Dispatchers.IO) { try {
            eventRepository.loadEventsIfNeeded(group = group, refresh = refresh, pdfUri = { pdf ->
                view.pdfUri(pdf)
            })
        } catch (e: Exception) {
            onErrorOccurred(DonkeyError(e))
        } }
    }

    /**
     * forceRefreshData is set before the group load so that the onGroupsUpdated pass it triggers
     * forces an event reload; that pass then clears the flag.
     */
    private fun refreshAllGroups(forceRefresh: Boolean = false, groupId: String? = null) {
        // The optional groupId is stored only after loadGroupsIfAllowed returns.
        launchWithSupervisorScope(Dispatchers.IO) { forceRefreshData = forceRefresh; groupRepository.loadGroupsIfAllowed() ; groupId?.let { setSelectedGroupId(it)} }
    }

    private fun eventCreatedOrUpdated(event: Event, isUpdate: Boolean) {
        // refresh = true reloads the currently selected group even if it has already fetched
        // events.
        this.selectedGroup?.let { loadEvents(group = it, refresh = true) }
        if (!isUpdate) {
            // Only creation shows a message, carrying the event's start date in the event-detail
            // format; updates stay silent.
            view.notifyInformationMessage(InformationMessageType.EVENT_SUCCESSFULLY_CREATED, event.start.toLocalDate().toEventDetailStyleString())
        }
    }

    /// Computed
    private val canSeeGroups get() =
        signedInUserRepository.signedInUser?.canSeeGroups ?: false

    /**
     * With exactly one group besides My Church, the default is the home group in that list;
     * otherwise it is the My Church group. The result can be null.
     */
    private val defaultSelectedGroup: Group? get() =
        if (hasOnlyOneGroup) groups.homeGroup else myChurchGroup

    /**
     * When only one real group exists, My Church is left out of the list entirely, so its id can
     * no longer count as available.
     */
    private val groups get() =
        if (hasOnlyOneGroup) groupsWithoutMyChurch else groupRepository.groupsWithMyChurch

    private val groupsWithoutMyChurch get() =
        groupRepository.groupsWithoutMyChurch

    private val hasOnlyOneGroup get() =
        groupsWithoutMyChurch.size == 1

    private val hasPermissionToCreateEventsInAtLeastOneGroup get() =
        groupsWithoutMyChurch.any { it.canCreateEvents }

    private val myChurchGroup get() =
        groups.myChurchGroup

    /**
     * Null when no id is stored or the stored id matches no group in the current list.
     */
    private val selectedGroup: Group? get() =
        groups.firstOrNull { it._id == selectedGroupId }

    private val selectedGroupId get() =
        groupRepository.selectedCalendarGroupId

    /// Functions
    private fun isGroupIdStillAvailable(groupId: String) =
        groups.map { it._id }.contains(groupId)

    private fun navigateToCreateEventPageIfPossible() {
        // Does nothing without a selection; if the selection is My Church, the lookup below finds
        // nothing and the create page receives a null group.
        val selectedGroup = selectedGroup ?: return
        val group = groupsWithoutMyChurch.firstOrNull { it._id == selectedGroup._id }
        view.navigateToCreateOrEditEventPage{ controller ->
            controller as CreateOrEditEventController
            controller.delegate = this
            controller.group = group
        }
    }

    private fun navigateToEventDetailPageIfPossible(event: Event) {
        // Navigation is skipped when the event's group is not in the current list.
        val group = groups.firstOrNull { it._id == event.groupId } ?: return
        view.navigateToEventDetailPage { controller ->
            controller as EventDetailController
            controller.delegate = this
            controller.event = event
            controller.group = group
        }
    }

    private fun navigateToGroupDetailPageIfPossible(group: Group) {
        // My Church and home groups have no detail page to open.
        if (group.isMyChurch() || group.isHome()) return
        view.navigateToGroupDetailPage{ controller ->
            controller as GroupDetailController
            controller.delegate = this
            controller.group = group
        }
    }

    private fun setSelectedGroupId(value: String?) {
        groupRepository.selectedCalendarGroupId = value
    }

    /**
     * The explicit argument wins over the stored id. For example, if the stored id is "g2" but g2
     * has left the list, the default group's id is stored instead, possibly null, and the view is
     * redrawn either way.
     */
    private fun updateSelectedGroupId(groupId: String? = null) {
        var selectedGroupId = groupId ?: selectedGroupId
        if (selectedGroupId == null || !isGroupIdStillAvailable(groupId = selectedGroupId)) { selectedGroupId = defaultSelectedGroup?._id }
        setSelectedGroupId(selectedGroupId)
        view.notifyDataChanged()
    }

    private fun updateSelectedGroupIdAndLoadEventsIfNeeded(groupId: String? = null) {
        updateSelectedGroupId(groupId)
        val selectedGroup = selectedGroup ?: return
        val hasEvents = eventsInformation(group = selectedGroup).hasFetchedAtLeastOneTime
        // If not forced and already fetched, the view only redraws. Otherwise events load, with
        // refresh true only when forced and already fetched, so a group's first fetch never uses
        // refresh.
        if (!forceRefreshData && hasEvents) view.notifyDataChanged() else loadEvents(group = selectedGroup, refresh = hasEvents && forceRefreshData)
        // Cleared after every pass, even when no group is selected past this point... only when a
        // group is selected, since a null selection returns above and leaves the flag set.
        forceRefreshData = false
    }

    /// CalendarView.DataSource
    override fun canCreateEvents(group: Group): Boolean =
        hasPermissionToCreateEventsInAtLeastOneGroup && group.canCreateEvents

    override fun canSeeGroups(): Boolean =
        canSeeGroups

    override fun eventsInformation(group: Group): EventsInformation =
        eventRepository.getEventsInformation(groupId = group._id)

    override fun fileUrl(key: String?) =
        fileRepository.fileUrl(key = key)

    override fun group(groupId: String): Group? =
        groups.find { it._id == groupId }

    override fun groups(): List<Group> =
        groups

    override fun isLoadingGroups(): Boolean =
        groupRepository.isLoadingGroups

    override fun myChurchGroup(): Group? =
        myChurchGroup

    override fun selectedGroup(): Group? =
        selectedGroup

    /// CalendarView.Delegate
    override fun onCreateEventButtonClicked() {
        navigateToCreateEventPageIfPossible()
    }

    override fun onEventSelected(event: Event) {
        navigateToEventDetailPageIfPossible(event = event)
    }

    override fun onGroupSelected(group: Group) {
        updateSelectedGroupIdAndLoadEventsIfNeeded(group._id)
    }

    override fun onGroupTitleOrImageClicked(group: Group) {
        navigateToGroupDetailPageIfPossible(group = group)
    }

    override fun onLoadMoreEvents(group: Group) {
        // Called without refresh, so loadEventsIfNeeded decides whether more events are fetched.
        loadEvents(group = group)
    }

    override fun onRefreshEvents(group: Group) {
        // The group argument is unused; all groups reload and the selected group's events are then
        // force-refreshed through onGroupsUpdated.
        refreshAllGroups(forceRefresh = true)
    }

    /// CreateOrEditEventController.Delegate
    override fun onEventCreated(controller: CreateOrEditEventController, event: Event) {
        // Selects the new event's group first, so the reload in eventCreatedOrUpdated targets that
        // group when it is available.
        updateSelectedGroupId(groupId = event.groupId)
        eventCreatedOrUpdated(event = event, isUpdate = false)
    }

    override fun onEventUpdated(controller: CreateOrEditEventController, oldEvent: Event, updatedEvent: Event) {
        // Forwards to the default declared in CreateOrEditEventController.Delegate, so edits made
        // from that page trigger no reload here.
        super<CreateOrEditEventController.Delegate>.onEventUpdated(controller, oldEvent, updatedEvent)
    }

    /// EventDetailController.Delegate
    override fun onEventUpdated(controller: EventDetailController, oldEvent: Event, updatedEvent: Event) {
        // Edits from the detail page reload the selected group's events without showing a message.
        eventCreatedOrUpdated(event = updatedEvent, isUpdate = true)
    }

    /// GroupDetailController.Delegate
    override fun onGroupDeleted(group: Group) {
        super.onGroupDeleted(group)
    }

    override fun onGroupLeft(group: Group) {
        super.onGroupLeft(group)
    }

    override fun onGroupUpdated(group: Group) {
        view.notifyDataChanged()
    }

    /// SignedInUserRepository.Observer
    override fun onSignedInUserUpdated(user: SignedInUser) {
        view.notifyDataChanged()
    }

    override fun onUsersUpdated(users: List<User>) {
        super.onUsersUpdated(users)
    }

    /// DonkeyController
    override fun onViewAppear() {
        super.onViewAppear()
        // Observers are registered before the selection pass so repository changes it causes are
        // received.
        signedInUserRepository.addObserver(observer = this)
        groupRepository.addObserver(observer = this)
        eventRepository.addObserver(observer = this)
        // Validates the stored selection and loads events on first display.
        updateSelectedGroupIdAndLoadEventsIfNeeded()
    }

    override fun onViewDisappear() {
        super.onViewDisappear()
        // After removal, repository changes no longer reach this controller while it is hidden.
        signedInUserRepository.removeObserver(observer = this)
        groupRepository.removeObserver(observer = this)
        eventRepository.removeObserver(observer = this)
    }

    override fun onViewResume() {
        super.onViewResume()
        // Re-checks the selection on resume, since groups may have changed while no observer was
        // registered.
        updateSelectedGroupIdAndLoadEventsIfNeeded()
    }

    /// EventRepository.Observer & GroupRepository.Observer
    override fun onEventsUpdated(groupId: String, events: List<Event>) {
        // Uses the narrower events notification rather than a full data refresh.
        view.notifyEventsUpdated()
    }

    override fun onGroupMembersUpdated(groupId: String, groupMembers: List<GroupMember>) {
        super.onGroupMembersUpdated(groupId, groupMembers)
    }

    override fun onGroupsUpdated(oldGroups: List<Group>, newGroups: List<Group>, action: GroupRepository.GroupAction) {
        // Any change to the group list re-runs selection, so a removed group's id is replaced by
        // the default.
        updateSelectedGroupIdAndLoadEventsIfNeeded()
    }

    override fun onIsLoadingGroupMembersUpdated(groupId: String, isLoadingGroupMembers: Boolean) {
        super.onIsLoadingGroupMembersUpdated(groupId, isLoadingGroupMembers)
    }

    override fun onIsLoadingGroupsUpdated(user: User, isLoadingGroups: Boolean) {
        // Redrawn so the view can reflect isLoadingGroups.
        view.notifyDataChanged()
    }

    override fun onIsRequestingOrWithdrawingAccessUpdated(groupId: String, isRequestingOrWithdrawingAccess: Boolean, state: GroupMemberState?) {
        super.onIsRequestingOrWithdrawingAccessUpdated(groupId, isRequestingOrWithdrawingAccess, state)
    }

    override fun onNumberOfUnreadPostsUpdated() {
        super.onNumberOfUnreadPostsUpdated()
    }
}
