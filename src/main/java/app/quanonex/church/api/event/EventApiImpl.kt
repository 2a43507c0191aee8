/*
 * Implements EventApi over a Retrofit client built by BackendClient, turning each call into a
 * request on the nested Api interface. Reads and deletes pass IDs straight through. Create and
 * update build a multipart form from the Event fields and its PDF files, wrap it in a
 * ProgressRequestBody so the caller's listener sees upload progress, and send that wrapper. Every
 * request runs inside withExceptionHandler. The access token lives in the
 * authorizationInterceptor, which setAccessToken overwrites.
 */
package app.quanonex.church.api.event

import androidx.annotation.Keep

import app.quanonex.church.api.AuthorizationInterceptor
import app.quanonex.church.api.BackendClient
import app.quanonex.church.api.LocalPdfFile
import app.quanonex.church.common.extension.okhttp3.addFormDataPartWithOptionalValue
import app.quanonex.church.model.Event
import app.quanonex.church.model.Group
import app.quanonex.church.model.isMyChurch

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

import app.quanonex.church.api.ProgressRequestBody

/**
 *
 * Facilitates the Api functionality for Events
 *
 */
@Keep
class EventApiImpl(
    baseUrl: String,
    private val authorizationInterceptor: AuthorizationInterceptor = AuthorizationInterceptor(),
) : BackendClient(baseUrl, authorizationInterceptor), EventApi {

    /**
     * Created once per instance from the inherited retrofit, whose constructor was given the same
     * authorizationInterceptor that this class keeps.
     */
    private val api: Api = retrofit.create(Api::class.java)

    /**
     * Update the access token to be used for all api calls
     */
    override fun setAccessToken(accessToken: String?) {
        // A null value clears the token stored in the interceptor that was passed to
        // BackendClient.
        authorizationInterceptor.accessToken = accessToken
    }

    /**
     * Retrieve paginated events.
     *
     * @param from
     *   The latest event to retrieve
     *
     * @return an [EventsResponse] with the [Event]s of the page
     */
    override suspend fun getEvents(group: Group, from: String) = withExceptionHandler {
        // For the user's own church, groupId becomes null, and Retrofit leaves a null @Query out
        // of the URL, so only from is sent. Any other group sends its _id as the filter.
        api.getEvents(
            from = from,
            groupId = group._id.takeUnless { group.isMyChurch() }
        )
    }

    /**
     * Retrieve a specific event
     */
    override suspend fun getEvent(eventId: String) =
        withExceptionHandler {
            api.getEvent(eventId = eventId)
        }

    /**
     * Create/Upload a new Event.
     * The upload progress is reported through a [ProgressRequestBody].
     */
    override suspend fun createEvent(
        event: Event,
        localPdfFiles: List<LocalPdfFile>,
        onUploadProgressUpdatedListener: (Int) -> Unit
    ) =
        withExceptionHandler {
            // Only the create form carries groupId. Description and location go through the
            // optional-value helper, while start, end and isAllDay are sent as their toString()
            // text.
            val eventBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("groupId", event.groupId)
                .addFormDataPart("title", event.title)
                .addFormDataPart("start", event.start.toString())
                .addFormDataPart("end", event.end.toString())
                .addFormDataPart("isAllDay", event.isAllDay.toString())
                .addFormDataPartWithOptionalValue("description", event.description)
                .addFormDataPartWithOptionalValue("location", event.location)
                .addFormDataPdfFiles(localPdfFiles)
                .build()

            // Wrapping the finished multipart body lets the listener receive Int progress values
            // while it is written, so the wrapper, not eventBody, is what must be sent.
            val progressRequestBody = ProgressRequestBody(
                requestBody = eventBody,
                progressUpdatedListener = onUploadProgressUpdatedListener,
            )
            api.createEvent(
                body = progressRequestBody
            )
        }

    /**
     * Save an updated version of an [Event]
     * The upload progress is reported through a [ProgressRequestBody].
     */
    override suspend fun updateEvent(
        event: Event,
        localPdfFiles: List<LocalPdfFile>,
        onUploadProgressUpdatedListener: (Int) -> Unit
    ) =
        withExceptionHandler {
            // Unlike create, no groupId is sent, start comes from initialStart rather than start,
            // and the event's existing pdfs are added before the new local files.
            val eventBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("title", event.title)
                .addFormDataPart("start", event.initialStart.toString())
                .addFormDataPart("end", event.end.toString())
                .addFormDataPart("isAllDay", event.isAllDay.toString())
                .addFormDataPartWithOptionalValue("description", event.description)
                .addFormDataPartWithOptionalValue("location", event.location)
                .addFormDataPdfs(event.pdfs)
                .addFormDataPdfFiles(localPdfFiles)
                .build()

            val progressRequestBody = ProgressRequestBody(
                requestBody = eventBody,
                progressUpdatedListener = onUploadProgressUpdatedListener,
            )

            // The event to change is chosen by _id in the path, and the PATCH response is returned
            // as the updated Event.
            api.updateEvent(
                eventId = event._id,
                body = progressRequestBody
            )
        }


    /**
     * Delete a specific event
     */
    override suspend fun deleteEvent(event: Event) {
        // The block body makes this method return Unit whatever withExceptionHandler yields.
        withExceptionHandler {
            api.deleteEvent(eventId = event._id)
        }
    }

    /**
     * Retrofit endpoint definitions, with paths resolved against the baseUrl given to
     * BackendClient.
     */
    interface Api {

        /**
         * Returns one page of events together with the start of the next page.
         */
        @GET("v2/events")
        suspend fun getEvents(
            @Query("from") from: String,
            @Query("groupId") groupId: String?
        ): EventsResponse

        @GET("v2/events/{eventId}")
        suspend fun getEvent(@Path("eventId") eventId: String): Event

        @POST("v2/events")
        suspend fun createEvent(@Body body: RequestBody?): Event

        @PATCH("v2/events/{eventId}")
        suspend fun updateEvent(
            @Path("eventId") eventId: String,
            @Body body: RequestBody?
        ): Event

        @DELETE("v2/events/{eventId}")
        suspend fun deleteEvent(@Path("eventId") eventId: String)
    }

}
