/*
 * Sends notification read-state updates to the backend through Retrofit. Each public method
 * forwards to the matching call on the generated Api proxy inside BackendClient's
 * withExceptionHandler. The interceptor that setAccessToken writes to is also the one given to
 * BackendClient.
 */
package app.quanonex.church.api.notification

import androidx.annotation.Keep
import app.quanonex.church.api.AuthorizationInterceptor
import app.quanonex.church.api.BackendClient
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Implementation of [NotificationsApi].
 *
 * @param baseUrl The base URL of the backend.
 * @param authorizationInterceptor An interceptor that adds the access token to requests.
 */
@Keep
class NotificationsApiImpl(
        baseUrl: String,
        private val authorizationInterceptor: AuthorizationInterceptor = AuthorizationInterceptor()
) : NotificationsApi, BackendClient(
        baseUrl = baseUrl,
        authorizationInterceptor = authorizationInterceptor
) {

    override fun setAccessToken(accessToken: String?) {
        // The same interceptor instance is held by BackendClient, so this write applies to later
        // requests without rebuilding the client.
        authorizationInterceptor.accessToken = accessToken
    }

    /**
     * Built once from BackendClient's retrofit when the object is constructed.
     */
    private val api = retrofit.create(Api::class.java)

    interface Api {

        @POST("v1/notifications/markasread")
        suspend fun markNotificationsAsRead(
            @Body body: MarkAsReadBody
        ): ResponseBody

        // The ID fills the path segment and no request body is sent.
        @POST("v1/notifications/{notificationId}/markasread")
        suspend fun markNotificationAsRead(
            @Path("notificationId") notificationId: String
        ): ResponseBody

    }

    override suspend fun markAsRead(
        body: MarkAsReadBody
    ): ResponseBody {
        return withExceptionHandler {
            api.markNotificationsAsRead(body)
        }
    }

    override suspend fun markNotificationAsRead(
        notificationId: String
    ): ResponseBody {
        return withExceptionHandler {
            api.markNotificationAsRead(notificationId)
        }
    }

}
