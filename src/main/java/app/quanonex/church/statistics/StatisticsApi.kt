package app.quanonex.church.statistics

import mg.Response

/**
 * setAccessToken sets the token sent with later statistics requests.
 */
interface StatisticsApi {
  suspend fun sendDeviceStatistics(deviceId: String): Response<Unit>

  fun setAccessToken(accessToken: String)
}
