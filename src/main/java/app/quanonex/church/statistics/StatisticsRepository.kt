/*
 * Forwards access tokens to the statistics API and sends device statistics once the session is
 * signed in and unexpired. The wasSessionExpired flag records a blocked attempt or a sign-out, so
 * the next token update retries the send.
 */
package app.quanonex.church.statistics

import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.deviceid.DeviceIdRepository
import app.quanonex.church.repository.Session
import app.quanonex.church.repository.SessionRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope

class StatisticsRepository(
    private val statisticsApi: StatisticsApi,
    private val deviceIdRepository: DeviceIdRepository,
    private val session: Session,
) : SessionRepository.Observer, CoroutineScope by MainScope() {

    private val canSendDeviceStatistics get() = session.isSignedIn && !session.isExpired

    /**
     * Starts true when the session cannot send yet, so the first token update triggers a send.
     */
    private var wasSessionExpired = !canSendDeviceStatistics

    override fun onAccessTokenUpdated(accessToken: String?) {
        statisticsApi.setAccessToken(accessToken)

        if (wasSessionExpired) {
            launchWithSupervisorScope(Dispatchers.IO) {
                sendDeviceStatisticsIfPossible()
            }
        }
    }

    suspend fun sendDeviceStatisticsIfPossible() {
        if (!canSendDeviceStatistics) {
            wasSessionExpired = true
            return
        }

        // Cleared before the request, so a failed send is not retried on later token updates.
        wasSessionExpired = false

        try {
            val deviceId = deviceIdRepository.deviceId
            statisticsApi.sendDeviceStatistics(deviceId)
        } catch (ignored: Exception) {
        }
    }

    override fun onSignedOut() {
        super.onSignedOut()
        wasSessionExpired = true
    }
}
