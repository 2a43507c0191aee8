/*
 * Keeps the user's notification settings in memory and sends edits to the server after a
 * one-second debounce. The public update stores the new settings at once, cancels any waiting send
 * job and starts a new one. After the delay, that job sends the latest settings and stores the
 * server's reply. If the send fails, it restores the last settings the server confirmed and posts
 * an error event. Session callbacks pass the access token to the API, and on sign-out,
 * invalidation or account deletion they cancel the pending send and clear both copies.
 */
package app.quanonex.church.repository

import app.quanonex.church.api.notificationsettings.NotificationSettingsApi
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.core.launchWithSupervisorScopeAndReturnJob
import app.quanonex.church.common.extension.eventbus.postEvent
import app.quanonex.church.donkey.ErrorMessageType
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.NotificationSettings
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay

class NotificationSettingsRepository(
    private val notificationSettingsApi: NotificationSettingsApi,
    private val session: Session
) : SessionRepository.Observer, CoroutineScope by MainScope() {

    var notificationSettings: NotificationSettings? = null
        private set

    /**
     * Last settings confirmed by the server, set by a load or a successful send; a failed send
     * rolls back to this.
     */
    private var previousNotificationSettings: NotificationSettings? = null
    private var updateNotificationSettingsJob: Job? = null

    private suspend fun updateNotificationSettings() {
        // The field is read when the send starts, so the settings sent are the newest ones set
        // before the delay ended; after clearing it is null and nothing is sent.
        val settingsToSend = notificationSettings ?: return
        try {
            session.withAccessToken {
                notificationSettings = notificationSettingsApi.updateNotificationSettings(settingsToSend)
                previousNotificationSettings = notificationSettings
            }
        } catch (e: CancellationException) {
            // Rethrown so that a send cancelled by a newer edit or by clearing does not roll back
            // the settings or post an error event.
            throw e
        } catch (e: Exception) {
            notificationSettings = previousNotificationSettings
            postEvent(DonkeyError(e, ErrorMessageType.UPDATE_NOTIFICATION_SETTINGS_FAILED))
        }
    }

    private fun clearNotificationSettings() {
        // Stops a send that is still waiting, so settings from the ended session are not sent once
        // the delay runs out.
        updateNotificationSettingsJob?.cancel()
        notificationSettings = null
        previousNotificationSettings = null
    }

    suspend fun loadNotificationSettings(): NotificationSettings? {
        return session.withAccessToken {
            notificationSettingsApi.getNotificationSettings().also {
                notificationSettings = it
                previousNotificationSettings = it
            }
        }
    }

    // region SessionRepository.Observer
    override fun onAccessTokenUpdated(accessToken: String?) {
        notificationSettingsApi.setAccessToken(accessToken)
    }

    override fun onAccountDeleted() {
        clearNotificationSettings()
    }

    override fun onSessionInvalidated() {
        clearNotificationSettings()
    }

    override fun onSignedOut() {
        clearNotificationSettings()
    }
    // endregion

    // region Public
    fun updateNotificationSettings(notificationSettings: NotificationSettings) {
        launchWithSupervisorScope {
            // Update notification settings in memory
            this@NotificationSettingsRepository.notificationSettings = notificationSettings

            // Drop a pending update so only the latest settings are sent after the delay
            updateNotificationSettingsJob?.cancelAndJoin()
            // The job is kept so the next call can cancel it; edits at 0 ms and 600 ms send only
            // the second one, at about 1600 ms.
            updateNotificationSettingsJob = launchWithSupervisorScopeAndReturnJob(Dispatchers.Main) {
                delay(1000)
                updateNotificationSettings()
            }
        }
    }
    // endregion
}
