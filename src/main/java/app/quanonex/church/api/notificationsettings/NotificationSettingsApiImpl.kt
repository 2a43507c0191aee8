/*
 * Implements NotificationSettingsApi over Retrofit. The nested Api maps reads to GET and updates
 * to PATCH on v1/notificationsettings, and the proxy is built once from BackendClient's retrofit.
 * Each public call runs its request inside withExceptionHandler. The token lives on the
 * AuthorizationInterceptor that the constructor also hands to BackendClient, so setAccessToken
 * changes state that the client shares.
 */
package app.quanonex.church.api.notificationsettings

import androidx.annotation.Keep
import app.quanonex.church.api.AuthorizationInterceptor
import app.quanonex.church.api.BackendClient
import app.quanonex.church.model.NotificationSettings
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH

@Keep
class NotificationSettingsApiImpl(
    baseUrl: String,
    private val authorizationInterceptor: AuthorizationInterceptor = AuthorizationInterceptor()
) : BackendClient(baseUrl, authorizationInterceptor), NotificationSettingsApi {

    interface Api {

        @GET("v1/notificationsettings")
        suspend fun getNotificationSettings(): NotificationSettings

        @PATCH("v1/notificationsettings")
        suspend fun updateNotificationSettings(@Body notificationSettings: NotificationSettings): NotificationSettings
    }

    private val api = retrofit.create(Api::class.java)

    override suspend fun getNotificationSettings(): NotificationSettings? {
        return withExceptionHandler {
            api.getNotificationSettings()
        }
    }

    /**
     * The whole settings object is sent as the PATCH body, and the copy the server returns is
     * handed back.
     */
    override suspend fun updateNotificationSettings(notificationSettings: NotificationSettings): NotificationSettings {
        return withExceptionHandler {
            api.updateNotificationSettings(notificationSettings)
        }
    }

    override fun setAccessToken(accessToken: String?) {
        authorizationInterceptor.accessToken = accessToken
    }
}
