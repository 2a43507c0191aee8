package app.quanonex.church.api.event

import androidx.annotation.Keep

import app.quanonex.church.model.Event

import org.joda.time.DateTime

/**
 * Model class for the api response of a request for a paginated list of events.
 *
 * @param events the list of Events for a specific page
 * @param nextEventStart the start of the next page, or null when there is none
 */
@Keep
data class EventsResponse(val events: List<Event>, val nextEventStart: DateTime?)
