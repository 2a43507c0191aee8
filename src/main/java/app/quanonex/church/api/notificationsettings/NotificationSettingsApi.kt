/*
 * Declares suspend calls to read and update notification settings, plus a way to set the access
 * token.
 */
package app.quanonex.church.api.notificationsettings

import androidx.annotation.Keep
import app.quanonex.church.model.NotificationSettings

@Keep
interface NotificationSettingsApi {
    suspend fun getNotificationSettings(): NotificationSettings?
    suspend fun updateNotificationSettings(notificationSettings: NotificationSettings): NotificationSettings
    fun setAccessToken(accessToken: String?)
}
