/*
 * Sends device statistics to the backend through Retrofit, reusing the retrofit instance and
 * withExceptionHandler inherited from BackendClient. setAccessToken stores the token on the same
 * interceptor passed to BackendClient, so later requests use it.
 */
package app.quanonex.church.statistics

import android.os.Build
import androidx.annotation.Keep
import app.quanonex.church.api.AuthorizationInterceptor
import app.quanonex.church.api.BackendClient
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

@Keep
class HttpStatisticsApi(baseUrl: String,
                        private val authorizationInterceptor: AuthorizationInterceptor = AuthorizationInterceptor()) :
  BackendClient(baseUrl = baseUrl,
      authorizationInterceptor = authorizationInterceptor), StatisticsApi {

  /**
   * Created once at construction from the inherited retrofit instance.
   */
  private val api: Api = retrofit.create(Api::class.java)

  override suspend fun sendDeviceStatistics(deviceId: String): Response<Unit> {
    return withExceptionHandler {
      // Only the OS version is read at runtime; the app version and build below are fixed
      // literals.
      val osVersion = Build.VERSION.RELEASE

      val body = DeviceStatisticsBody(
          deviceId = deviceId,
          osVersion = osVersion,
          appVersion = "2.6.0",
          appBuild = 59
      )

      api.deviceStatistics(
          body = body
      )
    }
  }

  override fun setAccessToken(accessToken: String?) {
    authorizationInterceptor.accessToken = accessToken
  }

  interface Api {
    @POST("v1/statistics/device")
    suspend fun deviceStatistics(@Body body: DeviceStatisticsBody): Response<Unit>
  }

  @Keep
  data class DeviceStatisticsBody(
      val deviceId: String,
      val platform: String = "ANDROID",
      val osVersion: String,
      val appVersion: String,
      val appBuild: Int
  )
}
