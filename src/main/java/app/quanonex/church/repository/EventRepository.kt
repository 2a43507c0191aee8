package app.quanonex.church.repository

import android.net.Uri
import app.quanonex.church.api.LocalPdfFile
import app.quanonex.church.api.event.EventApi
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.datetime.getIsoString
import app.quanonex.church.common.extension.datetime.now
import app.quanonex.church.model.Event
import app.quanonex.church.model.EventsInformation
import app.quanonex.church.model.Group
import app.quanonex.church.model.RemotePdf
import app.quanonex.church.model.createSectionEvent
import app.quanonex.church.model.hasFetchedAllEvents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.withContext
import org.joda.time.DateTime

class EventRepository(internal val eventApi: EventApi, private val session: Session) :
    EventRepositorySubject, SessionRepository.Observer, GroupRepository.Observer,
    CoroutineScope by MainScope() {

    /**
     * A new immutable set is assigned on each change, so a forEach over observers keeps working on
     * the set it started with. Adding the same observer twice has no effect.
     */
    private var observers = setOf<EventRepository.Observer>()

    internal var eventsInformationByGroupId = mapOf<String, EventsInformation>()

    // Public

    // - Observers

    override fun addObserver(observer: EventRepository.Observer) {
        observers += observer
    }

    override fun removeObserver(observer: EventRepository.Observer) {
        observers -= observer
    }

    // - CRUD

    /**
     * Will load all upcoming events or events after given [EventsInformation.nextEventStart]
     * if events of given [group] are not loading and not had already fetched all events
     * (or when refreshing). Will call [EventRepository.Observer.onEventsUpdated]
     * immediately with the current list of events and at the end with the new list of events when
     * the loading is done.
     */
    suspend fun loadEventsIfNeeded(
        group: Group,
        refresh: Boolean,
        pdfUri: (RemotePdf) -> Uri?
    ) {
        session.withAccessToken {
            val eventsInformation = getEventsInformation(group._id)

            // Taken from the snapshot read above, so later map changes are not seen here.
            val hasAlreadyFetchedAllEvents = eventsInformation.hasFetchedAllEvents
            val currentEvents = eventsInformation.events
            val currentNextEventStart = eventsInformation.nextEventStart

            val isLoading = eventsInformation.isLoading

            // Returns early while a load for this group is running, and also once all events are
            // fetched unless this is a refresh, so repeated calls do not page past the end.
            if (isLoading || (!refresh && hasAlreadyFetchedAllEvents)) {
                return@withAccessToken
            }

            // Publishes isLoading = true with the unchanged events first, so later calls for this
            // group see the flag and return early.
            updateEventsAndNotifyObservers(
                group._id,
                currentEvents,
                currentNextEventStart,
                isLoading = true,
                isRefresh = refresh,
            )

            val result = try {
                loadEvents(group, eventsInformation, refresh, pdfUri)
            } catch (e: Exception) {
                updateEventsAndNotifyObservers(
                    group._id,
                    currentEvents,
                    currentNextEventStart,
                    isLoading = false,
                    isRefresh = false
                )
                throw e
            }

            updateEventsAndNotifyObservers(
                group._id,
                result.events,
                result.nextEventStart,
                isLoading = false,
                isRefresh = false
            )
        }
    }

    /**
     * Loads specific event using [eventApi].
     */
    suspend fun getEvent(eventId: String) =
        session.withAccessToken { eventApi.getEvent(eventId) }

    /**
     * Creates event using [eventApi] and returns the created [Event].
     */
    suspend fun create(
        eventToCreate: Event,
        localPdfFiles: List<LocalPdfFile>,
        onUploadProgressUpdatedListener: (progress: Int) -> Unit
    ) =
        session.withAccessToken {
            eventApi.createEvent(eventToCreate, localPdfFiles, onUploadProgressUpdatedListener)
        }

    /**
     * Updates event using [eventApi] and returns the updated [Event].
     */
    suspend fun update(
        eventToUpdate: Event,
        localPdfFiles: List<LocalPdfFile>,
        onUploadProgressUpdatedListener: (progress: Int) -> Unit
    ) =
        session.withAccessToken {
            val updatedEvent =
                eventApi.updateEvent(eventToUpdate, localPdfFiles, onUploadProgressUpdatedListener)

            // Carry over the uris of pdfs that the event already had
            val currentPdfs = eventToUpdate.pdfs
            // Pdf uris are matched by key. An updated pdf with no matching key in the old event
            // gets a null uri.
            updatedEvent.pdfs.forEach { pdf ->
                pdf.uri = currentPdfs.firstOrNull { currentPdf ->
                    currentPdf.key == pdf.key
                }?.uri
            }

            updatedEvent
        }

    /**
     * Deletes event using [eventApi] and notifies observers if needed by updating the
     * [eventsInformationByGroupId].
     */
    suspend fun deleteEvent(eventToDelete: Event) {
        session.withAccessToken {
            eventApi.deleteEvent(eventToDelete)

            // Group ids are read from the cache after the API delete, so groups that never cached
            // this event are not notified.
            val groupIds = getGroupIds(eventToDelete._id)

            for (groupId in groupIds) {
                val eventsInformation = getEventsInformation(groupId)

                val newEvents = eventsInformation.events.filter {
                    it._id != eventToDelete._id
                }
                val nextEventStart = eventsInformation.nextEventStart
                updateEventsAndNotifyObservers(
                    groupId,
                    newEvents,
                    nextEventStart
                )
            }
        }
    }

    // - Get

    /**
     * Returns [EventsInformation] from [eventsInformationByGroupId] for given [groupId] or default
     * [EventsInformation] if not found.
     */
    fun getEventsInformation(groupId: String) =
        eventsInformationByGroupId.getOrElse(groupId) { EventsInformation() }

    // Internal

    // - Clear

    /**
     * Clears [eventsInformationByGroupId].
     */
    private fun clearEvents() {
        // Clears the cache without notifying observers.
        eventsInformationByGroupId = mapOf()
    }

    // - Get

    /**
     * Returns group id's for a specific event id.
     */
    private fun getGroupIds(eventId: String): Set<String> =
        eventsInformationByGroupId
            .filterValues { it.events.any { event -> event._id == eventId } }
            .keys

    // - Load

    /**
     * Loads the events of [group] starting at [EventsInformation.nextEventStart], or at the start
     * of today when [refresh] is true or no next event start is known. When refreshing, only the
     * loaded events are used, otherwise they are added to the current events.
     */
    private suspend fun loadEvents(
        group: Group,
        eventsInformation: EventsInformation,
        refresh: Boolean,
        pdfUri: (RemotePdf) -> Uri?
    ) = session.withAccessToken {

        // A refresh always starts at the start of today. A plain load does too when no
        // nextEventStart is known yet.
        var from = now.withTimeAtStartOfDay().getIsoString()
        if (!refresh) {
            val nextEventStartIsoString = eventsInformation.nextEventStart?.getIsoString()
            if (nextEventStartIsoString != null) {
                from = nextEventStartIsoString
            }
        }

        var currentEvents = eventsInformation.events

        val eventsResult = eventApi.getEvents(group, from).also {
            val pdfs = it.events.flatMap { event -> event.pdfs }
            pdfs.forEach { pdf ->
                pdf.uri = pdfUri(pdf)
            }
        }

        // Remove events information for group
        if (refresh) {
            // Dropping the group's entry makes the following update copy from a default
            // EventsInformation, so no cached state from before the refresh survives.
            eventsInformationByGroupId -= group._id
        }

        // A refresh replaces the list. Otherwise the page is appended: 5 cached plus 3 fetched
        // gives 8 events.
        EventsResult(
            if (refresh) eventsResult.events else currentEvents + eventsResult.events,
            eventsResult.nextEventStart
        )
    }

    /**
     * Stores the given [events] of [groupId] together with a section event per day and calls
     * [EventRepository.Observer.onEventsUpdated] on all observers of [EventRepository].
     */
    private suspend fun updateEventsAndNotifyObservers(
        groupId: String,
        events: List<Event>,
        nextEventStart: DateTime?,
        isLoading: Boolean? = null,
        isRefresh: Boolean? = null
    ) {
        // The map write and the observer calls both run on the main dispatcher.
        withContext(Dispatchers.Main) {
            val currentEventsInformation = getEventsInformation(groupId)

            // Days are distinct and ascending, so sections come out in date order.
            val daysWithEvents = events.map { it.start.toLocalDate() }.distinct().sorted()

            // All-day events first, then by start
            val eventsByDay = daysWithEvents.associateWith { day ->
                events.filter { it.start.toLocalDate() == day }
                    .sortedWith(compareByDescending<Event> { it.isAllDay }.thenBy { it.start })
            }

            // Each day gets its section event before that day's events. For example, 3 events on 2
            // days give a list of 5 items.
            val eventsWithSectionEvents = eventsByDay.flatMap { (day, eventsOfDay) ->
                listOf(createSectionEvent(day)) + eventsOfDay
            }

            // isLoading and isRefresh passed as null keep their current values, so callers only
            // override the flags they pass.
            val newEventsInformation = currentEventsInformation.copy(
                isLoading ?: currentEventsInformation.isLoading,
                isRefresh ?: currentEventsInformation.isRefresh,
                events,
                eventsWithSectionEvents,
                nextEventStart,
                true
            )

            // Observers receive the plain events. The per-day section events are only stored in
            // the EventsInformation.
            eventsInformationByGroupId += (groupId to newEventsInformation)

            // Notify observers on events updated
            observers.forEach { observer ->
                observer.onEventsUpdated(groupId, events)
            }
        }
    }

    // SessionRepository implementation

    override fun onAccessTokenUpdated(accessToken: String?) {
        eventApi.setAccessToken(accessToken)
    }

    override fun onAccountDeleted() {
        clearEvents()
    }

    // Keeps events information only for the new groups and drops events of groups that are gone
    override fun onGroupsUpdated(oldGroups: List<Group>, newGroups: List<Group>, action: GroupRepository.GroupAction) {
        groupsUpdated(newGroups)
    }

    private fun groupsUpdated(newGroups: List<Group>) {
        launchWithSupervisorScope {
            val newGroupIds = newGroups.map(Group::_id)

            // Rebuilds the map with only the new groups. Groups seen for the first time get a
            // default EventsInformation.
            eventsInformationByGroupId = newGroups.associate { group ->
                group._id to getEventsInformation(group._id)
            }

            // Events whose groupId is not among the new groups are dropped from every group's
            // list.
            eventsInformationByGroupId.forEach { (groupId, eventsInformation) ->
                val events = eventsInformation.events.filter { event ->
                    newGroupIds.contains(event.groupId)
                }
                updateEventsAndNotifyObservers(groupId, events, eventsInformation.nextEventStart)
            }
        }
    }

    override fun onSessionInvalidated() {
        clearEvents()
    }

    override fun onSignedOut() {
        clearEvents()
    }

    // Classes and interfaces

    /**
     * [EventRepository] uses [Observer] to notify implementations when [Event] data is changed.
     */
    interface Observer {

        /**
         * Calls when given [events] is updated for given [groupId].
         */
        fun onEventsUpdated(groupId: String, events: List<Event>) {}
    }

    /**
     * Holds [events] and [nextEventStart] to use when fetching more events via [eventApi].
     */
    data class EventsResult(val events: List<Event>, val nextEventStart: DateTime?)
}

/**
 * Observer registration for EventRepository, kept apart as its own interface.
 */
interface EventRepositorySubject {
    fun addObserver(observer: EventRepository.Observer)
    fun removeObserver(observer: EventRepository.Observer)
}
