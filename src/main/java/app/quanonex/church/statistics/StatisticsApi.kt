/*
 * Contract for posting device statistics and setting the token they use.
 */
package app.quanonex.church.statistics

import retrofit2.Response

interface StatisticsApi {
  suspend fun sendDeviceStatistics(deviceId: String): Response<Unit>

  fun setAccessToken(accessToken: String?)
}
