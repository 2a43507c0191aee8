/*
 * Immutable state of an event listing, holding loading flags, the fetched events and a paging
 * cursor for the next fetch.
 */
package app.quanonex.church.model

import app.quanonex.church.common.extension.datetime.now

import org.joda.time.DateTime

/**
 * nextEventStart defaults to the start of today, and null marks that paging is finished.
 */
data class EventsInformation(
    val isLoading: Boolean = false,
    val isRefresh: Boolean = false,
    val events: List<Event> = emptyList(),
    val eventsWithDateSections: List<Event> = emptyList(),
    val nextEventStart: DateTime? = now.withTimeAtStartOfDay(),
    val hasFetchedAtLeastOneTime: Boolean = false
)
