package app.quanonex.church.api.event

import androidx.annotation.Keep

import app.quanonex.church.api.LocalPdfFile
import app.quanonex.church.model.Event
import app.quanonex.church.model.Group

/**
 *
 * Facilitates the Api functionality for Events
 *
 */
@Keep
interface EventApi {

    /**
     * Update the access token to be used for all api calls
     */
    fun setAccessToken(accessToken: String?)

    /**
     * Retrieve paginated events.
     *
     * @param group
     *   The relevant group; for the user's own Church no group filter is sent
     * @param from
     *   The latest event to retrieve
     *
     * @return an [EventsResponse] with the [Event]s of the page
     */
    suspend fun getEvents(
        group: Group,
        from: String
    ): EventsResponse

    /**
     * Retrieve a specific event
     */
    suspend fun getEvent(eventId: String): Event

    /**
     * Create/Upload a new Event.
     * The upload progress is reported through a [ProgressRequestBody].
     */
    suspend fun createEvent(
        event: Event,
        localPdfFiles: List<LocalPdfFile>,
        onUploadProgressUpdatedListener: (Int) -> Unit
    ): Event

    /**
     * Save an updated version of an [Event]
     * The upload progress is reported through a [ProgressRequestBody].
     */
    suspend fun updateEvent(
        event: Event,
        localPdfFiles: List<LocalPdfFile>,
        onUploadProgressUpdatedListener: (Int) -> Unit
    ): Event

    /**
     * Delete a specific event
     */
    suspend fun deleteEvent(event: Event)
}
