package app.quanonex.church.api.notification

import androidx.annotation.Keep
import okhttp3.ResponseBody

/**
 * Interface representing the Notifications API of the backend.
 */
@Keep
interface NotificationsApi {

    /**
     * Set the access token to be intercepted by the [AuthorizationInterceptor].
     * @param accessToken The access token.
     */
    fun setAccessToken(accessToken: String?)

    /**
     * Marks one or more notifications as read. Optionally the notification center is marked as read/opened as well.
     * @param body [MarkAsReadBody]
     */
    suspend fun markAsRead(body: MarkAsReadBody): ResponseBody


    /**
     * Marks a single notification as read.
     * @param notificationId String
     */
    suspend fun markNotificationAsRead(notificationId: String): ResponseBody
}
